package com.sun.net.ssl;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the JDK's old HTTPS connection class, gone from JDK 17: paypal-core 1.7.2 tests every
 * connection against it, so it must load. No connection is ever of this type.
 */
public abstract class HttpsURLConnection extends HttpURLConnection {
	protected HttpsURLConnection(URL url) {
		super(url);
	}

	public abstract void setSSLSocketFactory(SSLSocketFactory factory);
}

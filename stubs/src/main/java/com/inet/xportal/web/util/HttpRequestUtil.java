package com.inet.xportal.web.util;

import com.inet.xportal.web.owasp.TrippleDesManager;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the host's request helpers; a secured query string is carried encrypted in one "q" parameter.
 */
public class HttpRequestUtil {
	public static String urlEncode(String value) {
		return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	public static String queryStringSecured(Object context, String queryString) throws Exception {
		return "?q=" + TrippleDesManager.INSTANCE.secure().encrypt(context, queryString.replaceFirst("^\\?", ""));
	}
}

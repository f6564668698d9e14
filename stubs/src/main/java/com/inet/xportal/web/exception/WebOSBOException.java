package com.inet.xportal.web.exception;

/**
 * Stand-in for the host's business exception; the runner answers it with 400.
 */
public class WebOSBOException extends RuntimeException {
	public WebOSBOException(String message) {
		super(message);
	}

	public WebOSBOException(Throwable cause) {
		super(cause);
	}
}

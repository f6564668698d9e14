/*
 * Carries the client context sent with a payment request: client IP, device id, environment, card
 * scheme and a 3-D Secure flag held as a string.
 */
package com.api.napas.payment.model;

public class InputObject {
	private String clientIP;
	private String deviceId;
	/**
	 * Defaults to "MobileApp" until setEnvironment replaces it; every other field starts null.
	 */
	private String environment = "MobileApp";

	private String cardScheme;
	private String enable3DSecure;

	public String getClientIP() {
		return clientIP;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getEnvironment() {
		return environment;
	}

	public String getCardScheme() {
		return cardScheme;
	}

	public String getEnable3DSecure() {
		return enable3DSecure;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	public void setCardScheme(String cardScheme) {
		this.cardScheme = cardScheme;
	}

	public void setEnable3DSecure(String enable3DSecure) {
		this.enable3DSecure = enable3DSecure;
	}

}

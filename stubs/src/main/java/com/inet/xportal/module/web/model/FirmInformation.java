package com.inet.xportal.module.web.model;

/**
 * Stand-in for the host's firm record: the organ id, its merchant secret and its payment method id.
 */
public class FirmInformation {
	private String organId;
	private String secret;
	private String paymentMethodID;

	public String getOrganId() {
		return organId;
	}

	public void setOrganId(String organId) {
		this.organId = organId;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getPaymentMethodID() {
		return paymentMethodID;
	}

	public void setPaymentMethodID(String paymentMethodID) {
		this.paymentMethodID = paymentMethodID;
	}
}

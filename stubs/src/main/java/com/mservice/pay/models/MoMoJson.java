package com.mservice.pay.models;

/**
 * Stand-in for the MoMo SDK's payment message: the MoMo transaction, the payer's phone and the texts.
 */
public class MoMoJson {
	private Long transid;
	private String phoneNumber;
	private String description;
	private String message;

	public Long getTransid() {
		return transid;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getDescription() {
		return description;
	}

	public String getMessage() {
		return message;
	}
}

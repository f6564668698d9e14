package com.mservice.pay.models;

/**
 * Stand-in for the MoMo SDK's payment confirmation reply.
 */
public class PayConfirmationResponse {
	private Integer status;
	private String message;

	public Integer getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}

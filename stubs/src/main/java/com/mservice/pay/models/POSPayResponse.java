package com.mservice.pay.models;

/**
 * Stand-in for the MoMo SDK's POS payment reply.
 */
public class POSPayResponse {
	private Integer status;
	private MoMoJson message;
	private String error;

	public Integer getStatus() {
		return status;
	}

	public MoMoJson getMessage() {
		return message;
	}

	public String getError() {
		return error;
	}
}

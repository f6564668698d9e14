/*
 * Response body that adds a result string, the napasKey and dataKey strings and an Error with
 * failure details to the operation, channel, order and input fields inherited from PayDTO.
 */
package com.api.napas.payment.model;

public class PaymentResponse extends PayDTO {
	private String result;
	private String napasKey;
	private String dataKey;
	private Error error;

	public String getResult() {
		return this.result;
	}

	public String getNapasKey() {
		return this.napasKey;
	}

	public String getDataKey() {
		return this.dataKey;
	}

	public Error getError() {
		return this.error;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public void setNapasKey(String napasKey) {
		this.napasKey = napasKey;
	}

	public void setDataKey(String dataKey) {
		this.dataKey = dataKey;
	}

	public void setError(Error error) {
		this.error = error;
	}
}

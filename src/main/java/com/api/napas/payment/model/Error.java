/*
 * Holds the error details a payment response carries: the cause, its explanation and the
 * validation type, all as plain strings read and written through bean accessors.
 */
package com.api.napas.payment.model;

public class Error {
	private String cause;
	private String explanation;
	private String validationType;

	public String getCause() {
		return this.cause;
	}

	public String getExplanation() {
		return this.explanation;
	}

	public String getValidationType() {
		return this.validationType;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public void setExplanation(String explanation) {
		this.explanation = explanation;
	}

	public void setValidationType(String validationType) {
		this.validationType = validationType;
	}
}

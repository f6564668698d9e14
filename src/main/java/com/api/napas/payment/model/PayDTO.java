/*
 * Shared base for payment request and response bodies, holding the API operation, channel, order
 * and client input parameters; subclasses fill these through the setters, since there is no
 * constructor taking them.
 */
package com.api.napas.payment.model;

public class PayDTO {
	private String apiOperation;
	private Order order;
	private String channel;

	private InputObject inputParameters;

	public String getApiOperation() {
		return apiOperation;
	}

	public String getChannel() {
		return channel;
	}

	public InputObject getInputParameters() {
		return inputParameters;
	}

	public Order getOrder() {
		return order;
	}

	public void setApiOperation(String apiOperation) {
		this.apiOperation = apiOperation;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setInputParameters(InputObject inputParameters) {
		this.inputParameters = inputParameters;
	}

	public void setOrder(Order order) {
		this.order = order;
	}

}

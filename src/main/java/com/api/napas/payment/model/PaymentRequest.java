/*
 * Request built from input parameters and order; operation and channel stay unset.
 */
package com.api.napas.payment.model;

public class PaymentRequest extends PayDTO {

	public PaymentRequest(InputObject inputObject, Order order) {
		this.setInputParameters(inputObject);
		this.setOrder(order);
	}
}

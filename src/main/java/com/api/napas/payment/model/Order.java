package com.api.napas.payment.model;

/**
 * Order of a payment request: its id, amount and currency, all as text.
 */
public class Order {
	private String id;
	/**
	 * The amount is text, so its format, such as how many decimals it has, is whatever the caller
	 * sets.
	 */
	private String amount;
	private String currency;

	public String getId() {
		return id;
	}

	public String getAmount() {
		return amount;
	}

	public String getCurrency() {
		return currency;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}
}

package com.api.paypal.payment.model;

import com.paypal.api.payments.Details;
import com.paypal.core.rest.JSONFormatter;

/**
 * The Amount object with value, currency and optional details.
 */
public class Amount {
	/**
	 * 3 letter currency code as defined by ISO-4217.
	 */
	private String currency;

	/**
	 * The total amount of the payment.
	 */
	private String total;

	/**
	 * Detailed Amount breakdown.
	 */
	private Details details;

	/**
	 * Default Constructor
	 */
	public Amount() {
	}

	/**
	 * Constructor used to initialize {@link Amount}.
	 * 
	 * @param currency
	 *            {@link String}
	 * @param total
	 *            {@link String}
	 */
	public Amount(String currency, String total) {
		// Neither value is checked; total is kept as text, so any formatting is up to the caller.
		this.currency = currency;
		this.total = total;
	}

	/**
	 * Setter for currency.
	 * 
	 * @param currency
	 *            {@link String}
	 */
	public Amount setCurrency(String currency) {
		this.currency = currency;
		return this;
	}

	/**
	 * Getter for currency.
	 * 
	 * @return {@link String}
	 */
	public String getCurrency() {
		return currency;
	}

	/**
	 * Setter for total.
	 * 
	 * @param total
	 *            {@link String}
	 */
	public Amount setTotal(String total) {
		this.total = total;
		return this;
	}

	/**
	 * Getter for total.
	 * 
	 * @return {@link String}
	 */
	public String getTotal() {
		return total;
	}

	/**
	 * Setter for details.
	 * 
	 * @param details
	 *            {@link Details}
	 */
	public Amount setDetails(Details details) {
		// Optional breakdown; it may stay null.
		this.details = details;
		return this;
	}

	/**
	 * Getter for details.
	 * 
	 * @return {@link Details}
	 */
	public Details getDetails() {
		return details;
	}

	/**
	 * Converts current object to Json format.
	 */
	public String toJSON() {
		return JSONFormatter.toJSON(this);
	}

	/**
	 * Converts current object to Json format.
	 */
	@Override
	public String toString() {
		return toJSON();
	}
}

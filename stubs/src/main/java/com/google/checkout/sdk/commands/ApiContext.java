package com.google.checkout.sdk.commands;

/**
 * Stand-in for the Google Checkout SDK's API context: the merchant's credentials for one environment.
 */
public class ApiContext {
	private final Environment environment;
	private final String merchantId;
	private final String merchantKey;
	private final String currencyCode;

	public ApiContext(Environment environment, String merchantId, String merchantKey, String currencyCode) {
		this.environment = environment;
		this.merchantId = merchantId;
		this.merchantKey = merchantKey;
		this.currencyCode = currencyCode;
	}
}

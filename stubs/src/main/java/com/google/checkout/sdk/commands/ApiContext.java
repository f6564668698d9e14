package com.google.checkout.sdk.commands;

/**
 * Stand-in for the Google Checkout SDK's API context. The engine offers no payment, so no call ever
 * uses the credentials and nothing is kept.
 */
public class ApiContext {
	public ApiContext(Environment environment, String merchantId, String merchantKey, String currencyCode) {
	}
}

package com.google.checkout.sdk.commands;

/**
 * Stand-in for the Google Checkout SDK's environments (the SDK is not served by any registry).
 */
public enum Environment {
	SANDBOX, PRODUCTION
}

package com.google.checkout.sdk.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the Google Checkout SDK's Base64 coder.
 */
public class Base64Coder {
	public static String encode(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}

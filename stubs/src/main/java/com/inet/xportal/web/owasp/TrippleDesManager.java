package com.inet.xportal.web.owasp;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Stand-in for the host's Triple-DES helper: encrypts with a key made at start, URL-safe Base64 out.
 */
public enum TrippleDesManager {
	INSTANCE;

	private final Secure secure = new Secure();

	public Secure secure() {
		return secure;
	}

	public static class Secure {
		private final SecretKey key;

		Secure() {
			try {
				key = KeyGenerator.getInstance("DESede").generateKey();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		public String encrypt(Object context, String plain) throws Exception {
			Cipher cipher = Cipher.getInstance("DESede");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return Base64.getUrlEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
		}
	}
}

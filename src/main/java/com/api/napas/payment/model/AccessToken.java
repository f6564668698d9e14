package com.api.napas.payment.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * OAuth token reply of the token URL; a reply without an access token is not a success.
 */
public class AccessToken {
	@JsonProperty("access_token")
	private String accessToken;
	@JsonProperty("token_type")
	private String tokenType;
	@JsonProperty("expires_in")
	private Long expiresIn;

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * A null token and an empty token both count as failure.
	 */
	public boolean isSuccess() {
		return accessToken != null && !accessToken.isEmpty();
	}

	@Override
	public String toString() {
		// The token value itself is left out, so this is safe to log.
		return "AccessToken(tokenType=" + tokenType + ", expiresIn=" + expiresIn + ", success=" + isSuccess() + ")";
	}
}

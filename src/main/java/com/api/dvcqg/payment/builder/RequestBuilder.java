/*
 * Builds the signed JSON body for an outgoing request. The request's own JSON data is taken first.
 * The version and merchant id from the configuration map are added to it, and then a SHA-256 auth
 * code is appended, computed over that data with the request's format and the configured secret
 * key. Callers chain withConfig, then withRequest, then build or one of the payload getters.
 * withRequest must come before any build, since building reads the request.
 */
package com.api.dvcqg.payment.builder;

import com.api.dvcqg.payment.constant.Constants;
import com.api.dvcqg.payment.model.DVCQGRequest;
import com.api.dvcqg.payment.util.SecureCode;

import java.util.Map;

import org.apache.shiro.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestBuilder {
	private final Map<String, String> configurationMap;
	private JSONObject data;
	private DVCQGRequest request;
	private boolean isBuild = false;

	private static RequestBuilder instance;

	public RequestBuilder(Map<String, String> conf) {
		this.configurationMap = conf;
	}

	/**
	 * Each call creates a new builder and also replaces the shared static instance with it.
	 */
	public static RequestBuilder withConfig(Map<String, String> conf) {
		instance = new RequestBuilder(conf);
		return instance;
	}

	public RequestBuilder withRequest(DVCQGRequest request) {
		this.request = request;
		return this;
	}

	public RequestBuilder build() throws JSONException {
		return build(false);
	}

	public RequestBuilder build(boolean isEarlyInit) throws JSONException {
		prepareDataSign(isEarlyInit);
		String authCode = SecureCode.hashSHA256(data, this.request.getAuthCodeFormat(),
				configurationMap.get(Constants.SERVICE_SECRET_KEY));
		if (!StringUtils.hasLength(authCode)) {
			throw new IllegalArgumentException("Invalid Auth Code");
		}
		System.out.println("SecureCode: " + authCode);
		// The auth code is added only after hashing, so it is not part of its own signed input.
		data.accumulate(Constants.AUTH_CODE, authCode);
		System.out.println("Check data: " + data);
		this.isBuild = true;
		return this;
	}

	public JSONObject getJsonPayload() throws JSONException {
		// A getter on an unbuilt builder builds without the early-init option, so PhienBan is
		// included.
		if (!this.isBuild) {
			build();
		}
		return this.data;
	}

	public String getStringPayload() throws JSONException {
		if (!this.isBuild) {
			build();
		}
		return data.toString();
	}

	private void prepareDataSign(boolean isEarlyInit) throws JSONException {
		data = this.request.getJsonData();
		// With isEarlyInit true the PhienBan field is left out of the data and so out of the
		// signed input; otherwise it defaults to 1.0.6 when the configuration has no version.
		if (!isEarlyInit) {
			data.accumulate("PhienBan", configurationMap.getOrDefault(Constants.SERVICE_VERSION, "1.0.6"));
		}
		String merchantId = configurationMap.get(Constants.SERVICE_MERCHANT_ID);
		if (!StringUtils.hasLength(merchantId)) {
			throw new IllegalArgumentException("Invalid merchant id");
		}
		data.accumulate("MaDoiTac", merchantId);
	}

}

package com.mservice.shared.sharedmodels;

import com.google.gson.Gson;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the MoMo SDK's environment: the gateway URL of one call and the partner's credentials.
 */
public class Environment {
	private final String endpoint;
	private final PartnerInfo partnerInfo;

	public Environment(String endpoint, PartnerInfo partnerInfo, String target) {
		this.endpoint = endpoint;
		this.partnerInfo = partnerInfo;
	}

	/** POSTs the fields (names and values in turn) and the partner as JSON to this environment's URL, and reads the reply. */
	public <T> T post(Class<T> replyType, Object... fields) throws Exception {
		Map<Object, Object> body = new HashMap<>();
		for (int i = 0; i < fields.length; i += 2) {
			body.put(fields[i], fields[i + 1]);
		}
		body.put("partnerCode", partnerInfo.getPartnerCode());
		body.put("accessKey", partnerInfo.getAccessKey());
		HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint)).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(new Gson().toJson(body))).build();
		String reply = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
		return new Gson().fromJson(reply, replyType);
	}
}

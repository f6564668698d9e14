package com.mservice.shared.sharedmodels;

import com.google.gson.Gson;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

/**
 * Stand-in for the MoMo SDK's environment: the gateway URL of one call and the partner's credentials.
 */
public class Environment {
	private final String endpoint;
	private final PartnerInfo partnerInfo;
	private final String target;

	public Environment(String endpoint, PartnerInfo partnerInfo, String target) {
		this.endpoint = endpoint;
		this.partnerInfo = partnerInfo;
		this.target = target;
	}

	/** POSTs the fields and the partner code as JSON to this environment's URL and reads the reply. */
	public <T> T post(Map<String, Object> fields, Class<T> replyType) throws Exception {
		fields.put("partnerCode", partnerInfo.getPartnerCode());
		fields.put("accessKey", partnerInfo.getAccessKey());
		HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint)).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(new Gson().toJson(fields))).build();
		String reply = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
		return new Gson().fromJson(reply, replyType);
	}
}

package com.inet.xportal.xdb.util;

import com.google.gson.Gson;

import net.sf.json.JSONObject;

/**
 * Stand-in for the host's JSON-to-bean transfer.
 */
public class JSONUtil {
	public static <T> T transfer(JSONObject json, Class<T> type) {
		return new Gson().fromJson(json.toString(), type);
	}
}

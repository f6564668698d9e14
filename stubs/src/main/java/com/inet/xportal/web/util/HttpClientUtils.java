package com.inet.xportal.web.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * Stand-in for the host's HTTP client helper.
 */
public class HttpClientUtils {
	public static String read2String(HttpEntity entity) throws IOException {
		return EntityUtils.toString(entity, StandardCharsets.UTF_8);
	}
}

package com.inet.xportal.web.util;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the host's JSON writer.
 */
public class JSONUtils {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String toString(Object value) throws Exception {
		return MAPPER.writeValueAsString(value);
	}
}

package com.inet.xportal.web.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the host's resource reader: reads a class-path resource as UTF-8 text.
 */
public class ResourceUtil {
	public static String getResourceAsString(String name) throws IOException {
		try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name)) {
			if (in == null) {
				throw new IOException("Resource not found: " + name);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}

package com.inet.xportal.web.util;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Stand-in for the host's parameter helpers: read a value from an object or a parameter map as text or number.
 */
public class XParamUtils {
	/** The value as text (numbers in plain notation), or null. */
	public static String getString(Object value) {
		if (value instanceof Number) {
			return new BigDecimal(value.toString()).toPlainString();
		}
		return value == null ? null : value.toString();
	}

	public static String getString(Object value, String def) {
		String text = getString(value);
		return text == null || text.isEmpty() ? def : text;
	}

	public static String getString(String key, Map<String, ?> params) {
		return getString(key, params, "");
	}

	public static String getString(String key, Map<String, ?> params, String def) {
		return params == null ? def : getString(params.get(key), def);
	}

	public static String getString(Map<String, String> map, String key) {
		return getString(key, map);
	}

	public static float getFloat(Object value, float def) {
		try {
			return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(value.toString().trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	public static float getFloat(String key, Map<String, ?> params, float def) {
		return params == null ? def : getFloat(params.get(key), def);
	}

	public static boolean getBoolean(String key, Map<String, ?> params, boolean def) {
		String text = getString(key, params, null);
		return text == null ? def : Boolean.parseBoolean(text.trim());
	}

	public static int getInteger(Object value) {
		return (int) getFloat(value, 0f);
	}
}

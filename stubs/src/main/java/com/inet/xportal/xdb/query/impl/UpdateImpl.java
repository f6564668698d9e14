package com.inet.xportal.xdb.query.impl;

import java.beans.PropertyDescriptor;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host database's update: the fields to set on every matched record.
 */
public class UpdateImpl {
	private final Map<String, Object> values = new LinkedHashMap<>();

	public UpdateImpl set(String field, Object value) {
		values.put(field, value);
		return this;
	}

	public void apply(Object record) {
		try {
			for (Map.Entry<String, Object> value : values.entrySet()) {
				new PropertyDescriptor(value.getKey(), record.getClass()).getWriteMethod().invoke(record, value.getValue());
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot update " + values.keySet(), e);
		}
	}
}

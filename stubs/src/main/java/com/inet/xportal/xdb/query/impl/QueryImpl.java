package com.inet.xportal.xdb.query.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * Stand-in for the host database's query: a set of "field equals value" criteria, where a field may
 * be a dotted path such as detail.referenceId.
 */
public class QueryImpl {
	private final Map<String, Object> criteria = new LinkedHashMap<>();

	public Criteria field(String path) {
		return new Criteria(path);
	}

	public boolean matches(Object record) {
		JSONObject json = JSONObject.fromObject(record);
		for (Map.Entry<String, Object> criterion : criteria.entrySet()) {
			Object value = json;
			for (String part : criterion.getKey().split("\\.")) {
				value = value instanceof JSONObject && ((JSONObject) value).has(part) ? ((JSONObject) value).get(part) : null;
			}
			if (value == null || !String.valueOf(value).equals(String.valueOf(criterion.getValue()))) {
				return false;
			}
		}
		return true;
	}

	public class Criteria {
		private final String path;

		Criteria(String path) {
			this.path = path;
		}

		public QueryImpl equal(Object value) {
			criteria.put(path, value);
			return QueryImpl.this;
		}
	}
}

package com.inet.xportal.web.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's web context: its bean cache hands out one shared instance per class.
 */
public enum WebContext {
	INSTANCE;

	private final BeanCache cache = new BeanCache();

	public BeanCache cache() {
		return cache;
	}

	public static class BeanCache {
		private final Map<Class<?>, Object> beans = new ConcurrentHashMap<>();

		public <T> T getBean(Class<T> type) {
			return type.cast(beans.computeIfAbsent(type, key -> {
				try {
					return key.getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}));
		}
	}
}

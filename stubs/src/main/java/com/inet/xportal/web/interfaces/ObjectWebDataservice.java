package com.inet.xportal.web.interfaces;

/**
 * Stand-in for the host's single-object answer.
 */
public class ObjectWebDataservice implements WebDataService {
	private final Object content;

	public ObjectWebDataservice(Object content) {
		this.content = content;
	}

	@Override
	public Object getContent() {
		return content;
	}
}

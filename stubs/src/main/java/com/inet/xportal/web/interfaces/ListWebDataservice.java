package com.inet.xportal.web.interfaces;

import java.util.List;

/**
 * Stand-in for the host's list answer.
 */
public class ListWebDataservice implements WebDataService {
	private final List<?> content;

	public ListWebDataservice(List<?> content) {
		this.content = content;
	}

	@Override
	public Object getContent() {
		return content;
	}
}

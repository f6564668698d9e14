package com.inet.xportal.web.interfaces;

import com.inet.xportal.web.action.AbstractBaseAction;

import java.util.Map;

/**
 * Stand-in for the host's base of data services; the runner calls execute for each request.
 */
public abstract class DataServiceMarker {
	protected AbstractBaseAction action;

	public final WebDataService execute(AbstractBaseAction action, Map<String, Object> params) {
		this.action = action;
		return service(action, params);
	}

	protected abstract WebDataService service(AbstractBaseAction action, Map<String, Object> params);
}

package com.inet.xportal.web.cache;

/**
 * Stand-in for the host's named redirect pages: a page key maps to the path "page/" + its lower-case name.
 */
public enum RedirectPageManager {
	INSTANCE;

	public String redirectToPath(String key) {
		return "/page/" + key.toLowerCase();
	}
}

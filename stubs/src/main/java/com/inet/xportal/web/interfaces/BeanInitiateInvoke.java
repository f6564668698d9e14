package com.inet.xportal.web.interfaces;

/**
 * Stand-in for the host's hook: the runner calls init() on a data service that implements it.
 */
public interface BeanInitiateInvoke {
	void init();
}

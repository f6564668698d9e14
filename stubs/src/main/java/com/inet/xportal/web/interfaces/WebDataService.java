package com.inet.xportal.web.interfaces;

/**
 * Stand-in for the host's data service answer: the content written back to the client.
 */
public interface WebDataService {
	Object getContent();
}

package com.inet.xportal.web.scanner;

/**
 * Stand-in for the host's annotation scanner: the runner hands it the name of every project class.
 */
public abstract class AnnotationScanner {
	public abstract void analysis(String className);
}

package com.inet.xportal.web.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the host's page mapping: the URI a data service is served at.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface XPortalPageRequest {
	String uri();

	String result();

	boolean transaction() default false;

	boolean inherit() default false;

	int xssLevel() default 0;
}

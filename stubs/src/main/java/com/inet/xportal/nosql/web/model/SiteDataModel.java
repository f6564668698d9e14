package com.inet.xportal.nosql.web.model;

/**
 * Stand-in for the host's site model; no member is used.
 */
public class SiteDataModel {
}

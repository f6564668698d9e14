package com.inet.xportal.nosql.web.model;

/**
 * Stand-in for the host's sub-firm profile; no member is used.
 */
public class SubFirmProfile {
}

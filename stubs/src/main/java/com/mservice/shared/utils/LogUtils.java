package com.mservice.shared.utils;

/**
 * Stand-in for the MoMo SDK's log set-up; logging here goes through slf4j, so there is nothing to set up.
 */
public class LogUtils {
	public static void init() {
	}
}

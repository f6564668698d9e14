package com.inet.base.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the host's date formatter.
 */
public class DateUtils {
	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	public static String format(long millis, String pattern) {
		return format(new Date(millis), pattern);
	}
}

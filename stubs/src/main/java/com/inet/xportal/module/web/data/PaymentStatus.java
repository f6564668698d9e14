package com.inet.xportal.module.web.data;

/**
 * Stand-in for the host's payment status enum (the host program is not available here).
 */
public enum PaymentStatus {
	NOTHING, APPROVED, COMPLETED, FAIL, REVIEWED, DECLINED
}

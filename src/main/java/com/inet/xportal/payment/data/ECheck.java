package com.inet.xportal.payment.data;

/**
 * Electronic check details; no engine reads any yet.
 */
public class ECheck {
}

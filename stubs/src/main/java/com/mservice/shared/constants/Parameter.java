package com.mservice.shared.constants;

/**
 * Stand-in for the MoMo SDK's constants.
 */
public class Parameter {
	public static final int APP_PAY_TYPE = 3;
}

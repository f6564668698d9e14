package com.inet.xportal.web.data;

/**
 * Stand-in for the host's validation message, reported to the client with a 400 answer.
 */
public class ViolationDTO {
	private final String field;
	private final String code;
	private final int level;
	private final String message;

	public ViolationDTO(String field, String code, int level, String message) {
		this.field = field;
		this.code = code;
		this.level = level;
		this.message = message;
	}

	public String getField() {
		return field;
	}

	public String getCode() {
		return code;
	}

	public int getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}
}

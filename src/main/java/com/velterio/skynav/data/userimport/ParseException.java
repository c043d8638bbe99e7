/*
 * Checked exception for import parsing; the two-argument constructor keeps the underlying cause
 * for the stack trace.
 */
package com.velterio.skynav.data.userimport;

/**
 * Thrown when an import file can't be read as the format its parser expects.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}

	public ParseException(String message, Throwable cause) {
		super(message, cause);
	}
}

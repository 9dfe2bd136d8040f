/*
 * Unchecked failure while a client starts; the test expects build() to throw it when the server
 * list is blank.
 */
package com.bravotor.tyven.commons.exception;

/**
 * Unchecked, so that build() throws it without declaring it.
 */
public class TyvenStartupException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TyvenStartupException(String message) {
		super(message);
	}

	public TyvenStartupException(String message, Throwable cause) {
		super(message, cause);
	}
}

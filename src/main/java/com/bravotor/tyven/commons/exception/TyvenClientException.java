/*
 * Checked failure of a client call, with or without an underlying cause; the timeout exception
 * extends it.
 */
package com.bravotor.tyven.commons.exception;

public class TyvenClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public TyvenClientException(String message) {
		super(message);
	}

	public TyvenClientException(String message, Throwable cause) {
		super(message, cause);
	}
}

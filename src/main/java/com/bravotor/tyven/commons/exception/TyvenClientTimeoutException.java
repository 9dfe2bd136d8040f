/*
 * Checked failure of a client call that runs out of time, so catching TyvenClientException also
 * catches this one.
 */
package com.bravotor.tyven.commons.exception;

public class TyvenClientTimeoutException extends TyvenClientException {

	private static final long serialVersionUID = 1L;

	public TyvenClientTimeoutException(String message) {
		super(message);
	}

	public TyvenClientTimeoutException(String message, Throwable cause) {
		super(message, cause);
	}
}

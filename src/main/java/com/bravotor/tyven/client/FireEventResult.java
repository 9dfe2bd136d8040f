/*
 * Immutable holder of the success flag and error text that fireEvent returns for one fired event.
 */
package com.bravotor.tyven.client;

/**
 * The server's answer to a fired event.
 */
public class FireEventResult {

	private final boolean success;

	private final String errorMsg;

	public FireEventResult(boolean success, String errorMsg) {
		this.success = success;
		this.errorMsg = errorMsg;
	}

	public boolean isSuccess() {
		return this.success;
	}

	public String getErrorMsg() {
		return this.errorMsg;
	}
}

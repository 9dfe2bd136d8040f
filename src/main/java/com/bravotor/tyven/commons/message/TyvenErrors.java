/*
 * Formats an error as its code in brackets, a space, then the detail, e.g. "[Error_009] timed
 * out".
 */
package com.bravotor.tyven.commons.message;

public final class TyvenErrors {

	private TyvenErrors() {
	}

	public static String message(ErrorCode code, String detail) {
		return "[" + code + "] " + detail;
	}
}

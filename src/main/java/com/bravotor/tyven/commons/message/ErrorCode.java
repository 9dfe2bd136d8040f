/*
 * Codes that TyvenErrors.message puts in brackets ahead of a detail text.
 */
package com.bravotor.tyven.commons.message;

public enum ErrorCode {
	/** Connecting, starting or closing */
	Error_006,
	/** Watching channels */
	Error_007,
	/** Invalid reconnection */
	Error_008,
	/** Firing an event */
	Error_009,
	/** Event listener */
	Error_010
}

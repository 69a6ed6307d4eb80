// Stands in for the dorrevex SDK: a small local replacement of its exception type.
package com.dorrevex.exception;

public class ArrownockException extends Exception {
	private final int errorCode;

	public ArrownockException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}

package com.facebook;

/**
 * Stand-in for the Facebook SDK (3.x): the error that the graph server answered.
 */
public final class FacebookRequestError {
	private final int errorCode;
	private final String message;

	/**
	 * The SDK's error also holds the HTTP status, error type and category.
	 */
	FacebookRequestError(int errorCode, String message) {
		this.errorCode = errorCode;
		this.message = message;
	}

	public int getErrorCode() {
		return errorCode;
	}

	@Override
	public String toString() {
		return "FacebookRequestError " + errorCode + ": " + message;
	}
}

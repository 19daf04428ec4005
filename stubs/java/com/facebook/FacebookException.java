package com.facebook;

/**
 * Stand-in for the Facebook SDK (3.x), which this build cannot have: a failed Facebook call.
 */
public class FacebookException extends RuntimeException {
	/**
	 * Only this constructor exists here; the SDK's class also has constructors that take a cause
	 * or a format with arguments.
	 */
	public FacebookException(String message) {
		super(message);
	}
}

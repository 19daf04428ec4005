package com.facebook;

/**
 * Stand-in for the Facebook SDK (3.x): a login that Facebook refused.
 */
public class FacebookAuthorizationException extends FacebookException {
	public FacebookAuthorizationException(String message) {
		super(message);
	}
}

package com.facebook;

/**
 * Stand-in for the Facebook SDK (3.x): where a session is in its login.
 */
public enum SessionState {
	/**
	 * The SDK's enum also has CREATED_TOKEN_LOADED and CLOSED_LOGIN_FAILED, and there isClosed is
	 * true for both closed states.
	 */
	CREATED, OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED;

	public boolean isClosed() {
		return this == CLOSED;
	}
}

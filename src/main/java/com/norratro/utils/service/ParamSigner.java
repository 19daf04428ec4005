/*
 * Owns one SessionStore for a root path and forwards writes and the static secret lookup to it.
 */
package com.norratro.utils.service;

import com.norratro.utils.android.RuntimeLog;

/**
 * Writes a value of the user's session, such as the login key, to the session store that the
 * launcher and the ticket app share.
 */
public class ParamSigner {
	private final SessionStore store;

	public ParamSigner(String root) {
		store = new SessionStore(root);
	}

	public static String getSecretKey() {
		return SessionStore.getSecret();
	}

	public void addSignedParam(String key, String value, String secret) {
		try {
			store.write(key, value, secret);
		} catch (Exception e) {
			// Write failures are logged and swallowed; the caller gets no sign that nothing was
			// stored.
			RuntimeLog.logErrorWithThrowable("write error key:" + key, e);
		}
	}
}

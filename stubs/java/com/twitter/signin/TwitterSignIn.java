package com.twitter.signin;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import android.app.ActivityThread;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Stand-in for Twitter's sign-in (OAuth) and status service, which this build does not reach.
 * Signing in opens the service's sign-in page in the device's browser, where the user signs in
 * and comes back to the app, and gives the user a new access token and secret; a status is
 * posted to the log (tag "Twitter") only with a token that the service issued and has not
 * revoked. A token that the service does not know is refused with an error, as the service
 * answers 401.
 */
public final class TwitterSignIn {
	private static final TwitterSignIn instance = new TwitterSignIn();

	private final Map<String, String> tokens = new HashMap<String, String>();
	private final SecureRandom random = new SecureRandom();

	private TwitterSignIn() {
	}

	public static TwitterSignIn getInstance() {
		return instance;
	}

	/**
	 * Signs the user in for the app whose callback is given: asks the system to open the sign-in
	 * page of a new request token in the browser, where the user signs in.
	 * @return the access token and its secret
	 */
	public synchronized String[] authorize(String callbackUrl) {
		ActivityThread.currentApplication().startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://api.twitter.com/oauth/authorize?oauth_token=" + Long.toHexString(random.nextLong())))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		// Tokens are made at once, before the browser page is seen; in the real flow an access
		// token comes only after the user approves and the callback returns.
		final String token = Long.toHexString(random.nextLong());
		final String secret = Long.toHexString(random.nextLong());
		tokens.put(token, secret);
		Log.i("Twitter", "signed in, callback " + callbackUrl);
		return new String[] { token, secret };
	}

	/** Checks an access token; throws when the service refuses it. */
	public synchronized boolean verify(String token, String secret) {
		if (!secret.equals(tokens.get(token))) {
			throw new IllegalStateException("401 invalid or expired token");
		}
		return true;
	}

	/** Posts a status; false when the text is empty or longer than 140 characters. */
	public synchronized boolean update(String token, String secret, String text) {
		verify(token, secret);
		if (text == null || text.length() == 0 || text.length() > 140) {
			return false;
		}
		Log.i("Twitter", "status posted: " + text);
		return true;
	}
}

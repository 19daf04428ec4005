package com.apsalar.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Apsalar analytics SDK (its static entry point, under the obfuscated name that
 * the app calls). A session starts with the app's key and secret; each event of a running
 * session is sent with its attributes and the session's info pairs to the log (tag "Apsalar"),
 * the collection server of this build. Events without a session are dropped.
 */
public final class c {
	private static final Map<String, String> info = new LinkedHashMap<String, String>();
	private static String sessionKey = null;
	private static int sessionCount = 0;

	private c() {
	}

	/** Sets an info pair that goes with every event of the session. */
	public static synchronized void a(String name, String value) {
		info.put(name, value);
	}

	/** Starts a session with the key and secret. */
	public static synchronized void a(Context context, String key, String secret) {
		if (key == null || key.length() == 0 || secret == null || secret.length() == 0) {
			Log.w("Apsalar", "session refused: no key or secret");
			return;
		}
		sessionKey = key;
		sessionCount++;
		Log.i("Apsalar", "session " + sessionCount + " start key=" + key + " info=" + info);
	}

	/** Starts the session again, with the key and secret given now. */
	public static synchronized void b(Context context, String key, String secret) {
		sessionKey = null;
		a(context, key, secret);
	}

	/** Sends an event with its attributes. */
	public static synchronized void a(String event, JSONObject attributes) {
		if (sessionKey == null) {
			Log.w("Apsalar", "event dropped, no session: " + event);
			return;
		}
		Log.i("Apsalar", "session " + sessionCount + " event " + event + " " + attributes + " info=" + info);
	}
}

package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;

/**
 * Stand-in for Google Analytics (Android SDK v2, under the obfuscated names that the app calls):
 * the entry point. It hands out one tracker per tracking id and keeps the default one.
 */
public final class aa {
	private static aa instance = null;

	private final Map<String, aq> trackers = new HashMap<String, aq>();
	private aq defaultTracker = null;

	private aa() {
	}

	/** The one instance of the app. */
	public static synchronized aa a(Context context) {
		// The context is not kept or used in this stub; the real entry point holds on to the
		// application context.
		if (instance == null) {
			instance = new aa();
		}
		return instance;
	}

	/** The tracker of the tracking id, made on first use. */
	public synchronized aq a(String trackingId) {
		aq tracker = trackers.get(trackingId);
		if (tracker == null) {
			tracker = new aq(trackingId);
			trackers.put(trackingId, tracker);
		}
		return tracker;
	}

	/** Makes the tracker the default one. */
	public synchronized void a(aq tracker) {
		defaultTracker = tracker;
	}

	/** The default tracker, or null. */
	public synchronized aq a() {
		return defaultTracker;
	}
}

package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

import android.util.Log;

/**
 * Stand-in for Google Analytics (Android SDK v2, under the obfuscated names that the app calls):
 * the dispatcher. Hits wait here until dispatched; a dispatch hands each one on to the log
 * (tag "GAv2"), the collection server of this build.
 */
public final class q {
	private static final q instance = new q();

	private final List<String> pending = new ArrayList<String>();

	private q() {
	}

	/** The one dispatcher. */
	public static q a() {
		return instance;
	}

	synchronized void add(String hit) {
		pending.add(hit);
	}

	/** Dispatches every waiting hit. */
	public synchronized void c() {
		// Real dispatch sends the hits to the collection server; this one only logs each hit and
		// drops it.
		for (String hit : pending) {
			Log.i("GAv2", "dispatch " + hit);
		}
		pending.clear();
	}
}

package com.google.analytics.tracking.android;

import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Google Analytics (Android SDK v2, under the obfuscated names that the app calls):
 * a tracker of one tracking id. Each view, event and transaction becomes a hit in the
 * measurement protocol's form, carrying the custom dimensions set since the last hit, and waits
 * in the dispatcher ({@link q}) until it is dispatched.
 */
public final class aq {
	private final String trackingId;
	private final Map<Integer, String> dimensions = new TreeMap<Integer, String>();
	private String sessionControl = null;
	private String referrer = null;

	aq(String trackingId) {
		this.trackingId = trackingId;
	}

	/** Starts a session with the next hit (true) or ends it (false). */
	public synchronized void a(boolean start) {
		sessionControl = start ? "start" : "end";
	}

	/** Sets a custom dimension (from 1) for the next hit. */
	public synchronized void a(int index, String value) {
		dimensions.put(index, value);
	}

	/** Sets the campaign referrer sent with the next hit. */
	public synchronized void b(String referrer) {
		this.referrer = referrer;
	}

	/** Sends a view of the page. */
	public void a(String page) {
		send("appview", "cd", page);
	}

	/** Sends an event. */
	public void a(String category, String action, String label, Long value) {
		send("event", "ec", category, "ea", action, "el", label, "ev", value == null ? null : value.toString());
	}

	/** Sends a transaction and its items. */
	public void a(at transaction) {
		send("transaction", "ti", transaction.id, "ta", transaction.affiliation, "tr", Long.toString(transaction.revenue));
		for (av item : transaction.items) {
			send("item", "ti", transaction.id, "ic", item.sku, "in", item.name, "ip", Long.toString(item.price),
					"iq", Long.toString(item.quantity));
		}
	}

	/**
	 * Hits built here carry no client id or app name, which the real tracker adds to every hit it
	 * sends.
	 */
	private synchronized void send(String type, String... fields) {
		final StringBuilder hit = new StringBuilder("v=1&tid=").append(encode(trackingId)).append("&t=").append(type);
		for (int i = 0; i + 1 < fields.length; i += 2) {
			if (fields[i + 1] != null) {
				hit.append('&').append(fields[i]).append('=').append(encode(fields[i + 1]));
			}
		}
		for (Map.Entry<Integer, String> dimension : dimensions.entrySet()) {
			hit.append("&cd").append(dimension.getKey()).append('=').append(encode(dimension.getValue()));
		}
		if (sessionControl != null) {
			hit.append("&sc=").append(sessionControl);
		}
		if (referrer != null) {
			hit.append("&cr=").append(encode(referrer));
		}
		dimensions.clear();
		sessionControl = null;
		referrer = null;
		q.a().add(hit.toString());
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}

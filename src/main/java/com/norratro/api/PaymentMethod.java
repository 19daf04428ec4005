/*
 * Holds one payment option taken from a JSON object; optString turns a missing id or name into an
 * empty string rather than null, and only code in this package can build one.
 */
package com.norratro.api;

import org.json.JSONObject;

/**
 * A way to pay for coins: its settlement type ("8" Google Play, "D" Amazon, others on the web)
 * and its name.
 */
public final class PaymentMethod {

	private final String id;
	private final String name;

	PaymentMethod(JSONObject option) {
		id = option.optString("id");
		name = option.optString("name");
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}

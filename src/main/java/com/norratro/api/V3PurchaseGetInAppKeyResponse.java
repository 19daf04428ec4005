/*
 * Parses the body in the constructor and exposes the key field.
 */
package com.norratro.api;

import org.json.JSONException;

/**
 * The answer to v3.purchase.getInAppKey: the store's public key for the app's purchases.
 */
public final class V3PurchaseGetInAppKeyResponse extends ResponseParser {

	public V3PurchaseGetInAppKeyResponse(String body) throws JSONException {
		super(body);
		parse();
	}

	public String getInAppKey() {
		// An absent inAppKey comes back as an empty string, not null.
		return json.optString("inAppKey");
	}
}

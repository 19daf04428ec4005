/*
 * Parses the body in the constructor and adds no fields of its own.
 */
package com.norratro.api;

import org.json.JSONException;

/**
 * The answer to v3.purchase.consumePurchaseError.
 */
public final class V3PurchaseConsumeErrorResponse extends ResponseParser {

	public V3PurchaseConsumeErrorResponse(String body) throws JSONException {
		super(body);
		parse();
	}
}

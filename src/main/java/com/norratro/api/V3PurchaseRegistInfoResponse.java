/*
 * Parses the body in the constructor and adds no fields of its own.
 */
package com.norratro.api;

import org.json.JSONException;

/**
 * The answer to v3.purchase.registPurchaseInfo.
 */
public final class V3PurchaseRegistInfoResponse extends ResponseParser {

	public V3PurchaseRegistInfoResponse(String body) throws JSONException {
		super(body);
		parse();
	}
}

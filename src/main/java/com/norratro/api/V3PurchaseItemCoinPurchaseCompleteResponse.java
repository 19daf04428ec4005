/*
 * Keeps the developer data the caller sent so isSuccess can compare it with the server's answer.
 */
package com.norratro.api;

import org.json.JSONException;

/**
 * The answer to v3.purchase.itemCoinPurchaseComplete. It counts as a success only when the server names the developer payload that was sent.
 */
public final class V3PurchaseItemCoinPurchaseCompleteResponse extends ResponseParser {

	private final String developerData;

	public V3PurchaseItemCoinPurchaseCompleteResponse(String body, String developerData) throws JSONException {
		super(body);
		parse();
		this.developerData = developerData;
	}

	@Override
	public boolean isSuccess() {
		// A status of "ok" is not enough: a null developerData never succeeds, and the answer's
		// developerPayload must equal it exactly.
		return super.isSuccess() && developerData != null && developerData.equals(json.optString("developerPayload"));
	}
}

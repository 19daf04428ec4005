/*
 * Parses one purchase record from its JSON text and keeps the raw JSON and signature alongside the
 * extracted fields. The consume outcome can be updated after construction.
 */
package com.norratro.purchase.billing;

import org.json.JSONException;
import org.json.JSONObject;

final class PurchaseInfo {
	String				type;
	String				json;
	String				signature;
	String				orderId;
	String				packageName;
	String				productId;
	int					purchaseState;
	long				purchaseTime;
	String				developerPayload;
	String				purchaseToken;
	BillingResponse	consumeResult;

	PurchaseInfo(String type, String json, String signature) throws JSONException {
		// Starts as RESULT_OK and changes only through setConsumeResult.
		this.consumeResult = BillingResponse.RESULT_OK;
		Log.debug("Purchase", type, json, signature);
		this.type = type;
		this.json = json;
		// Malformed JSON throws JSONException out of the constructor, so no partly built object
		// escapes.
		final JSONObject jo = new JSONObject(this.json);
		// optString and optLong return an empty string or 0 for missing keys, so absent fields
		// never become null or throw.
		this.orderId = jo.optString("orderId");
		this.packageName = jo.optString("packageName");
		this.productId = jo.optString("productId");
		this.purchaseTime = jo.optLong("purchaseTime");
		this.purchaseState = jo.optInt("purchaseState");
		this.developerPayload = jo.optString("developerPayload");
		// Prefers "token" and falls back to "purchaseToken", which also yields an empty string
		// when both are missing.
		this.purchaseToken = jo.optString("token", jo.optString("purchaseToken"));
		this.signature = signature;
	}

	final void setConsumeResult(BillingResponse result) {
		Log.debug("setConsumeResult", result);
		this.consumeResult = result;
	}

	@Override
	public final String toString() {
		return "PurchaseInfo(type:" + this.type + "):" + this.json;
	}
}

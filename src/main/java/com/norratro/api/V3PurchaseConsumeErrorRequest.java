/*
 * Builds the consumePurchaseError call: adds the purchase id, store type, item id, receipt and
 * charge id, passes the coin amount through validate, adds the developer data, and finally sets
 * the sandbox flag from the caller.
 */
package com.norratro.api;

import android.content.Context;

/**
 * The request of v3.purchase.consumePurchaseError.
 */
final class V3PurchaseConsumeErrorRequest extends PackageUtil {

	V3PurchaseConsumeErrorRequest(final Context context, final String url, final String accessToken, final String purchaseId, final String storeType, final String itemId, final String receipt, final String chargeId, final int coinAmount, final String developerData, final boolean sandbox) {
		super(context, url, accessToken);
		addParam("purchase_id", purchaseId);
		addParam("store_type", storeType);
		addParam("item_id", itemId);
		addParam("receipt", receipt);
		addParam("charge_id", chargeId);
		validate("coin_amount", coinAmount);
		addParam("developer_data", developerData);
		setSandbox(sandbox);
	}
}

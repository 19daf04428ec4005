/*
 * Builds the itemCoinPurchaseComplete call: after PackageUtil's setup it adds the item id, passes
 * the int item count through validate instead of addParam, then adds the receipt, purchase id and
 * developer data, in that order.
 */
package com.norratro.api;

import android.content.Context;

/**
 * The request of purchase.itemCoinPurchaseComplete.
 */
final class PurchaseItemCoinPurchaseCompleteRequest extends PackageUtil {

	PurchaseItemCoinPurchaseCompleteRequest(final Context context, final String url, final String accessToken, final String itemId, final int itemCount, final String receipt, final String purchaseId, final String developerData) {
		super(context, url, accessToken);
		addParam("item_id", itemId);
		validate("item_count", itemCount);
		addParam("receipt", receipt);
		addParam("purchase_id", purchaseId);
		addParam("developer_data", developerData);
	}
}

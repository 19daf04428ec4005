/*
 * Builds the v3 itemCoinPurchaseComplete call: adds the item id, passes the int item count through
 * validate, then adds the developer data, purchase id, product id, charge id and receipt, in that
 * order.
 */
package com.norratro.api;

import android.content.Context;

/**
 * The request of v3.purchase.itemCoinPurchaseComplete.
 */
final class V3PurchaseItemCoinPurchaseCompleteRequest extends PackageUtil {

	V3PurchaseItemCoinPurchaseCompleteRequest(final Context context, final String url, final String accessToken, final String itemId, final int itemCount, final String developerData, final String purchaseId, final String productId, final String chargeId, final String receipt) {
		super(context, url, accessToken);
		addParam("item_id", itemId);
		validate("item_count", itemCount);
		addParam("developer_data", developerData);
		addParam("purchase_id", purchaseId);
		addParam("product_id", productId);
		addParam("charge_id", chargeId);
		addParam("receipt", receipt);
	}
}

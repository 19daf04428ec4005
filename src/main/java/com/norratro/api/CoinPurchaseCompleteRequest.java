/*
 * Posts coin.purchaseComplete with the coin amount and the store's receipt, purchase id, developer
 * data, product id and order id; any null string is left out.
 */
package com.norratro.api;

import android.content.Context;

/**
 * The request of coin.purchaseComplete.
 */
final class CoinPurchaseCompleteRequest extends PackageUtil {

	CoinPurchaseCompleteRequest(final Context context, final String url, final String accessToken, final int coinAmount, final String receipt, final String purchaseId, final String developerData, final String productId, final String orderId) {
		super(context, url, accessToken);
		// validate only adds the amount as decimal text and always returns true.
		validate("coin_amount", coinAmount);
		addParam("receipt", receipt);
		addParam("purchase_id", purchaseId);
		addParam("developer_data", developerData);
		addParam("product_id", productId);
		addParam("order_id", orderId);
	}
}

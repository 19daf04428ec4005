/*
 * Posts coin.getList with the item code and settlement type; a null for either leaves that
 * parameter out.
 */
package com.norratro.api;

import android.content.Context;

/**
 * The request of coin.getList.
 */
final class CoinGetListRequest extends PackageUtil {

	CoinGetListRequest(final Context context, final String url, final String accessToken, final String itemCode, final String settlementType) {
		super(context, url, accessToken);
		addParam("item_code", itemCode);
		addParam("settlement_type", settlementType);
	}
}

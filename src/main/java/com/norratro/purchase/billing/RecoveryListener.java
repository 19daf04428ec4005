/*
 * One-method callback that receives a purchase-info JSON string as its result.
 */
package com.norratro.purchase.billing;

public interface RecoveryListener {
	//結果を受け取るコールバック
	void onResult(final String jsonParsedPurchaseInfo);
}

/*
 * Callbacks through which the billing code asks its host to show dialogs and to close, and reports
 * purchase success, billing support and cancellation.
 */
package com.norratro.purchase.billing;

public interface BillingListener {
	//ダイアログ表示を要求する
	void onDialogRequested(final BillingDialogId id);

	//Activity等終了要求
	void onBillingClosed();

	//決裁成功時のコールバック
	void onPurchaseFinished(String coinBalance, String paymentId);

	//課金が使えるかの確認結果
	void onCheckBillingSupport(BillingResponse result);

	void onCancelPurchase();
	
}

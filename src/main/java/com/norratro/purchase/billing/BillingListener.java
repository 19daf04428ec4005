package com.norratro.purchase.billing;

public interface BillingListener {
	//ダイアログ表示を要求する
	void onDialogRequested(final BillingDialogId id);

	//Activity等終了要求
	void onFinish();

	//決裁成功時のコールバック
	void onResult(String signedData, String signature); 

	//決裁に失敗したときのコールバック
	void onError(BillingResponse result);

	void onStart();
	
}

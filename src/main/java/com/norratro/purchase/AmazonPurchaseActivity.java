/*
 * Serves as the purchase screen for the Amazon route without starting any purchase. Every creation
 * reports billing as unavailable and shows dialog 1206. Key events are consumed, the store hooks
 * do nothing, and the result methods only delegate.
 */
package com.norratro.purchase;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.norratro.purchase.billing.BillingResponse;
import com.norratro.utils.android.RuntimeLog;

public class AmazonPurchaseActivity extends PurchaseActivityBase {
	
	public static void prepareStore() {
		// Nothing to set up for this store.
	}
	
	public static void releaseStore() {
		// Nothing to release for this store.
	}

	/**
	 * Overridden only to mark both result methods final; each passes its arguments to the base
	 * class unchanged.
	 */
	@Override
	public final void finishWithResultCode(int resultType) {
		super.finishWithResultCode(resultType);
	}

	@Override
	public final void finishWithResult(int resultType, Intent data) {
		super.finishWithResult(resultType, data);
	}

	@Override
	public String getPageName() {
		return "purchase/amazon";
	}
	
	//----------------------------------------------------------------------------------------------------------
	// override methods
	//----------------------------------------------------------------------------------------------------------
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// No Operation
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		RuntimeLog.logDebug("onCreate()");
		// Base setup runs first, then the error is reported and dialog 1206 is shown; nothing here
		// finishes the activity or returns a result itself.
		super.onCreate(savedInstanceState);
		
		// Billing through this store is not available: report it and show the billing error dialog.
		ErrorHelper.report(ErrorHelper.create(BillingResponse.RESULT_BILLING_UNAVAILABLE));
		showDialog(1206);
	}

	@Override
	public void onResume() {
		RuntimeLog.logDebug("onResume()");
		super.onResume();
	}
	
	@Override
	public void onRestart() {
		RuntimeLog.logDebug("onRestart()");
		super.onRestart();
	}
	
	@Override
	public void onDestroy() {
		RuntimeLog.logDebug("onDestroy()");
		super.onDestroy();
	}
}

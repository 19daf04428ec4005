/*
 * Provides a listener that does nothing for when no real billing listener is supplied. Every
 * callback only logs its arguments, so calling any of them has no side effect beyond logging.
 */
package com.norratro.purchase.billing;

final class NullInAppBillingListener implements BillingListener {
	/**
	 * Created eagerly at class load, and the private constructor means this is the only instance.
	 */
	private static NullInAppBillingListener	INSTANCE	= new NullInAppBillingListener();

	private NullInAppBillingListener() {
		Log.trace("InAppBillingV3NullListener");
	}

	/**
	 * Always returns the same shared instance, which holds no state, so sharing it between callers
	 * is harmless.
	 */
	public static BillingListener getInstance() {
		Log.trace("InAppBillingV3NullListener getInstance");
		return INSTANCE;
	}

	@Override
	public final void onCancelPurchase() {
		Log.trace("InAppBillingV3NullListener OnCancelPurchase");
	}

	@Override
	public final void onDialogRequested(BillingDialogId dialogId) {
		Log.debug("InAppBillingV3NullListener InAppBillingV3DialogCode", dialogId);
	}

	@Override
	public final void onCheckBillingSupport(BillingResponse errorCode) {
		Log.debug("InAppBillingV3NullListener OnFinishCheckBillingSupport", errorCode);
	}

	@Override
	public final void onPurchaseFinished(String sig, String purchaseData) {
		Log.debug("InAppBillingV3NullListener onFinishPurchase", sig, purchaseData);
	}

	@Override
	public final void onBillingClosed() {
		Log.trace("InAppBillingV3NullListener stopProgress");
	}

	@Override
	public final String toString() {
		return "InAppBillingV3NullListener";
	}
}

/*
 * Provides a recovery listener that does nothing and exists as a single shared instance. onResult
 * only logs the balance string it receives.
 */
package com.norratro.purchase.billing;

final class NullRecoveryListener implements RecoveryListener {
	private static final NullRecoveryListener	INSTANCE	= new NullRecoveryListener();

	private NullRecoveryListener() {
		Log.trace("InAppBillingV3NullRecoveryListener");
	}

	public static RecoveryListener getInstance() {
		Log.trace("InAppBillingV3NullRecoveryListener IInAppBillingV3RecoveryListener");
		return INSTANCE;
	}

	@Override
	public final void onResult(String balance) {
		Log.debug("InAppBillingV3NullRecoveryListener onUpdateCoinBalance", balance);
	}

	@Override
	public final String toString() {
		return "InAppBillingV3NullRecoveryListener";
	}
}

/*
 * Receives billing events for an InAppBillingV3Activity and turns them into actions on that
 * activity. Cancel and purchase-finished events, and dialog requests, are posted to the activity's
 * handler before they touch the activity. A cancel finishes with RESULT_CANCELED, a finished
 * purchase finishes with the coin balance and request id, and a dialog request maps to a dialog
 * id. onCheckBillingSupport and onBillingClosed act directly on the calling thread. A successful
 * support check validates the launch intent, then starts the purchase.
 */
package com.norratro.purchase;

import android.app.Activity;
import android.content.Intent;

import com.norratro.purchase.billing.BillingDialogId;
import com.norratro.purchase.billing.BillingListener;
import com.norratro.purchase.billing.BillingResponse;
import com.norratro.utils.android.RuntimeLog;

final class BillingCallback implements BillingListener {

	final InAppBillingV3Activity activity;
	
	private BillingCallback(InAppBillingV3Activity activity){
		this.activity = activity;
	}

	BillingCallback(InAppBillingV3Activity activity, byte unused) {
		this(activity);
	}

	@Override
	public final void onCancelPurchase()
	{
		RuntimeLog.logVerbose("OnCancelPurchase");
		this.activity.handler.post(new Runnable() {
			@Override
			public final void run() {
				activity.finishWithResultCode(Activity.RESULT_CANCELED);
			}
		});
	}

	@Override
	public final void onDialogRequested(final BillingDialogId dialogid)
	{
		this.activity.handler.post(new Runnable() {
			@Override
			public final void run() { 
				switch (dialogid) {
					case DIALOG_ID_OTHER_ERROR:
						activity.showDialog(1006);
						break;
					case DIALOG_ID_CONNECTION_ERROR:
						activity.showDialog(1001);
						break;
					case DIALOG_ID_OTHER_ERROR_ALL_FINISH:
						activity.showDialog(1206);
						break;
					case DIALOG_ID_COMMNICATION_ERROR:
						activity.showDialog(1000);
						break;
					// Any other dialog id shows nothing.
					default:
						break;
				}
			}
		});
	}

	@Override
	public final void onCheckBillingSupport(BillingResponse result) {
		RuntimeLog.logVerbose("OnFinishCheckBillingSupport:" + result.toString());
		
		// Stays true on every path except a completed runPurchase, so a non-OK result or a caught
		// exception ends with dialog 1006.
		boolean showDialogFlag = true;
		if (result == BillingResponse.RESULT_OK) { 
			try {
				// An invalid intent shows dialog 1006 here and returns, so the flag check below
				// never shows it a second time.
				if(!this.activity.handleBillingIntent(this.activity.getIntent(), this.activity.isSocial))	{
					ErrorHelper.report(ErrorHelper.create(ErrorType.EXTRA_INVALD));
					this.activity.showDialog(1006);
					return;
				}

				// Closes any open dialog and resets mCurrentDialogId to -1 before the purchase
				// starts.
				if (this.activity.dialog != null) {
					this.activity.dialog.cancel();
					this.activity.dialog.dismiss();
					this.activity.mCurrentDialogId = -1;
				}
				this.activity.runPurchase();
				showDialogFlag = false;
			} catch (NullPointerException | IllegalArgumentException e) {
				// The error is only reported here; the flag is still true, so dialog 1006 follows
				// below.
				ErrorHelper.report(ErrorHelper.create(ErrorType.EXTRA_INVALD));
			}
		}

		if (showDialogFlag) {
			this.activity.showDialog(1006);
		}
	}

	@Override
	public final void onPurchaseFinished(final String coinBalance, final String userId)
	{
		RuntimeLog.logVerbose("onFinishPurchase");
		this.activity.handler.post(new Runnable() {
			@Override
			public final void run() {
				Intent intent = new Intent();
				intent.putExtra("coinBalance", coinBalance);
				// The response timer is stopped before finishing, so a late timeout does not
				// follow a completed purchase.
				activity.stopResponseTimer();
				activity.finishWithRequestId(intent, userId);
			}
		});
	}

	@Override
	public final void onBillingClosed()
	{
		this.activity.finishBilling();
	}
}

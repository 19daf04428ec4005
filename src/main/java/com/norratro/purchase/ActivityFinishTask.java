/*
 * Acts as a billing timeout on its own thread: it ends billing with false, then posts to the
 * activity's handler so that the timeout is reported and dialog 1203 is shown on the handler's
 * thread.
 */
package com.norratro.purchase;

import com.norratro.utils.android.RuntimeLog;

final class ActivityFinishTask extends Thread
{
	final InAppBillingV3Activity activity;

	private ActivityFinishTask(InAppBillingV3Activity activity) {
		super();
		this.activity = activity;
	}

	ActivityFinishTask(InAppBillingV3Activity activity, byte unused) {
		this(activity);
	}

	@Override
	public final void run()	{
		RuntimeLog.logVerbose("ActivityFinishTask: Time out.");

		activity.finishBilling(false);
		activity.handler.post(new Runnable() {
			@Override
			public final void run()	{
				ErrorHelper.onTimeout();
				activity.showDialog(1203);
			}
		});
	}
}

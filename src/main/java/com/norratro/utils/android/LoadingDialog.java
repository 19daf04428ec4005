/*
 * Keeps at most one progress dialog per instance; the dialog field is read and written only inside
 * runnables posted to the one handler, so show and dismiss take effect in the order they were
 * called, with no locking.
 */
package com.norratro.utils.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;

/**
 * A spinner shown while a worker thread waits on the network. show and dismiss may be called
 * from any thread; both run on the handler's thread.
 */
public class LoadingDialog {
	private final Handler handler;
	private final Activity activity;
	private ProgressDialog dialog = null;

	public LoadingDialog(Handler handler, Activity activity) {
		this.handler = handler;
		this.activity = activity;
	}

	public void show() {
		handler.post(new Runnable() {
			public void run() {
				// A repeated show does nothing while a dialog is up, and no dialog is made for a
				// finishing activity.
				if (dialog == null && !activity.isFinishing()) {
					dialog = new ProgressDialog(activity);
					dialog.setCancelable(false);
					dialog.show();
				}
			}
		});
	}

	public void dismiss() {
		handler.post(new Runnable() {
			public void run() {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
			}
		});
	}
}

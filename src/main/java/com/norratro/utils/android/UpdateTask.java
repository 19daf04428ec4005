/*
 * Each execute starts a new thread that calls doWork once and posts onComplete with its code
 * through runOnUiThread. Calling execute twice runs the work twice, concurrently.
 */
package com.norratro.utils.android;

import android.app.Activity;

/**
 * Runs an UpdateWork on a worker thread, then hands its result to the UpdateListener on the
 * activity's main thread.
 */
public class UpdateTask {
	private final Activity activity;
	private final UpdateListener listener;
	private final UpdateWork work;

	public UpdateTask(Activity activity, UpdateListener listener, UpdateWork work) {
		this.activity = activity;
		this.listener = listener;
		this.work = work;
	}

	public void execute() {
		new Thread(new Runnable() {
			public void run() {
				// If doWork throws, the thread dies and the listener is never called.
				final int result = work.doWork();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						listener.onComplete(result);
					}
				});
			}
		}).start();
	}
}

/*
 * Defers one call of the callback's onComplete, with the fixed payload, to the handler's thread.
 */
package com.norratro.utils.android;

import android.os.Handler;

/**
 * Hands a payload to its callback on the handler's thread, so that a JavaScript bridge call can
 * touch the UI.
 */
public class LoadingView {
	private final Handler handler;
	private final Object payload;
	private InviteDialog callback = null;

	public LoadingView(Handler handler, Object payload) {
		this.handler = handler;
		this.payload = payload;
	}

	public void setCallback(InviteDialog callback) {
		this.callback = callback;
	}

	public void start() {
		handler.post(new Runnable() {
			public void run() {
				// The callback is read when the runnable runs, not when start is called; if none
				// is set by then, the payload is dropped.
				if (callback != null) {
					callback.onComplete(payload);
				}
			}
		});
	}
}

/*
 * Replays the service's last C2DM intent to the listener once the screen turns on, then stops the
 * service.
 */
package com.norratro.c2dm;

import com.norratro.utils.android.RuntimeLog;

final class ScreenOnTask implements Runnable {

	final C2DMScreenReceiver receiver;
	ScreenOnTask(C2DMScreenReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void run() {
		try {
			final long now = System.currentTimeMillis();
			final long intent_time = this.receiver.service.lastIntent.getExtras().getLong("receive_time");
			RuntimeLog.logDebug("now:" + now + " receive:" + intent_time);
			// For example, receive_time 10000 and now 16000 give 11000 > 10000, so the message is
			// replayed; within five seconds of receipt it is not.
			if (now - 5000L > intent_time) { // C2DM受信から5秒以上過ぎていたらスクリーンONにより一度限りの通知受取
				Thread.sleep(500L);
				C2DMManager.getInstance().getServiceInterface().onMessage(this.receiver.service.getApplicationContext(), receiver.service.lastIntent);
			}
		}
		catch (final Exception e) {
		}
		// Outside the try, so the service stops whether the replay ran, was skipped or failed.
		this.receiver.service.stopSelf();
	}

}

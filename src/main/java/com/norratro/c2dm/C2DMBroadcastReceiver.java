/*
 * Receives C2DM broadcasts and hands each one to C2DMReceiverService, which holds a wake lock
 * while the message is processed.
 */
package com.norratro.c2dm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norratro.utils.android.RuntimeLog;

/**
 * C2DM受信BroadcastReceiver.<br>
 * C2DMマネージャからの通知を受け取ります。<br>
 * プッシュ機能の為のC2DMの受信メッセージは、IntentService経由でC2DMServiceListenerへディスパッチ。<br>
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public final void onReceive(final Context context, final Intent intent) {
		RuntimeLog.logDebug("********** C2DMBroadcastReceiver onReceive:" + intent);
		C2DMReceiverService.startIntentService(context, intent);
		// Reports RESULT_OK to the broadcast with no result data or extras.
		setResult(Activity.RESULT_OK, null, null);
	}
	
}

/*
 * Passes each notification broadcast to the notification interface held by C2DMManager.
 */
package com.norratro.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norratro.utils.android.RuntimeLog;

/**
 * Notification通知BroadcastReceiver.<br>
 * C2DMマネージャからの通知を受け取ります。<br>
 * Notificationからのプッシュ通知メッセージはC2DMNotificationInterfaceへディスパッチ。<br>
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public final void onReceive(final Context context, final Intent intent) {
		RuntimeLog.logDebug("********** NotificationBroadcastReceiver onReceive:" + intent);
		// Exceptions are swallowed, so when no interface is set the broadcast is dropped without
		// any log entry.
		try {
			C2DMManager.getInstance().getNotificationInterface().handleNotification(context, intent);
		} catch (Exception e) { 
		}
	}
	
}

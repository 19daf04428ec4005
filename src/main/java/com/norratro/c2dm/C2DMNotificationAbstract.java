/*
 * Turns a tapped push notification into a launch of the app's launcher activity, copying selected
 * extras of the notification intent onto the launch intent under new names. handleNotification is
 * final and runs the launch inside a tracker lock keyed by the subclass's simple name, then
 * records a "GCM" event and unlocks.
 */
package com.norratro.c2dm;

import android.content.Context;
import android.content.Intent;

import com.norratro.config.ServiceFacade;
import com.norratro.utils.android.LauncherInfo;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackerFacade;

/**
 * Notificationからのプッシュ通信メッセージの受信.<br>
 * NotificationBroadcastReceiver経由での実行。<br>
 * C2DMNotificationInterfaceを継承します。<br>
 */
public abstract class C2DMNotificationAbstract implements C2DMNotificationInterface {
	
	public C2DMNotificationAbstract(){
	}

	@Override
	public final void handleNotification(final Context context, final Intent intent) {
		RuntimeLog.logDebug("********** C2DMNotificationAbstract onReceive");

		TrackerFacade.lock(this.getClass().getSimpleName());
		TrackerFacade.setContext(context.getApplicationContext());
		TrackerFacade.setRootTag(ServiceFacade.getInstance().getAppId());

		try {
			final Intent forward = new Intent(Intent.ACTION_MAIN);
			forward.setClassName(context, LauncherInfo.getLauncherActivity(context));
			// NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP
			// reuses an existing launcher instance instead of stacking another on top of it.
			forward.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			forward.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			forward.putExtra("c2dm", "c2dm");
			// Extra "b" equal to "1" marks a direct play, which buildTargetPageQuery later turns
			// into bootType=1.
			if (intent.hasExtra("b") && intent.getStringExtra("b").equals("1")) {
				forward.putExtra("playtype", "direct");
			}
			if (intent.hasExtra("u")) {
				final String value = intent.getStringExtra("u");
				// Empty ids are dropped, so the query builder only ever sees non-empty
				// notification ids.
				if (value.length() > 0) {
					forward.putExtra("user_notification", value);
				}
			}
			if (intent.hasExtra("g")) {
				final String value = intent.getStringExtra("g");
				if (value.length() > 0) {
					forward.putExtra("game_notification", value);
				}
			}
			context.startActivity(forward);
		} catch (final Exception e) {
			RuntimeLog.logError("onReceive error e:" + e.toString());
		}
	
		// Runs after the catch, so the event is tracked and the lock released even when starting
		// the activity fails.
		TrackerFacade.trackEvent("GCM");
		TrackerFacade.unlock(this.getClass().getSimpleName());
	}

}

/*
 * Re-registers the saved alarms through resetAlarms whenever a broadcast arrives. AlarmManager
 * alarms do not survive a device restart, so they must be set again.
 */
package com.norratro.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norratro.utils.android.RuntimeLog;

/**
 * 端末のboot完了通知を受け取るReceiver
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RuntimeLog.logDebug("********** BootReceiver onReceive:" + intent);
        AlarmScheduler.resetAlarms(context);
    }

}

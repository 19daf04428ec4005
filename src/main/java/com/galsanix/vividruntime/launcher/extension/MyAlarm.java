/*
 * Schedules and cancels notification alarms through AlarmScheduler, using the context held by the
 * manager.
 */
package com.galsanix.vividruntime.launcher.extension;

import android.util.DisplayMetrics;

import com.norratro.alarm.AlarmScheduler;
import com.norratro.utils.android.RuntimeLog;

public class MyAlarm extends AbstractMyExtension{

	DisplayMetrics displayMetrics = null;

	/**
	 * 01. Alarm設定類
	 * @param megr 管理クラスのインスタンス
	 */
	public MyAlarm(ExtensionManager megr) {
		super(megr);
		RuntimeLog.logVerbose("MyAlarm create");
	}

    /**
     * 通知の削除
     */
	public int cancelAlarm(int id) {

		// Always returns 0; the outcome of the scheduler call is not checked.
		RuntimeLog.logVerbose("removeAlarm id:" + id);

		AlarmScheduler.removeAlarm(getContext(), id);
		return 0;
	}

    /**
     * 通知設定
     */
	public int setAlarm(int time, int id, int alarmType, int launchType, String message) {

		RuntimeLog.logVerbose("setAlarm time:" + time + " id:" + id+ " atype:" + alarmType + " ltype:" + launchType + " msg:" + message);

		int errorcode = 0;
		// Returns -5 for a null or empty message, or for an alarmType or launchType other than 0
		// or 1. time is in seconds and is multiplied as a long, so 3,000,000 s becomes
		// 3,000,000,000 ms without overflowing int.
		if ((message != null) && (message.length() > 0) &&
				((alarmType == 0) || (alarmType == 1)) &&
				((launchType == 0) || (launchType == 1))) {
			AlarmScheduler.setAlarm(this.getContext(),
					time * 1000L, id, alarmType, launchType, message);


		} else {
			errorcode = -5;
		}

		return errorcode;
	}

	@Override
	public void stop() {
		RuntimeLog.logVerbose("MyAlarm stop");
	}
}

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
	public int cancelAlarm(int msec) {

		RuntimeLog.logVerbose("removeAlarm id:" + msec);

		AlarmScheduler.removeAlarm(getContext(), msec);
		return 0;
	}

    /**
     * 通知設定
     */
	public int setAlarm(int time, int id, int timezone, int label, String kind) {

		RuntimeLog.logVerbose("setAlarm time:" + time + " id:" + id+ " atype:" + timezone + " ltype:" + label + " msg:" + kind);

		int errorcode = 0;
		if ((kind != null) && (kind.length() > 0) &&
				((timezone == 0) || (timezone == 1)) &&
				((label == 0) || (label == 1))) {
			AlarmScheduler.setAlarm(this.getContext(),
					time * 1000L, id, timezone, label, kind);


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

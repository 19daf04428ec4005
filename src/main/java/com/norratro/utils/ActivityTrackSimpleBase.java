/*
 * Lighter base activity: it locks the tracker under its simple class name from creation to
 * destruction, logs both steps and reports no page views.
 */
package com.norratro.utils;

import android.app.Activity;
import android.os.Bundle;

import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackerFacade;

public class ActivityTrackSimpleBase extends Activity {

	@Override
	public void onCreate(Bundle bundle) {
		TrackerFacade.lock(getClass().getSimpleName());
		RuntimeLog.logDebug("onCreate");
		super.onCreate(bundle);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		RuntimeLog.logDebug("onDestroy");
		TrackerFacade.unlock(getClass().getSimpleName());
	}
}

/*
 * Base activity that locks the tracker under its class's simple name while it lives and reports
 * page views on resume and pause.
 */
package com.norratro.utils;

import android.app.Activity;
import android.os.Bundle;

import com.norratro.utils.service.TrackerFacade;

public class ActivityBase extends Activity {

	/**
	 * Overriding this renames only the page-view reports; lock and unlock still use the class
	 * name.
	 */
	public String getPageName() {
		return getClass().getSimpleName();
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		TrackerFacade.lock(getClass().getSimpleName());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TrackerFacade.unlock(getClass().getSimpleName());
	}

	@Override
	public void onPause() {
		super.onPause();
		TrackerFacade.pausePageView(getPageName());
	}

	@Override
	public void onResume() {
		super.onResume();
		TrackerFacade.trackPageView(getPageName());
	}
}

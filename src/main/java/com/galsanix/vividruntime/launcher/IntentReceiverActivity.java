/*
 * Works as an invisible entry point that routes launch requests. It remembers, in a static field,
 * the first app id it accepted and drops a repeated request for that same id. Requests with
 * playtype "manager" go to Launcher, and any other request goes to GameMenuActivity, with the
 * intent's extras passed along.
 */
package com.galsanix.vividruntime.launcher;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.norratro.utils.ActivityBase;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackerFacade;

/**
 * <p>
 * GGEEガジェットを受け付けるためのダミーActivity
 * </p>
 */
public class IntentReceiverActivity extends ActivityBase {

	/** 受け付け済みのアプリID */
	static String mAppID = null;

	/**
	 * Clears the accepted id, so the next request for the same app is routed instead of dropped.
	 */
	public static void resetAppId() {
		RuntimeLog.logDebug("InitializationAppID mAppID:" + mAppID);
		mAppID = null;
	}

	@Override
	public String getPageName() {
		return "ggee";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
		RuntimeLog.logDebug("IntentReceiverActivity:" + intent);

		String appID = "";
		try {
			// Only ACTION_MAIN intents set an app id, defaulting to "com.galsanix.gamecenter", and
			// run the duplicate check; other actions keep "".
			if (intent.getAction().equals(Intent.ACTION_MAIN)) {
                if (intent.hasExtra("appid")) {
                    appID = intent.getStringExtra("appid");
                } else {
                    appID = "com.galsanix.gamecenter";
                }

                TrackerFacade.setContext(getApplicationContext());
                TrackerFacade.setRootTag(appID);

				// 受け付け済みのアプリIDがある場合
				if (mAppID != null) {
					RuntimeLog.logDebug("mAppID:" + mAppID);

					// 同じアプリIDなら何もしない
					if (mAppID.equals(appID)) {
						// Example: with "A" accepted, a second request for "A" ends here without
						// forwarding; a request for "B" goes on.
						finish();
						return;
					}

				}
			}
		} catch (Exception e) {
		    RuntimeLog.logException(e);
		}

		if (mAppID == null) {
			// Only the first id is stored; a later different id is routed but doesn't replace it.
			mAppID = appID;
		}

		// playtype が manager 以外ならゲームメニューへ
		try {
			// No playtype, or any value except "manager" (for example "direct"), sends the intent
			// to the game menu.
			if (getIntent().hasExtra("playtype") == false
			    || (getIntent().hasExtra("playtype") && !getIntent().getStringExtra("playtype").equals("manager"))) {
				String pkg = getApplicationContext().getPackageName();
				intent.setClassName(pkg, GameMenuActivity.class.getName());
				startActivity(intent);

				finish();
				return;
			}
		} catch (Exception e) {
		    RuntimeLog.logException(e);
		}

		try {
			String pkg = getPackageName(); /* ランチャーのパッケージ名を設定 */
			// Reached only for playtype "manager", or when the menu forward threw.
			intent.setClassName(pkg, Launcher.class.getName());
			startActivity(intent);
		} catch (Exception e) {
		    RuntimeLog.logException(e);
		}

		finish();
	}
}

/*
 * Builds a plain-text ACTION_SEND intent and opens the system chooser with it.
 */
package com.norratro.utils.service;

import android.content.Context;
import android.content.Intent;

import com.norratro.config.ServiceFacade;
import com.norratro.utils.android.RuntimeLog;

/**
 * A game as the menu shares it: share() offers its title and page address to the apps that
 * take shared text.
 */
public class GameInfo {
	private final Context context;
	private final String appId;
	private final String title;

	public GameInfo(Context context, String appId, String title) {
		this.context = context;
		this.appId = appId;
		this.title = title;
	}

	public void share() {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
			// The text is the title, a space, and the share URL that ServiceFacade gives for this
			// app id.
			intent.putExtra(Intent.EXTRA_TEXT, title + " " + ServiceFacade.getInstance().getShareUrl(context, appId));
			context.startActivity(Intent.createChooser(intent, title));
		} catch (Exception e) {
			// Any exception, including one from ServiceFacade or from startActivity, is logged,
			// and the share then does nothing.
			RuntimeLog.logErrorWithThrowable("share error", e);
		}
	}
}

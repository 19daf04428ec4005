/*
 * Maps a URL to one intent by its prefix and starts it from the given context, logging instead of
 * throwing on any failure.
 */
package com.norratro.utils.service;

import java.net.URLEncoder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norratro.utils.android.RuntimeLog;

/**
 * Opens a URL from a page or from the game. The app's own "ggee:" URLs share text through LINE
 * ("ggee:line?text") or KakaoTalk ("ggee:kakao?text") or start an activity
 * ("ggee:package/class"); any other URL opens in the app that handles it.
 */
public class UrlLauncher {
	private final Context context;
	private final int mode;

	/**
	 * @param mode 1 when the caller is not an activity, so the app starts in a new task
	 */
	public UrlLauncher(Context context, int mode) {
		this.context = context;
		this.mode = mode;
	}

	public void launch(String url) {
		try {
			Intent intent;
			if (url.startsWith("ggee:line?")) {
				intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("line://msg/text/" + URLEncoder.encode(url.substring(10), "UTF-8")));
			} else if (url.startsWith("ggee:kakao?")) {
				// The same pattern with the 11-character "ggee:kakao?" prefix; the encoded text
				// becomes the msg query value.
				intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("kakaolink://sendurl?msg=" + URLEncoder.encode(url.substring(11), "UTF-8")));
			} else if (url.startsWith("ggee:")) {
				intent = new Intent(Intent.ACTION_MAIN);
				// After the 5-character prefix, "ggee:com.example/.Main" names class
				// com.example.Main. Text with no "/" gives a null component, leaving an implicit
				// ACTION_MAIN intent.
				intent.setComponent(ComponentName.unflattenFromString(url.substring(5)));
			} else {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			}
			if (mode == 1) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		} catch (Exception e) {
			RuntimeLog.logErrorWithThrowable("launch error url:" + url, e);
		}
	}
}

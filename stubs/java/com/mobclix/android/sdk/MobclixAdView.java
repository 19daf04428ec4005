package com.mobclix.android.sdk;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the Mobclix ad network SDK's banner view. There is no ad service here: an ad
 * "loads" at once when asked for, and the view shows a plain placeholder ("Ad", or "Test ad" in
 * test mode). With a refresh time it asks for the next ad that many milliseconds after each load,
 * unless paused.
 */
public class MobclixAdView extends TextView {

	private final List<MobclixAdViewListener> listeners = new ArrayList<MobclixAdViewListener>();
	private final Handler handler = new Handler();
	private boolean testMode = false;
	private long refreshTime = 0;
	private boolean paused = false;

	private final Runnable load = new Runnable() {
		public void run() {
			setText(testMode ? "Test ad" : "Ad");
			// Only onSuccessfulLoad is ever called here; the real view fetches ads over the
			// network and can also report failed loads and clicks.
			for (MobclixAdViewListener listener : new ArrayList<MobclixAdViewListener>(listeners)) {
				listener.onSuccessfulLoad(MobclixAdView.this);
			}
			if (refreshTime > 0 && !paused) {
				handler.postDelayed(this, refreshTime);
			}
		}
	};

	public MobclixAdView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(255, 204, 0));
		setTextColor(Color.BLACK);
	}

	public void addMobclixAdViewListener(MobclixAdViewListener listener) {
		listeners.add(listener);
	}

	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	public void setRefreshTime(long refreshTime) {
		this.refreshTime = refreshTime;
	}

	/** Asks for an ad; the listeners hear of it on the view's thread. */
	public void getAd() {
		handler.removeCallbacks(load);
		handler.post(load);
	}

	public void pause() {
		paused = true;
		handler.removeCallbacks(load);
	}

	public void resume() {
		paused = false;
	}
}

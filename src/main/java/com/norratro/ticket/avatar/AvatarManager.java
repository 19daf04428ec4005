/*
 * Builds the avatar screen and hands it to the launcher. loadView stacks three views in one
 * RelativeLayout: the runtime surface view built from GameInfo settings, a full-size loading view
 * and a hidden, centred spinner. It registers each of these, the frame and a WebViewLayout
 * wrapping the frame with GameViewManager under numeric slots, then passes the WebViewLayout to
 * the callback. The constructor only stores the activity and callback, so all views are created
 * when loadView runs.
 */
package com.norratro.ticket.avatar;

import android.app.Activity;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.galsanix.vividruntime.launcher.GameInfo;
import com.galsanix.vividruntime.launcher.GameViewManager;
import com.galsanix.vividruntime.launcher.JacketCallback;
import com.galsanix.vividruntime.launcher.NoopTouchListener;
import com.galsanix.vividruntime.launcher.RuntimeSurfaceView;
import com.galsanix.vividruntime.launcher.TouchListenerFactory;
import com.galsanix.vividruntime.launcher.WebViewLayout;
import com.galsanix.vividruntime.launcher.extension.MyGgee;
import com.norratro.utils.android.ProgressAnimationView;
import com.norratro.utils.android.RuntimeLog;

public final class AvatarManager {

	/**
	 * Activity
	 */
	private Activity activity = null;
	/**
	 * callback to Luncher
	 */
	private JacketCallback launcher = null;

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * constructs this manager; the loading view and the WebViewLayout share it.
	 */
	private Handler handler = new Handler();

	/**
	 * constructor
	 * 
	 * @param callback
	 */
	public AvatarManager(Activity act, JacketCallback callback) {
		RuntimeLog.logDebug("LaunchAvatarManager");
		activity = act;
		launcher = callback;
	}

	/**
	 * initialize
	 */
	public final void loadView() {
		RuntimeLog.logDebug("loadView");
		// for avatar
		final RelativeLayout frameView = new RelativeLayout(activity);
		// set SurfaceView
		final RuntimeSurfaceView runtimeView = new RuntimeSurfaceView(activity,
				GameInfo.getInstance().getRootDir(),
				GameInfo.getInstance().getAppId(), GameInfo.getInstance()
						.getArguments(), GameInfo.getInstance().isDebugMode(),
				GameInfo.getInstance().isResCheck());

		RuntimeSurfaceView.init();

		// set NoopTouchListener
		final NoopTouchListener touchlistener = TouchListenerFactory
				.createTouchListener();

		// set listener
		runtimeView.setOnTouchListener(touchlistener);

		// spinner view
		final ProgressAnimationView progressview = new ProgressAnimationView(activity);
		progressview.setVisibility(View.GONE);
		final RelativeLayout.LayoutParams layoutFill = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		final RelativeLayout.LayoutParams layoutWrap = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Centres the spinner; with WRAP_CONTENT it keeps its own size instead of covering the
		// whole frame.
		layoutWrap.addRule(RelativeLayout.CENTER_IN_PARENT, 1);

		// The same listener instance set on the surface view is also given to GameViewManager, so
		// both refer to one object.
		GameViewManager.getInstance().setTouchListener(touchlistener);

		final Display disp = ((WindowManager) activity
				.getSystemService(Activity.WINDOW_SERVICE))
				.getDefaultDisplay();
		disp.getWidth();
		disp.getHeight();

		// for Avatar Load Loading
		final AvatarLoadingView avatarLoadingView = new AvatarLoadingView(
				activity, handler);

		// set View
		frameView.addView(runtimeView, layoutFill);
		// Order of addView sets drawing order: later children draw on top, so the loading view
		// covers the runtime surface and the spinner sits above both.
		frameView.addView(avatarLoadingView, layoutFill);
		frameView.addView(progressview, layoutWrap);
		// The frame and the spinner it contains are passed together.
		MyGgee.setProgress(frameView, progressview);

		// register views
		GameViewManager.getInstance().setView(1,
				frameView);
		GameViewManager.getInstance().setView(
				3, avatarLoadingView);
		GameViewManager.getInstance().setView(
				2, runtimeView);
		GameViewManager.getInstance().setView(
				4,
				progressview);

		// set to WebView
		final WebViewLayout wvLayout = new WebViewLayout(activity, frameView,
				handler);
		GameViewManager.getInstance().setView(7,
				wvLayout);
		// The launcher receives the WebViewLayout wrapper, not frameView itself.
		launcher.onGameViewReady(wvLayout);
	}
}

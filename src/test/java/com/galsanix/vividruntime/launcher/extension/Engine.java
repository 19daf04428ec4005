package com.galsanix.vividruntime.launcher.extension;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.Handler;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.galsanix.vividruntime.launcher.Runtime;
import com.galsanix.vividruntime.launcher.WebViewLayout;
import com.norratro.config.ServiceUrls;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays the native engine in the tests: starts the game screen, which hands its
 * ExtensionManager to the engine, and calls the extensions by name on a thread of its own, as
 * the engine does, while the main looper runs.
 */
final class Engine {

	private Engine() {
	}

	/** Starts the game screen and returns it once the engine holds its ExtensionManager. */
	static Activity start() {
		Runtime.events.clear();
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final FrameLayout root = new FrameLayout(activity);
		final AbsoluteLayout camera = new AbsoluteLayout(activity);
		final AbsoluteLayout movie = new AbsoluteLayout(activity);
		final WebViewLayout web = new WebViewLayout(activity, new View(activity), new Handler());
		root.addView(web);
		root.addView(camera);
		root.addView(movie);
		activity.setContentView(root);
		final ExtensionManager manager = new ExtensionManager(activity, activity, root, false);
		manager.setExtData("com.example.game", activity.getFilesDir().getAbsolutePath());
		manager.setCookieURL(ServiceUrls.getApiBaseUrl());
		manager.setCameraView(camera);
		manager.setMovieView(movie);
		manager.setAvatarView(web);
		return activity;
	}

	@SuppressWarnings("unchecked")
	static <T> T ext(String name) {
		return (T) Runtime.getExtensionManager().getExtensonByName(name);
	}

	/** Makes a call on the engine's thread; the answer comes through {@link #result}. */
	static <T> FutureTask<T> call(Callable<T> call) {
		final FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task, "engine").start();
		return task;
	}

	/** Runs the main looper until the call has returned, and gives its result. */
	static <T> T result(FutureTask<T> task) throws Exception {
		idleUntil(task::isDone);
		return task.get();
	}

	/** Runs the main looper until the condition holds (at most 5 s). */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		final long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
		}
	}

	/** Waits for a new dialog to show and gives it. */
	static AlertDialog dialog() throws InterruptedException {
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}

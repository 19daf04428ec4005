/*
 * Wraps each engine call in a FutureTask run on its own thread, and lets the test thread drive the
 * paused main looper until that task finishes, so a call that blocks on a UI dialog can be
 * answered from the test. idleUntil is the shared loop behind result and dialog. It moves the
 * looper clock in 10 ms steps and sleeps as long on the wall clock. ext only casts what the
 * running ExtensionManager holds, so start must come first.
 */
package com.galsanix.vividruntime.launcher.extension;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.os.Looper;

import com.galsanix.vividruntime.launcher.GameScreenTest;
import com.galsanix.vividruntime.launcher.Launcher;
import com.galsanix.vividruntime.launcher.Runtime;

/**
 * Plays the native engine in the tests: starts the game screen, which hands its
 * ExtensionManager to the engine, and calls the extensions by name on a thread of its own, as
 * the engine does, while the main looper runs.
 */
final class Engine {

	private Engine() {
	}

	/**
	 * Starts the game screen of an installed game that asks for the background camera, movie and
	 * in-app billing, and returns it once the engine holds its ExtensionManager.
	 */
	static Launcher start() throws Exception {
		GameScreenTest.newProcess();
		GameScreenTest.installGame("<backgroundcamera>true</backgroundcamera>"
				+ "<backgroundmovie>true</backgroundmovie><inappbilling>true</inappbilling>");
		return GameScreenTest.start(GameScreenTest.launchIntent());
	}

	/** Leaves no game behind for the tests that follow. */
	static void stop() throws Exception {
		GameScreenTest.endProcess();
	}

	/** The game's folder, where its package is installed. */
	static String gameDir() {
		return GameScreenTest.root + "/" + GameScreenTest.APP;
	}

	/**
	 * Unchecked cast to the type the caller assigns to; a wrong type fails with ClassCastException
	 * at the caller's assignment.
	 */
	@SuppressWarnings("unchecked")
	static <T> T ext(String name) {
		return (T) Runtime.getExtensionManager().getExtensonByName(name);
	}

	/** Makes a call on the engine's thread; the answer comes through {@link #result}. */
	static <T> FutureTask<T> call(Callable<T> call) {
		final FutureTask<T> task = new FutureTask<T>(call);
		// A new thread for every call, started at once; nothing joins it, and its outcome is read
		// only through the task.
		new Thread(task, "engine").start();
		return task;
	}

	/** Runs the main looper until the call has returned, and gives its result. */
	static <T> T result(FutureTask<T> task) throws Exception {
		idleUntil(task::isDone);
		// get rethrows any exception from the call wrapped in ExecutionException, which fails the
		// test.
		return task.get();
	}

	/** Runs the main looper, its clock going with the wall's, until the condition holds (at most 5 s). */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		final long end = System.currentTimeMillis() + 5000;
		while (true) {
			// idleFor runs the main-looper tasks due within the next 10 ms of the shadow clock and
			// advances that clock.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) {
				return;
			}
			// Checked after the condition, so a condition met on the last step still passes; fail
			// throws AssertionError, which ends the loop.
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// The wall-clock sleep gives the engine thread time to reach its next step and keeps
			// the looper clock roughly in step with real time.
			Thread.sleep(10);
		}
	}

	/** Waits for a new dialog to show and gives it. */
	static AlertDialog dialog() throws InterruptedException {
		// Taken before waiting, so an earlier dialog that is still the latest is not mistaken for
		// the new one.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}

/*
 * Test helper that plays the game's side of the purchase flow. A game call runs on its own thread
 * while the test thread keeps idling the main looper. Screens that were started for a result are
 * caught and built one at a time. A closed screen's result goes back either to the screen that
 * opened it or, through hand, to the manager, which ends the game's call. The call and thread
 * fields tie call to result: call must come first.
 */
package com.norratro.purchase;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.galsanix.vividruntime.stubserver.StubServer;

/**
 * Plays the game's side of the store: the game's activity with its PurchaseManager, a call of the
 * game made on a thread of its own (it waits for the purchase screen), the system starting the
 * screens that were asked for, and the screen's result handed back as the engine's extension does.
 */
final class GameHost {

	/**
	 * The request code the manager is told to use. hand passes the same code back, so the two must
	 * match.
	 */
	static final int REQUEST = 65542;

	final Activity activity;
	final PurchaseManager manager;
	private FutureTask<Integer> call;
	private Thread thread;

	GameHost() throws Exception {
		StubServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		manager = new PurchaseManager(activity, activity, activity.findViewById(android.R.id.content), null);
		manager.useDefaultRequestCode(REQUEST);
	}

	/** Makes the game's call on its own thread. */
	void call(Callable<Integer> work) {
		call = new FutureTask<Integer>(work);
		// The call blocks until a screen's result reaches the manager, so it cannot run on the
		// test thread, which has to keep driving the main looper.
		thread = new Thread(call, "game");
		thread.start();
	}

	/** Runs the main thread until the condition holds. */
	static void until(String what, Callable<Boolean> condition) throws Exception {
		// The wait is ten seconds at most. The looper is idled on every pass so posted work can
		// make the condition true, and once more after it holds so the work it posted also runs.
		final long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next screen that the activity asks for, for its result. */
	static ShadowActivity.IntentForResult next(final Activity from) throws Exception {
		final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		until("a screen started by " + from.getClass().getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivityForResult takes the intent off the queue, so each started
				// screen is returned only once.
				started[0] = shadowOf(from).getNextStartedActivityForResult();
				return started[0] != null;
			}
		});
		return started[0];
	}

	/** The screen that the activity asks for next, started for its result. */
	static <T extends Activity> T open(final Activity from, Class<T> type) throws Exception {
		final Intent intent = next(from).intent;
		assertTrue(intent.toString(), intent.getComponent().getClassName().equals(type.getName()));
		final ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		// The caller is set before setup, so the screen already has it while it is being created.
		shadowOf(controller.get()).setCallingActivity(from.getComponentName());
		return controller.setup().get();
	}

	/** The screen has closed: its result goes to the game as the engine's extension hands it on; what the call returns. */
	int result(Activity screen) throws Exception {
		// result is only for screens that have finished; calling it on an open screen fails the
		// test.
		assertTrue(screen.isFinishing());
		return hand(shadowOf(screen).getResultIntent());
	}

	/** A screen's result data goes to the game; what the call returns. */
	int hand(Intent data) throws Exception {
		until("game waiting", new Callable<Boolean>() {
			public Boolean call() {
				// The result is handed over only once the game's thread is parked waiting.
				return thread.getState() == Thread.State.WAITING;
			}
		});
		manager.onActivityResult(REQUEST, data);
		// The call gets five seconds to finish after the result; if it takes longer, a
		// TimeoutException is thrown.
		return call.get(5, TimeUnit.SECONDS);
	}

	/** A screen that has closed hands its result to the screen that opened it. */
	static void deliver(Activity from, Activity screen) {
		// The closed screen's own intent serves as the request, along with its result code and
		// data.
		shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** The text of a TextView. */
	static String text(Object view) {
		return ((TextView) view).getText().toString();
	}

	/** The intent of the screen that the activity asked for next. */
	static Intent started(Activity from) throws Exception {
		return next(from).intent;
	}
}

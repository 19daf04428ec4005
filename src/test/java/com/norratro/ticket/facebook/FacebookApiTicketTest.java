/*
 * Runs each Facebook call on a single-thread executor that stands for the engine's thread, because
 * the calls block until the main thread shows and answers dialogs. Meanwhile call pumps the main
 * looper and runs an optional step each round, which is how the friend picker gets answered.
 * Before each test the active session is cleared and the stub server log reset; afterwards the
 * executor is shut down.
 */
package com.norratro.ticket.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import com.facebook.Session;
import com.galsanix.vividruntime.stubserver.StubServer;

/**
 * Facebook calls as the engine makes them, on its own thread: login, then a post to the user's
 * feed on the graph server, or the friend picker and the app-request dialog; each call answers
 * its result code.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookApiTicketTest {

	/**
	 * A single thread, so calls run one at a time, never on the main thread.
	 */
	private final ExecutorService engine = Executors.newSingleThreadExecutor();
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		StubServer.clearRequests();
		Session.setActiveSession(null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		engine.shutdownNow();
	}

	/** Runs the call on the engine's thread while the main thread works, until it returns. */
	private int call(Callable<Integer> work, Runnable onMain) throws Exception {
		final Future<Integer> result = engine.submit(work);
		// After the ten-second limit the loop stops pumping, and result.get then blocks until the
		// call returns.
		final long end = System.currentTimeMillis() + 10000;
		while (!result.isDone() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (onMain != null) {
				onMain.run();
			}
			Thread.sleep(20);
		}
		// An exception thrown by the call comes back here wrapped in ExecutionException.
		return result.get();
	}

	@Test
	public void postsToTheUsersFeed() throws Exception {
		final FacebookApiTicket api = new FacebookApiTicket();
		final int result = call(new Callable<Integer>() {
			public Integer call() {
				// A feed post carrying a message must answer 0 and send one POST with that message
				// to the graph feed path.
				return api.facebookFeedMe(activity, "{\"version\":\"1\",\"message\":\"High score 100\"}", 0);
			}
		}, null);

		assertEquals(0, result);
		final List<StubServer.Request> posts = StubServer.requests("/graph/me/feed");
		assertEquals(1, posts.size());
		assertEquals("POST", posts.get(0).method);
		assertEquals("High score 100", posts.get(0).param("message"));
	}

	@Test
	public void refusesAPostWithoutMessageOrLink() throws Exception {
		final FacebookApiTicket api = new FacebookApiTicket();
		final int result = call(new Callable<Integer>() {
			public Integer call() {
				// Only a caption is given, with no message or link: the call must answer -5 and
				// send nothing.
				return api.facebookFeedMe(activity, "{\"version\":\"1\",\"caption\":\"x\"}", 0);
			}
		}, null);

		assertEquals(-5, result);
		assertTrue(StubServer.requests("/graph/me/feed").isEmpty());
	}

	@Test
	public void picksAFriendThenCancelledRequestDialogAnswersCancel() throws Exception {
		final FacebookApiTicket api = new FacebookApiTicket();
		final boolean[] picked = new boolean[1];
		final int result = call(new Callable<Integer>() {
			public Integer call() {
				return api.facebookApplicationRequest(activity, "Join me", "", -1);
			}
		}, new Runnable() {
			public void run() {
				final Dialog dialog = ShadowDialog.getLatestDialog();
				// The picker is recognised as a showing AlertDialog whose list holds three
				// entries; its second entry is clicked once, and the flag keeps it from being
				// clicked again.
				if (!picked[0] && dialog instanceof AlertDialog && dialog.isShowing()
						&& ((AlertDialog) dialog).getListView() != null
						&& ((AlertDialog) dialog).getListView().getAdapter().getCount() == 3) {
					picked[0] = true;
					shadowOf((AlertDialog) dialog).clickOnItem(1);
				} else if (picked[0] && dialog != null && !(dialog instanceof AlertDialog) && dialog.isShowing()) {
					dialog.cancel();
				}
			}
		});

		assertTrue(picked[0]);
		assertEquals(-9, result);
		// One friends request shows the picker's list was fetched from the graph server.
		assertEquals(1, StubServer.requests("/graph/me/friends").size());
	}
}

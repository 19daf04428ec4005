/*
 * Delivers push messages through the push stub and follows them through the app's receiver and
 * services. It checks the notification and the broadcast to the game, what a tap opens, which
 * messages are dropped, and how a message that arrives while the screen is off is shown again once
 * the screen comes on. The push helper builds each message, and pushBroadcasts picks out the app's
 * push broadcasts from everything the app has sent.
 */
package com.norratro.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;

import com.galsanix.vividruntime.launcher.StartApp;
import com.galsanix.vividruntime.stubserver.PushService;
import com.norratro.config.PushActions;
import com.norratro.utils.android.LauncherInfo;

/**
 * Push messages: Google's push service delivers a message, the app shows it as a notification
 * and tells the running game; tapping the notification opens the app at the message's page.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

	private Application app;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notifications = app.getSystemService(NotificationManager.class);
	}

	/** Google's push service delivers a message with these key-value pairs. */
	private void push(String... keyValues) throws Exception {
		// Keys and values alternate, so an odd count throws on the last key.
		final Bundle data = new Bundle();
		for (int i = 0; i < keyValues.length; i += 2) {
			data.putString(keyValues[i], keyValues[i + 1]);
		}
		PushService.send(app, app.getPackageName(), data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Intent> pushBroadcasts() {
		final List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// Only broadcasts with the app's push action count; any other broadcast is skipped.
			if (PushActions.getAction().equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	@Test
	public void messageIsShownAndTheGameIsTold() throws Exception {
		push("v", "2", "m", "Your turn", "b", "1", "id", "5", "u", "77");
		// The receiver hands the message to a service, which runs here and posts both the
		// notification and the broadcast.
		StartApp.runStartedServices(app);

		// The notification id comes from the message's "id", so "5" posts notification 5.
		final Notification note = shadowOf(notifications).getNotification(5);
		assertNotNull(note);
		assertEquals("Your turn", note.tickerText.toString());
		assertEquals(1, pushBroadcasts().size());
		assertEquals("Your turn", pushBroadcasts().get(0).getStringExtra("m"));
	}

	@Test
	public void tappingTheNotificationOpensTheMessagePage() throws Exception {
		push("v", "2", "m", "Gift", "b", "1", "id", "3", "u", "77", "g", "");
		StartApp.runStartedServices(app);

		shadowOf(notifications).getNotification(3).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();

		final Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(LauncherInfo.getLauncherActivity(app), opened.getComponent().getClassName());
		assertEquals("direct", opened.getStringExtra("playtype"));
		final C2DMExternalInterface external = C2DMManager.getInstance().getExternalInterface();
		assertTrue(external.isC2dmIntent(opened));
		// The query is read back from the opening intent; the message's "u" of 77 reappears as
		// userNotificationId=77.
		assertEquals("targetPageCode=NOTIFICATION&userNotificationId=77&bootType=1", external.buildTargetPageQuery(opened));
	}

	@Test
	public void messageOfAnotherVersionOrWithoutIdIsDropped() throws Exception {
		// A "v" other than "2" is dropped.
		push("v", "1", "m", "Old", "b", "0", "id", "6", "u", "1");
		// An id that is not a number is dropped as well, with neither a notification nor a
		// broadcast.
		push("v", "2", "m", "No id", "b", "0", "id", "x", "u", "1");
		StartApp.runStartedServices(app);

		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertTrue(pushBroadcasts().isEmpty());
	}

	@Test
	public void messageToTheScreenOffIsShownAgainWhenTheScreenComesOn() throws Exception {
		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
		push("v", "2", "m", "Wake", "b", "0", "id", "0", "g", "9");
		// Here the receiver's service is built and started by hand, so the screen service it
		// starts next can be caught and driven step by step.
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(C2DMReceiverService.class, service).create().startCommand(0, 1);
		// IntentService does its work on a looper thread named "IntentService[...]", so idling
		// those loopers runs the message's handling.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper.getThread().getName().startsWith("IntentService[")) {
				shadowOf(looper).idle();
			}
		}
		assertNotNull(shadowOf(notifications).getNotification(0));
		// The notification is cancelled so the check after screen-on proves that it was posted
		// again.
		notifications.cancel(0);

		final Intent waiting = shadowOf(app).getNextStartedService();
		assertEquals(C2DMScreenService.class.getName(), waiting.getComponent().getClassName());
		// The screen comes on six seconds after the push.
		waiting.putExtra("receive_time", waiting.getLongExtra("receive_time", 0) - 6000);
		final ServiceController<C2DMScreenService> screen = Robolectric.buildService(C2DMScreenService.class, waiting)
				.create().startCommand(0, 1);
		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		// This waits up to five seconds for the screen service to stop itself after showing the
		// message again.
		final long end = System.currentTimeMillis() + 5000;
		while (!shadowOf(screen.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}

		assertTrue(shadowOf(screen.get()).isStoppedBySelf());
		assertNotNull(shadowOf(notifications).getNotification(0));
		// The game is told once in all, across both showings.
		assertEquals(1, pushBroadcasts().size());
	}
}

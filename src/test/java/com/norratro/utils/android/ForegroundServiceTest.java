/*
 * Starts ForegroundService with intents shaped as the game sends them, and reads the results from
 * Robolectric's service shadow: the foreground notification, its id and the intent behind a tap on
 * it. One test walks a single service through FOREGROUND, BACKGROUND and a restart with no intent.
 * The other checks that a message extra swaps in the large custom layout.
 */
package com.norratro.utils.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galsanix.vividruntime.launcher.R;

/**
 * The game keeps the app in the foreground while it plays: FOREGROUND posts the ongoing
 * notification that leads back to the game's screen, BACKGROUND takes it away.
 */
@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Creates the service and delivers the intent once, with flags 0 and start id 1, as a first
	 * start from the system would.
	 */
	private ServiceController<ForegroundService> start(Intent intent) {
		return Robolectric.buildService(ForegroundService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void foregroundShowsTheGameAndBackgroundRemovesIt() {
		final Intent foreground = new Intent("com.norratro.FOREGROUND").putExtra("appid", "com.example.game")
				.putExtra("title", "Example Quest").putExtra("class_name", "com.galsanix.vividruntime.launcher.Launcher");
		final ServiceController<ForegroundService> service = start(foreground);
		final Notification shown = shadowOf(service.get()).getLastForegroundNotification();
		// The notification id is the resource id of R.string.notificationTitle, so any code that
		// replaces or removes the notification must use the same number.
		assertEquals(R.string.notificationTitle, shadowOf(service.get()).getLastForegroundNotificationId());
		assertEquals("Example Quest", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notification must reopen the class named by class_name and hand it back the
		// same appid.
		final Intent back = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals("com.galsanix.vividruntime.launcher.Launcher", back.getComponent().getClassName());
		assertEquals("com.example.game", back.getStringExtra("appid"));

		// The same service instance receives the second command with start id 2, so it leaves the
		// foreground state it entered above.
		service.withIntent(new Intent("com.norratro.BACKGROUND")).startCommand(0, 2);
		assertTrue(shadowOf(service.get()).isForegroundStopped());
		assertTrue(shadowOf(service.get()).getNotificationShouldRemoved());

		// Restarted after the system killed it, the sticky service gets no intent.
		assertEquals(Service.START_STICKY, service.get().onStartCommand(null, Service.START_FLAG_RETRY, 3));
	}

	@Test
	public void aMessageShowsTheLargeNotification() {
		final Intent foreground = new Intent("com.norratro.FOREGROUND").putExtra("appid", "com.example.game")
				.putExtra("message", "Your crops are ready");
		final Notification shown = shadowOf(start(foreground).get()).getLastForegroundNotification();
		// With a message extra the notification carries a custom view instead of only the standard
		// text.
		assertNotNull(shown.contentView);
		assertEquals(R.layout.ggee_notification_largeicon, shown.contentView.getLayoutId());
		// Inflating the remote views against the application lets the test read the texts the
		// notification would display.
		final View view = shown.contentView.apply(app, null);
		assertEquals("Your crops are ready",
				((TextView) view.findViewById(R.id.ggee_id_large_notification_message)).getText().toString());
		// No title extra was given here, and the large layout's title is expected to be the app
		// name.
		assertEquals(app.getString(R.string.app_name),
				((TextView) view.findViewById(R.id.ggee_id_large_notification_title)).getText().toString());
	}
}

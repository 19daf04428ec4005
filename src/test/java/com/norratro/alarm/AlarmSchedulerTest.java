/*
 * Tests the local alarms of AlarmScheduler against Robolectric's AlarmManager shadow. Each test
 * sets alarms, fires them through the fire helper and checks what follows: a notification whose
 * intent opens the launcher, AlarmActivity, a banner notification for the matching app id only,
 * cancelled alarms after removal, and after a boot broadcast only the alarms that have not fired.
 */
package com.norratro.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galsanix.vividruntime.launcher.StartApp;
import com.galsanix.vividruntime.launcher.ViewIds;
import com.galsanix.vividruntime.stubserver.StubServer;
import com.norratro.config.ServiceFacade;
import com.norratro.utils.android.LauncherInfo;

/**
 * Local alarms: a game sets an alarm; when it fires the app shows a notification or a dialog
 * that opens the game; alarms still pending are set again after a boot.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {

	private Application app;
	private ShadowAlarmManager alarms;
	private NotificationManager notifications;
	private long inAnHour;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf(app.getSystemService(AlarmManager.class));
		notifications = app.getSystemService(NotificationManager.class);
		// Every alarm is set an hour ahead, so none comes due before the test fires it.
		inAnHour = System.currentTimeMillis() + 3600000L;
	}

	/** The system fires the alarm at its time. */
	private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
		// Fires the alarm, runs the main looper so the broadcast is handled, then runs the
		// services that were started from it.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		StartApp.runStartedServices(app);
	}

	@Test
	public void notificationAlarmOpensTheGame() throws Exception {
		// Alarm id 1 with these arguments posts notification 30001, whose content intent opens the
		// launcher activity for app id "gamecenter" with playtype "direct".
		AlarmScheduler.setAlarm(app, inAnHour, 1, 0, 1, "Stamina is full");
		final ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(inAnHour, alarm.triggerAtTime);

		fire(alarm);
		final Notification note = shadowOf(notifications).getNotification(30001);
		assertEquals("Stamina is full", note.tickerText.toString());
		note.contentIntent.send();

		final Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(LauncherInfo.getLauncherActivity(app), opened.getComponent().getClassName());
		assertEquals("gamecenter", opened.getStringExtra("appid"));
		assertEquals("direct", opened.getStringExtra("playtype"));
	}

	@Test
	public void dialogAlarmShowsAlarmActivityWhichOpensTheGame() throws Exception {
		// With these arguments the alarm starts AlarmActivity instead of posting a notification.
		AlarmScheduler.setAlarm(app, inAnHour, 2, 1, 0, "The event starts");
		fire(alarms.peekNextScheduledAlarm());

		final Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmActivity.class.getName(), shown.getComponent().getClassName());
		final AlarmActivity dialog = Robolectric.buildActivity(AlarmActivity.class, shown).setup().get();
		assertEquals("Reminder", ((TextView) dialog.findViewById(ViewIds.dialogTitle)).getText().toString());
		assertEquals("The event starts", ((TextView) dialog.findViewById(ViewIds.dialogMessage)).getText().toString());
		// The extra button is hidden for this alarm, and OK opens the launcher without a playtype
		// and finishes the dialog.
		assertEquals(View.GONE, dialog.findViewById(ViewIds.dialogExtraButton).getVisibility());

		dialog.findViewById(ViewIds.dialogOkButton).performClick();
		final Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(LauncherInfo.getLauncherActivity(app), opened.getComponent().getClassName());
		assertEquals("gamecenter", opened.getStringExtra("appid"));
		assertFalse(opened.hasExtra("playtype"));
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void bannerAlarmIsShownByTheAppThatSetItOnly() throws Exception {
		StubServer.start();
		// The first banner is set under the app id "gamecenter" that is restored below, and the
		// second under "7".
		AlarmScheduler.setAlarmBanner(app, inAnHour, 2, "5", "New stage", "Stage 9", StubServer.baseUrl(false) + "banner.png");
		ServiceFacade.getInstance().setAppId("7");
		AlarmScheduler.setAlarmBanner(app, inAnHour, 3, "5", "Not ours", "Stage 10", StubServer.baseUrl(false) + "banner.png");
		ServiceFacade.getInstance().setAppId("gamecenter");

		// The scheduled list is copied because firing an alarm can change it.
		for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<ShadowAlarmManager.ScheduledAlarm>(alarms.getScheduledAlarms())) {
			fire(alarm);
		}
		// Banner id 2 posts notification 50002, while id 3, set under another app id, posts none.
		assertNotNull(shadowOf(notifications).getNotification(50002));
		assertNull(shadowOf(notifications).getNotification(50003));
	}

	@Test
	public void removedAlarmsAreNoLongerSet() {
		AlarmScheduler.setAlarm(app, inAnHour, 4, 0, 1, "Removed");
		AlarmScheduler.setAlarmBanner(app, inAnHour, 2, "5", "Removed banner", "Title", "");
		// Each set call schedules one system alarm, and each remove call cancels its own.
		assertEquals(2, alarms.getScheduledAlarms().size());

		AlarmScheduler.removeAlarm(app, 4);
		AlarmScheduler.removeAlarmBanner(app, "5", 2);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void bootSetsAgainTheAlarmsThatHaveNotFired() throws Exception {
		AlarmScheduler.setAlarm(app, inAnHour, 1, 0, 1, "Pending, at 10:00");
		AlarmScheduler.setAlarm(app, inAnHour + 1000, 2, 0, 1, "Fired");
		// Fires the alarm with id 2, which posts 30002, while alarm id 1 stays pending.
		fire(alarms.getScheduledAlarms().get(1));
		assertNotNull(shadowOf(notifications).getNotification(30002));

		// The device restarts: the system has no alarms until the app sets them again.
		for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<ShadowAlarmManager.ScheduledAlarm>(alarms.getScheduledAlarms())) {
			// Cancelling every operation through AlarmManager stands for a reboot: the system's
			// alarms are gone, but what the scheduler kept is not.
			app.getSystemService(AlarmManager.class).cancel(alarm.operation);
		}
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		// The boot broadcast sets only the unfired alarm again, at its original time.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(inAnHour, alarms.getScheduledAlarms().get(0).triggerAtTime);
		fire(alarms.getScheduledAlarms().get(0));
		assertEquals("Pending, at 10:00", shadowOf(notifications).getNotification(30001).tickerText.toString());
	}
}

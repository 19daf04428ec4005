/*
 * Opens the start dialog with an app id and a root directory, then clicks one of its two buttons,
 * found by resource name. The positive button must start the launcher with both extras and finish.
 * The negative one must post a notification whose content intent holds a launch URI for the app,
 * and also finish.
 */
package com.norratro.ticket.rpkdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.NotificationManager;
import android.content.Intent;

import com.galsanix.vividruntime.launcher.Launcher;
import com.norratro.config.ResourceLookup;

/**
 * The question the ticket app asks when the game is ready while it is in the background: play
 * now opens the game screen with the game's start, later leaves a notification that opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartDialogActivityTest {

	private StartDialogActivity open() {
		// Both extras are checked again in what the dialog starts, so any values would do.
		final Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("appid", "gamecenter").putExtra("rootdirectory", "/x");
		return Robolectric.buildActivity(StartDialogActivity.class, intent).setup().get();
	}

	private static int id(String name) {
		// Ids are looked up by name, so the tests follow the names used in the dialog's layout.
		return ResourceLookup.getInstance().getResourceId("id", name);
	}

	@Test
	public void playNowOpensTheGameScreen() {
		final StartDialogActivity dialog = open();
		dialog.findViewById(id("ggee_dialog_btn_positive")).performClick();

		final Intent game = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Launcher.class.getName(), game.getComponent().getClassName());
		assertEquals("gamecenter", game.getStringExtra("appid"));
		assertEquals("/x", game.getStringExtra("rootdirectory"));
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void laterLeavesANotificationThatOpensTheGame() throws Exception {
		final StartDialogActivity dialog = open();
		dialog.findViewById(id("ggee_dialog_btn_negative")).performClick();

		final NotificationManager notifications = dialog.getSystemService(NotificationManager.class);
		// The notification is read back by id 30000, and its PendingIntent is unwrapped to the
		// intent it was made from.
		final Intent target = shadowOf(shadowOf(notifications).getNotification(30000).contentIntent).getSavedIntent();
		assertEquals("vividruntime://launch/gamecenter/", target.getDataString());
		assertEquals("direct", target.getStringExtra("playtype"));
		assertTrue(dialog.isFinishing());
	}
}

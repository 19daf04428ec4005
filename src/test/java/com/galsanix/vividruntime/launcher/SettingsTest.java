/*
 * Works Launcher's options items and the dialogs they open, then checks that the chosen settings
 * last. Volume, mute and vibration are checked by reloading UserConfig from the game's files. The
 * resource-check overlay's info toggle is checked through its view and its stored preference. Each
 * test starts in a fresh process with a game installed through GameScreenTest, and
 * GameScreenTest.run lets posted work finish after each dialog closes.
 */
package com.galsanix.vividruntime.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galsanix.vividruntime.app.UserConfig;
import com.norratro.utils.android.PrefsUtil;

/**
 * The game screen's settings: volume, mute and vibration kept in the game's game_config.xml,
 * and the resource-check overlay with its own settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() throws Exception {
		GameScreenTest.newProcess();
		GameScreenTest.installGame("");
	}

	@After
	public void tearDown() throws Exception {
		GameScreenTest.endProcess();
	}

	@Test
	public void volumeMuteAndVibrationAreKeptInTheGamesConfig() {
		// Item 101 opens the volume dialog and item 100 the vibration dialog; each is found as the
		// latest AlertDialog.
		Launcher launcher = GameScreenTest.start(GameScreenTest.launchIntent());

		launcher.onOptionsItemSelected(new RoboMenuItem(101));
		AlertDialog volume = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) volume.findViewById(ViewIds.volumeSeekBar)).setProgress(40);
		// The shown number follows the bar at once, before the dialog is confirmed.
		assertEquals("40", ((TextView) volume.findViewById(ViewIds.volumeText)).getText().toString());
		((CheckBox) volume.findViewById(ViewIds.muteCheckBox)).setChecked(true);
		volume.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs posted work, so the OK button's effect is complete before the next dialog opens.
		GameScreenTest.run(10);

		launcher.onOptionsItemSelected(new RoboMenuItem(100));
		AlertDialog vibration = ShadowAlertDialog.getLatestAlertDialog();
		ToggleButton toggle = (ToggleButton) vibration.findViewById(ViewIds.vibrationToggle);
		// Vibration starts on for a new game, so switching it off is a real change to save.
		assertTrue(toggle.isChecked());
		toggle.setChecked(false);
		vibration.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GameScreenTest.run(10);

		// Setting 100 in memory first means the 40 read after load can only come from the saved
		// config.
		UserConfig.getInstance().setVolume(100);
		UserConfig.getInstance().load(GameScreenTest.root, GameScreenTest.APP);
		assertEquals(40, UserConfig.getInstance().getVolume());
		assertTrue(UserConfig.getInstance().getVolumeMute());
		assertFalse(UserConfig.getInstance().getVibration());
	}

	@Test
	public void resourceCheckOverlayShowsTheEnginesStatsAndKeepsItsSettings() {
		Launcher launcher = GameScreenTest.start(GameScreenTest.launchIntent().putExtra("playtype", "manager")
				.putExtra("orientation", "portrait").putExtra("reschk", true));
		// These extras start the game with the overlay, which is then fetched as view 12 of
		// GameViewManager.
		ResourceCheckLayout overlay = (ResourceCheckLayout) GameViewManager.getInstance().getView(12);
		assertNotNull(overlay);

		overlay.updateStats("60 fps", new float[] { 16.6f, 8.3f, 4.1f });
		// The text is read only after run(10), so an update made on posted work is seen as well as
		// one made at once.
		GameScreenTest.run(10);
		TextView info = (TextView) overlay.findViewById(ViewIds.resourceInfoText);
		assertEquals("60 fps", info.getText().toString());

		RoboMenu menu = new RoboMenu(launcher);
		// Unlike 100 and 101, item 113 is looked up in a menu that Launcher has filled, not made
		// as a bare RoboMenuItem.
		launcher.onCreateOptionsMenu(menu);
		launcher.onOptionsItemSelected(menu.findItem(113));
		AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
		((ToggleButton) settings.findViewById(ViewIds.toggleInfo)).setChecked(false);
		settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GameScreenTest.run(10);

		// Switching off the info toggle hides the stats text and stores the string false under
		// resource_check_information; the default is not false, so a missing key fails.
		assertEquals(View.GONE, info.getVisibility());
		assertEquals("false", PrefsUtil.getString(launcher, "resource_check_information", "f3asekrjqowe4rjv"));
	}
}

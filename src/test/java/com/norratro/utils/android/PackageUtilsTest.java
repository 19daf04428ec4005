/*
 * Reads the test app's own manifest through PackageUtils, and toggles DisplayFitter's setting on
 * the application's resources while watching the screen density.
 */
package com.norratro.utils.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.res.Resources;

/**
 * What the app reads from its own manifest (loader flavour, push permission and receiver), and
 * the display-fit setting of the game menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageUtilsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void theManifestTellsTheLoaderAndThePushSetup() {
		// Zero is the answer expected both for a package that is not this app and for this app's
		// own loader type.
		assertEquals(0, PackageUtils.getLoaderMode(app, "com.example.other"));
		assertEquals(0, PackageUtils.getLoaderType(app));
		assertTrue(PackageUtils.checkPermission(app, "com.google.android.c2dm.permission.RECEIV"));
		assertFalse(PackageUtils.checkPermission(app, "com.example.permission.C2D_MESSAGE"));
		assertTrue(PackageUtils.checkReceiver(app, "com.norratro.c2dm.C2DMBroadcastReceiver"));
		assertFalse(PackageUtils.checkReceiver(app, "com.norratro.c2dm.Missing"));
		// Only paths under /assets/ map to an asset name, with that prefix removed; any other path
		// gives null.
		assertEquals("img/a.png", PackageUtils.getAssetPath("/assets/img/a.png"));
		assertNull(PackageUtils.getAssetPath("/sdcard/img/a.png"));
	}

	@Test
	public void theFitSettingIsKeptAndTheRealDensityRestored() {
		final Resources resources = app.getResources();
		final float density = resources.getDisplayMetrics().density;
		// A fresh app starts with the fit enabled.
		assertTrue(DisplayFitter.isFitEnabled(app));
		// The density is doubled directly on the metrics. After the fit is turned off it equals
		// the original again, so the restored value does not come from these altered metrics.
		resources.getDisplayMetrics().density = density * 2;
		DisplayFitter.fitDisplay(app, false);
		assertFalse(DisplayFitter.isFitEnabled(app));
		assertEquals(density, resources.getDisplayMetrics().density, 0.001f);
		DisplayFitter.fitDisplay(app, true);
		// Turned back on so the setting ends where a fresh app starts.
		assertTrue(DisplayFitter.isFitEnabled(app));
	}
}

/*
 * Builds a DownloadService and registers its binder before the engine starts, so the bindService
 * made for that component is answered with this service. The download test runs its calls through
 * Engine.call and Engine.result, so any work they leave to the main looper gets run. The other
 * tests call MyDeviceUtil directly on the test thread and check shared values, the stored login
 * id, vibration and hex-encoded AES output.
 */
package com.galsanix.vividruntime.launcher.extension;

import static com.galsanix.vividruntime.launcher.extension.Engine.call;
import static com.galsanix.vividruntime.launcher.extension.Engine.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Vibrator;

import com.galsanix.vividruntime.launcher.DownloadService;
import com.norratro.utils.AesCipher;
import com.norratro.utils.service.SessionStore;

/**
 * The engine's market calls: the download queue of the download service, the session ids that
 * the ticket loader shares, shared values, vibration and value encryption.
 */
@RunWith(RobolectricTestRunner.class)
public class MyDeviceUtilTest {

	private MyDeviceUtil util;

	@Before
	public void setUp() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// As on a device, unbinding does not report a disconnection (MyDeviceUtil unbinds on one).
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		final DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
				service.onBind(new Intent(app, DownloadService.class)));
		Engine.start();
		util = Engine.ext("MyDeviceUtil");
	}

	@After
	public void tearDown() throws Exception {
		Engine.stop();
	}

	@Test
	public void downloadIsQueuedInTheServiceUntilCancelled() throws Exception {
		// External storage is reported mounted and given registered sizes before the download is
		// queued.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		// The queue is paused before anything is added, and the pause status then reads 1.
		assertEquals(0, (int) result(call(util::applicationDownloadPause)));
		assertEquals(1, util.applicationDownloadGetPauseStatus());
		assertEquals(0, (int) result(call(() -> util.applicationDownload("http://localhost/games/new.rpk",
				"com.example.new", "3", "New&#44; Game", "Studio", 400, ""))));
		assertEquals(1, util.getDownloadApplicationCount());
		// Index 0 with type 0 gives the package id, and an index past the single entry gives an
		// empty string instead of failing.
		assertEquals("com.example.new", util.getDownloadApplicationTypeInfoFromIndex(0, 0));
		assertEquals("", util.getDownloadApplicationTypeInfoFromIndex(1, 0));
		assertEquals(0, (int) result(call(() -> util.applicationDownloadCancel("com.example.new"))));
		// After the cancel, the test expects info 3 for that id.
		assertEquals(3, util.getDownloadApplicationInfoFromId("com.example.new"));
	}

	@Test
	public void autoLoginIdIsSharedWithTheTicketLoader() throws Exception {
		assertEquals(0, util.setAutoLoginID("first"));
		assertEquals("first", util.getAutoLoginID());
		assertEquals(0, util.setAutoLoginID("second"));
		assertEquals("second", util.getAutoLoginID());
		// A SessionStore read outside MyDeviceUtil still returns the first id after the second
		// set, which is what the test expects.
		assertEquals("first", new SessionStore(null).read("lsik", SessionStore.getSecret(), false));
	}

	@Test
	public void sharedValuesVibrationAndEncryption() throws Exception {
		util.setShareData("stage", "12");
		assertEquals("12", util.getShareData("stage"));
		// An unknown key gives an empty string, not null.
		assertEquals("", util.getShareData("none"));

		final Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		util.setVibrateStatus(0);
		util.playVibrateTimer(200);
		// With status 0 the timer call does not vibrate; with status 1 the same call does.
		assertFalse(shadowOf(vibrator).isVibrating());
		util.setVibrateStatus(1);
		util.playVibrateTimer(200);
		assertTrue(shadowOf(vibrator).isVibrating());

		// The key string has 16 characters, whose bytes form an AES-128 key; the result is hex
		// text.
		final String hex = util.encryptValue("0123456789abcdef", "score=900");
		final byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			// Each pair of hex digits is one byte; for example "9f" parses to 159, which is stored
			// as -97 in a signed byte.
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		assertEquals("score=900", new String(AesCipher.decrypt(data, "0123456789abcdef".getBytes())));
	}
}

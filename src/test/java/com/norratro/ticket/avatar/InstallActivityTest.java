/*
 * Follows the avatar start from the menu to the platform. The game menu starts the install
 * activity for a result, and GameInfo is filled from that intent. A config file placed in the
 * platform's directory then makes the platform look installed at build 3. The install activity
 * queries the stub server and returns an avatar start intent as its result, and passing that
 * result back to the loader must start the avatar activity. The stored avatar info file is deleted
 * first so each run asks the server again.
 */
package com.norratro.ticket.avatar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.galsanix.vividruntime.launcher.GameInfo;
import com.galsanix.vividruntime.stubserver.StubServer;
import com.galsanix.vividruntime.ticketloader.TicketLoader;
import com.norratro.config.AvatarInfoPath;
import com.norratro.ticket.TicketGameMenu;

/**
 * The avatar platform as the ticket app's game menu starts it: the install screen refreshes the
 * platform's info from the server and, with the platform installed at that build, hands its
 * start back to the ticket app, which opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallActivityTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		StubServer.clearRequests();
		new File(AvatarInfoPath.getInfoPath()).delete();
	}

	/**
	 * Waits in real time while running main-looper tasks every 20 ms, so work from other threads
	 * that posts back to the main thread gets done.
	 */
	private static void waitFor(long millis) throws Exception {
		final long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void installedPlatformIsHandedBackAndOpened() throws Exception {
		final TicketLoader loader = Robolectric.buildActivity(TicketLoader.class).setup().get();
		final TicketGameMenu menu = new TicketGameMenu();
		menu.initGame(loader, "gamecenter", TicketLoader.cookieUrl, null, null, false, 0, 0);
		// onAvatarStart must start InstallActivity for a result, which is what lets the loader
		// receive its answer later.
		menu.onAvatarStart();
		final Intent install = shadowOf(loader).getNextStartedActivityForResult().intent;
		assertEquals(InstallActivity.class.getName(), install.getComponent().getClassName());

		// makeAvatarData fills GameInfo from the install intent, giving the root directory and app
		// id that form the platform's path below.
		GameInfo.getInstance().makeAvatarData(loader, install);
		final File platform = new File(GameInfo.getInstance().getRootDir() + GameInfo.getInstance().getAppId());
		platform.mkdirs();
		final FileOutputStream config = new FileOutputStream(new File(platform, "config.xml"));
		// The config's build attribute is 3; the install screen is expected to accept this as
		// installed and skip an install.
		config.write("<config><application build=\"3\" version=\"1.0.3\" /></config>".getBytes("UTF-8"));
		config.close();

		final InstallActivity activity = Robolectric.buildActivity(InstallActivity.class, new Intent(install)).setup().get();
		// Allows 1.5 seconds for the server query and the result.
		waitFor(1500);

		assertEquals("avatarplatform", StubServer.requests("/api/application.getInfo").get(0).param("applicationId"));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		final Intent start = shadowOf(activity).getResultIntent();
		assertEquals(AvatarActivity.class.getName(), start.getComponent().getClassName());

		// The result is delivered against the same request intent, and the loader must start the
		// avatar activity in reply.
		shadowOf(loader).receiveResult(install, Activity.RESULT_OK, start);
		assertEquals(AvatarActivity.class.getName(), shadowOf(loader).getNextStartedActivity().getComponent().getClassName());
	}
}

/*
 * Drives TicketLoader from its start activity against the stub server's ticket endpoints and the
 * bridge its WebView exposes as vividruntime. setUp clears the request log, sets the baseline
 * version info, publishes gamecenter at build 3 and resets the resolver's root, so each test
 * builds a fresh activity with start. Helpers call bridge methods by name as the menu page would
 * and read what the PostingWebView shadow recorded. They also lay down an installed game's files
 * and read the dialog currently shown. Work on the app's threads is awaited by idling the main
 * looper in timed steps, not on a signal.
 */
package com.galsanix.vividruntime.ticketloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;

import com.galsanix.vividruntime.launcher.AppStore;
import com.galsanix.vividruntime.launcher.Launcher;
import com.galsanix.vividruntime.launcher.ViewIds;
import com.galsanix.vividruntime.stubserver.StubServer;
import com.galsanix.vividruntime.stubserver.TicketEndpoints;
import com.norratro.config.ServiceFacade;
import com.norratro.facebook.FacebookManager;
import com.norratro.sns.PostingWebView;
import com.norratro.ticket.facebook.FacebookApiTicket;
import com.norratro.ticket.rpkdata.GameDataRPKUpdateCheckService;
import com.norratro.ticket.rpkdata.StartDialogActivity;
import com.norratro.ticket.support.LocaleUrlResolver;
import com.norratro.utils.android.PrefsUtil;

/**
 * The ticket app from its start activity: the version check, the login page, the web menu and
 * its vividruntime bridge, and what the bridge drives in the game's data (download behind the
 * licence check, update check, delete) and the game's start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class TicketLoaderTest {

	/**
	 * Kept so that tests can pause the activity and check what pausing changes.
	 */
	private ActivityController<TicketLoader> control;
	private TicketLoader loader;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		StubServer.clearRequests();
		// The baseline start: the maintenance test sets the second value to 1, and the
		// outdated-app test sets the first to 2.
		TicketEndpoints.setVersionInfo("1", 0);
		// Build 3 matches what installGame writes, so the update check finds nothing new until a
		// test publishes build 4.
		TicketEndpoints.publish("gamecenter", 3);
		// Resets the resolver's root so that each test resolves it again from the new activity.
		LocaleUrlResolver.setRootDir(null);
	}

	private void start() throws Exception {
		control = Robolectric.buildActivity(TicketLoader.class).setup();
		loader = control.get();
		// Two seconds lets the version check and the login post finish before the test looks.
		waitFor(2000);
	}

	/** Lets the main thread and the app's threads work for about the given time. */
	private static void waitFor(long millis) throws Exception {
		// Uses wall-clock time because the app's threads run outside the looper; idling between
		// sleeps runs whatever they post back.
		final long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Reads a private field of the WebView's PostingWebView shadow, the URL or form data last
	 * posted; it is null when nothing was posted.
	 */
	private String posted(String field) throws Exception {
		final Field f = PostingWebView.class.getDeclaredField(field);
		f.setAccessible(true);
		return (String) f.get(Shadow.extract(loader.webView));
	}

	/** Calls the page's bridge as the menu page's script would. */
	private Object page(String name, Object... args) throws Exception {
		final Object bridge = shadowOf(loader.webView).getJavascriptInterface("vividruntime");
		for (Method m : bridge.getClass().getMethods()) {
			// Matches on name and argument count only, so among overloads with the same count,
			// whichever getMethods lists first is invoked.
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(bridge, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Puts the game's data in place, as a finished install leaves it. */
	private void installGame() throws Exception {
		// The files go where the app resolves its own root, so the launch and delete paths find
		// them.
		final String root = LocaleUrlResolver.resolveRootDir(loader);
		final File dir = new File(root + "/gamecenter");
		dir.mkdirs();
		final FileOutputStream config = new FileOutputStream(new File(dir, "config.xml"));
		// Build 3 in the config and in registerApp matches the build that setUp publishes.
		config.write(("<config><application build=\"3\" version=\"1.0.3\" /><executable>main.js</executable>"
				+ "</config>").getBytes("UTF-8"));
		config.close();
		new FileOutputStream(new File(dir, "main.js")).close();
		AppStore.registerApp(loader, root, "gamecenter", "Game", "Vendor", "3");
	}

	private static String latestDialogMessage() {
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog was shown or the latest one is dismissed, so a stale dialog
		// cannot satisfy an assertion.
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void startsWithTheLoginPageThenShowsTheMenuPages() throws Exception {
		start();

		assertEquals(1, StubServer.requests("/jacket/1.0.0/rest/versionInfo/2/gamecenter").size());
		// The login page is posted rather than loaded, and its form data carries the application
		// id.
		assertEquals(ServiceFacade.getInstance().getLoginUrl(), posted("postedUrl"));
		assertTrue(posted("postedData"), posted("postedData").contains("&applicationId=gamecenter&imsi="));
		assertTrue(FacebookManager.getInstance().getCallback() instanceof FacebookApiTicket);

		page("ticket_showGameMenu");
		shadowOf(Looper.getMainLooper()).idle();
		// The menu loads from the app's English assets.
		assertEquals("file:///android_asset/ggee/webview/en/view/menu.html", shadowOf(loader.webView).getLastLoadedUrl());
		// 0 means no download error has been recorded yet.
		assertEquals(0, page("ticket_getDownloadApplicationGetLastErrorCode"));

		// A page that fails to load gives way to the error page, once.
		shadowOf(loader.webView).getWebViewClient().onReceivedError(loader.webView, -2, "offline", "https://localhost/");
		assertEquals("file:///android_asset/ggee/webview/en/view/error.html", shadowOf(loader.webView).getLastLoadedUrl());

		page("ticket_finish");
		assertTrue(loader.isFinishing());
	}

	@Test
	public void maintenanceOrAnOutdatedAppStopsTheStart() throws Exception {
		// A second value of 1 means maintenance: a dialog takes the place of the login post, and
		// its positive button finishes the activity.
		TicketEndpoints.setVersionInfo("1", 1);
		start();
		assertEquals("The service is under maintenance.", latestDialogMessage());
		assertNull(posted("postedUrl"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(loader.isFinishing());

		// A required version of 2 makes this build outdated; the positive button opens the store
		// search for the launcher's package and finishes.
		TicketEndpoints.setVersionInfo("2", 0);
		start();
		assertEquals("A newer version is needed. Update it from gamecenter.", latestDialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://search?q=pname:com.galsanix.vividruntime.launcher",
				shadowOf(loader).getNextStartedActivity().getDataString());
		assertTrue(loader.isFinishing());
	}

	@Test
	public void downloadIsRefusedByTheLicenceServiceWithTheStoreError() throws Exception {
		// As an install would: the app holds the permissions its manifest asks for.
		final Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
		start();

		// The licence lookup asks application.getInfo about gamecenter; the stub refuses it, and a
		// store error dialog follows instead of a download.
		page("ticket_downloadRpk");
		waitFor(1500);

		assertEquals("gamecenter", StubServer.requests("/api/application.getInfo").get(0).param("applicationId"));
		assertEquals("This app could not be verified. Get it from the store.", latestDialogMessage());
	}

	@Test
	public void versionCheckAndDeleteOfTheInstalledGame() throws Exception {
		start();
		installGame();

		// The check sends the installed build 3; with build 3 published, the game is reported as
		// up to date.
		page("ticket_versionCheck");
		waitFor(1500);
		assertEquals("3", StubServer.requests("/api/application.updateCheck").get(0).param("versionCode"));
		assertEquals("The game is up to date.", latestDialogMessage());

		// Delete asks first, and only the positive button removes the gamecenter directory and
		// then confirms.
		page("ticket_deleteGame");
		waitFor(200);
		assertEquals("Delete the game data?", latestDialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(1000);
		assertFalse(new File(LocaleUrlResolver.resolveRootDir(loader) + "/gamecenter").exists());
		assertEquals("The game data was deleted.", latestDialogMessage());
	}

	@Test
	public void launchesTheGameOrAsksWhenInTheBackground() throws Exception {
		start();
		installGame();

		// In the foreground the game starts at once in Launcher, with the app id and the resolved
		// root directory as extras.
		page("ticket_launchGame");
		Intent game = shadowOf(loader).getNextStartedActivityForResult().intent;
		assertEquals(Launcher.class.getName(), game.getComponent().getClassName());
		assertEquals("gamecenter", game.getStringExtra("appid"));
		assertEquals(LocaleUrlResolver.resolveRootDir(loader), game.getStringExtra("rootdirectory"));

		// Once the activity is paused, the same call opens StartDialogActivity instead of the
		// game.
		control.pause();
		page("ticket_launchGame");
		assertEquals(StartDialogActivity.class.getName(),
				shadowOf(loader).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void trialStartsTheGameWithTheTimeLimitOfThePage() throws Exception {
		start();
		installGame();

		// The first argument, 60, reaches the game's intent as limit_time.
		page("ticket_playTrialApp", 60, 1);
		Intent game = shadowOf(loader).getNextStartedActivityForResult().intent;
		assertEquals(Launcher.class.getName(), game.getComponent().getClassName());
		assertEquals(60, game.getIntExtra("limit_time", 0));
	}

	@Test
	public void jacketServiceShowsTheGameMenuWhoseCheckFindsAnUpdate() throws Exception {
		start();
		installGame();
		// Build 4 is now published over the installed build 3, so the check below finds an update.
		TicketEndpoints.publish("gamecenter", 4);

		// With the game installed, the download call opens the game menu and starts services,
		// among them the update check.
		page("ticket_downloadRpk");
		waitFor(500);
		assertTrue(loader.gameMenu != null);
		Intent check;
		// Pops recorded services until the update check comes up; Robolectric does not run
		// services, so this one is built and started below.
		while ((check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
				&& !check.getComponent().getClassName().equals(GameDataRPKUpdateCheckService.class.getName())) {
		}
		assertEquals("gamecenter", check.getStringExtra("appid"));
		Robolectric.buildService(GameDataRPKUpdateCheckService.class, check).create().startCommand(0, 1);
		waitFor(1500);

		// The service stores the update flag as the string "true", and the menu shows the update
		// button.
		assertEquals("true", PrefsUtil.getString(loader, "update_flg", "uowi3ujlsadf43fj"));
		assertEquals(View.VISIBLE, loader.findViewById(ViewIds.gameUpdateButton).getVisibility());

		// The menu's data check: the installed data is intact.
		loader.gameMenu.onSettingsOpen();
		waitFor(500);
		assertEquals("The game data is intact.", latestDialogMessage());

		// The menu's account reset wipes the game's data and the app's, and restarts the app.
		loader.gameMenu.onAvatarReset();
		waitFor(1000);
		assertFalse(new File(LocaleUrlResolver.resolveRootDir(loader) + "/gamecenter").exists());
		assertEquals("The app data was deleted.", latestDialogMessage());
		// The restart is seen only after pausing: a fresh TicketLoader start and a killed process.
		control.pause();
		assertEquals(TicketLoader.class.getName(), shadowOf(loader).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void reportsAPendingInviteOnceLoggedIn() throws Exception {
		// A pending invite code and a store session cookie are both in place before start.
		PrefsUtil.setPref(RuntimeEnvironment.getApplication(), "iv_code", "inv42", "YOUR_PREF_KEY_16");
		CookieManager.getInstance().setCookie(ServiceFacade.getInstance().getServerAddress(), "ryoma_app_store_session_key=s1");
		start();

		assertEquals(1, StubServer.requests("/jacket/1.0.0/rest/extinvitenotice/inv42").size());
		// After the single extinvitenotice request, the stored code is cleared, so the invite is
		// reported once.
		assertEquals("", PrefsUtil.getPref(RuntimeEnvironment.getApplication(), "iv_code", "YOUR_PREF_KEY_16"));
	}
}

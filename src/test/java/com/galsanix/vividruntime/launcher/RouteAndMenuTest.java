/*
 * Drives IntentReceiverActivity and GameMenuActivity through Robolectric. Each outcome is read
 * from the ShadowApplication as the next activity started, and the test asserts its class and
 * extras. Every test uses the same setup and teardown as the game-screen tests, through
 * GameScreenTest's helpers. The menu tests call the menu's callbacks (onGameReady, onPageUrl,
 * onUrlMessage, onRestart, launchPackage) directly, without its web page.
 */
package com.galsanix.vividruntime.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import com.norratro.config.ServiceFacade;
import com.norratro.sns.JacketActivity;
import com.norratro.ticket.avatar.AvatarActivity;

/**
 * The start route (IntentReceiverActivity to the menu or the game screen, a push's opening of the
 * app among them) and the menu before a game: its start of the game, its restarts through the
 * route and its runtime version gate.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteAndMenuTest {

	/**
	 * The application's shadow; its queue of started intents is how every route and menu outcome
	 * is observed.
	 */
	private ShadowApplication app;

	@Before
	public void setUp() throws Exception {
		GameScreenTest.newProcess();
		GameScreenTest.installGame("");
		app = shadowOf(RuntimeEnvironment.getApplication());
	}

	/**
	 * Runs the route activity through create, start and resume, then returns the next intent it
	 * started, or null if it started none. Each read takes that intent off the queue, so a later
	 * read sees only newer starts.
	 */
	private Intent route(Intent intent) {
		Robolectric.buildActivity(IntentReceiverActivity.class, intent).setup();
		return app.getNextStartedActivity();
	}

	private static Intent main() {
		return new Intent(Intent.ACTION_MAIN);
	}

	@After
	public void tearDown() throws Exception {
		GameScreenTest.endProcess();
	}

	@Test
	public void routeGoesToTheGameScreenOrTheMenuAndDropsARepeat() {
		// playtype manager goes straight to the game screen, Launcher, and passes the app id on.
		Intent managed = route(main().putExtra("appid", GameScreenTest.APP).putExtra("playtype", "manager"));
		assertEquals(Launcher.class.getName(), managed.getComponent().getClassName());
		assertEquals(GameScreenTest.APP, managed.getStringExtra("appid"));

		// The same app id routed again in this process is dropped, and nothing is started.
		assertNull(route(main().putExtra("appid", GameScreenTest.APP).putExtra("playtype", "direct")));

		// Clearing the remembered id makes the next request count as new; playtype direct then
		// goes to the menu instead of the game screen.
		IntentReceiverActivity.resetAppId();
		Intent direct = route(main().putExtra("appid", GameScreenTest.APP).putExtra("playtype", "direct"));
		assertEquals(GameMenuActivity.class.getName(), direct.getComponent().getClassName());
	}

	@Test
	public void noAppIdStartsTheGameCenter() {
		// With no app id the route goes to the menu, and the menu's setup alone then starts
		// Launcher, which runs the game-center app in market mode.
		Intent menu = route(main());
		assertEquals(GameMenuActivity.class.getName(), menu.getComponent().getClassName());
		Robolectric.buildActivity(GameMenuActivity.class, menu).setup();
		Intent game = app.getNextStartedActivity();
		assertEquals(Launcher.class.getName(), game.getComponent().getClassName());

		GameScreenTest.start(game);

		assertEquals("com.galsanix.gamecenter", GameInfo.getInstance().getAppId());
		assertTrue(GameInfo.getInstance().isMarketMode());
		// The event log is the failure message, so a miss shows what the runtime did record.
		assertTrue(Runtime.events.toString(), Runtime.events.contains("marketlaunch com.galsanix.gamecenter"));
	}

	@Test
	public void aPushOpensTheGameCenterOnTheSocialPageOfItsNotification() {
		CookieManager.getInstance().setCookie(ServiceFacade.getInstance().getServerAddress(), "ryoma_app_store_session_key=s1");
		// c2dm marks the intent as a push, and the user_notification value 77 comes back as
		// userNotificationId=77 in the social page's jacket_add_post extra.
		Intent menu = route(main().putExtra("c2dm", "c2dm").putExtra("playtype", "direct").putExtra("user_notification", "77"));
		Robolectric.buildActivity(GameMenuActivity.class, menu).setup();

		Launcher launcher = GameScreenTest.start(app.getNextStartedActivity());

		// Launcher, not the menu, starts the social page for a result, so the page is read from
		// Launcher's shadow.
		Intent social = shadowOf(launcher).getNextStartedActivityForResult().intent;
		assertEquals(JacketActivity.class.getName(), social.getComponent().getClassName());
		assertEquals("targetPageCode=NOTIFICATION&userNotificationId=77&bootType=1", social.getStringExtra("jacket_add_post"));
	}

	@Test
	public void menuStartsTheGameAndRestartsThroughTheRoute() {
		GameMenuActivity menu = Robolectric.buildActivity(GameMenuActivity.class,
				main().putExtra("appid", GameScreenTest.APP)).setup().get();
		// Setup builds the menu's web layout but starts nothing until the game is reported ready.
		assertNotNull(menu.findViewById(ViewIds.webBodyLayout));
		assertNull(app.getNextStartedActivity());

		// onGameReady starts Launcher with the same app id and finishes the menu.
		menu.mMenu.onGameReady();
		Intent game = app.getNextStartedActivity();
		assertEquals(Launcher.class.getName(), game.getComponent().getClassName());
		assertEquals(GameScreenTest.APP, game.getStringExtra("appid"));
		assertTrue(menu.isFinishing());

		// A page naming another app restarts through the route with playtype direct and kills this
		// process, so the other game starts in a new one.
		menu.mMenu.onPageUrl("com.example.other");
		Intent other = app.getNextStartedActivity();
		assertEquals(IntentReceiverActivity.class.getName(), other.getComponent().getClassName());
		assertEquals("com.example.other", other.getStringExtra("appid"));
		assertEquals("direct", other.getStringExtra("playtype"));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		// A URL message for the current app starts an activity whose arguments are the app id and
		// gototop.
		menu.mMenu.onUrlMessage(GameScreenTest.APP);
		assertArrayEquals(new String[] { GameScreenTest.APP, "gototop" },
				app.getNextStartedActivity().getStringArrayExtra("arguments"));

		// A restart passes an empty app id with signin.
		menu.mMenu.onRestart();
		assertArrayEquals(new String[] { "", "signin" }, app.getNextStartedActivity().getStringArrayExtra("arguments"));
	}

	@Test
	public void menuOpensThisPackagesAvatarPlatformWithoutTheAvatarApp() {
		// With activity checks on, starting an intent that no installed activity handles fails, so
		// the avatar app's component cannot be started and the menu has to fall back.
		app.checkActivities(true);
		GameMenuActivity menu = Robolectric.buildActivity(GameMenuActivity.class,
				main().putExtra("appid", GameScreenTest.APP)).setup().get();

		// The avatar app is absent, so the menu starts this package's InstallActivity for a
		// result.
		menu.mMenu.launchPackage("com.norratro.avatar/com.norratro.avatar.Main", "https://localhost/");
		Intent install = shadowOf(menu).getNextStartedActivityForResult().intent;
		assertEquals("com.norratro.ticket.avatar.InstallActivity", install.getComponent().getClassName());

		// When InstallActivity returns OK with an intent for AvatarActivity, the menu starts that
		// intent.
		shadowOf(menu).receiveResult(install, Activity.RESULT_OK, new Intent(menu, AvatarActivity.class));
		assertEquals(AvatarActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void gameNeedingANewerRuntimeStaysInTheMenu() throws Exception {
		// runtimeversion is set to 99999, above the runtime under test, so the version gate has to
		// refuse the game.
		AppStoreTest.writeConfig(GameScreenTest.root, GameScreenTest.APP,
				"<application build=\"3\" version=\"1.0.3\" runtimeversion=\"99999\"/>");
		Activity menu = Robolectric.buildActivity(GameMenuActivity.class,
				main().putExtra("appid", GameScreenTest.APP)).setup().get();

		((GameMenuActivity) menu).mMenu.onGameReady();

		// On refusal nothing is started, the menu stays open, and a dialog asks for a runtime
		// download.
		assertNull(app.getNextStartedActivity());
		assertFalse(menu.isFinishing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A new version of VIVID Runtime is needed. Download it now.", shadowOf(dialog).getMessage().toString());

		// Its button opens the runtime's download and ends the app, as the game screen's does.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs any work the click posted, before the started download
		// intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://localhost:47080/app/1.0.0/apk/VividRuntime.apk", app.getNextStartedActivity().getDataString());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}

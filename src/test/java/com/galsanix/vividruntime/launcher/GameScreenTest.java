/*
 * Runs the real Launcher under Robolectric against a game written to disk and registered with
 * AppStore; the engine's side is observed through the strings recorded in Runtime.events.
 * GameInfo, GameViewManager, the offer wall and other singletons outlive a test, so newProcess
 * before and endProcess after each test put them back as a new process would have them. start
 * plays the system's part in a launch. run and sleep advance the main looper's clock and the real
 * clock, and the polling loops alternate between them.
 */
package com.galsanix.vividruntime.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.galsanix.vividruntime.launcher.extension.MyGgee;
import com.galsanix.vividruntime.launcher.stereo.StereoManager;
import com.galsanix.vividruntime.stubserver.PushService;
import com.norratro.adview.adwall.AdUpdateListener;
import com.norratro.adview.adwall.SponsorPayWall;
import com.norratro.config.ServiceFacade;
import com.norratro.utils.android.ForegroundService;
import com.norratro.utils.service.TrackerFacade;

/**
 * The game screen: the launch data, the device checks, the view stack with the engine's
 * surface, touch, the options menu, the end of a game, restarts from the jacket screen and the
 * trial's time limit.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {

	/**
	 * Also used by DownloadServiceTest.
	 */
	public static final String APP = "com.example.game";
	/**
	 * Root folder of installed games, read from LaunchGameManager by newProcess; null until that
	 * has run.
	 */
	public static String root;

	/** Clears what a game screen before this one left in the process, as a new process would. */
	public static void newProcess() throws Exception {
		// A launch stops on unmounted storage, so mounted is the default, which
		// unmountedStorageStopsTheLaunch overrides.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentReceiverActivity.resetAppId();
		GameMenuActivity.isGameStart = false;
		// Private flags of the GameInfo singleton are cleared by reflection, so an earlier test's
		// finished game does not leave them set.
		for (String name : new String[] { "finishRequested", "avatarDataLoaded" }) {
			Field field = GameInfo.class.getDeclaredField(name);
			field.setAccessible(true);
			field.setBoolean(GameInfo.getInstance(), false);
		}
		// The offer wall and the analytics keep the app of the process that made them.
		Field wall = MyGgee.class.getDeclaredField("adWall");
		wall.setAccessible(true);
		wall.set(null, null);
		Field tracked = TrackerFacade.class.getDeclaredField("context");
		tracked.setAccessible(true);
		tracked.set(null, null);
		Runtime.events.clear();
		// Killed-process records are cleared so that wasKilled in a test sees only that test's own
		// kill.
		ShadowProcess.clearKilledProcesses();
		root = LaunchGameManager.getAppRootPath();
	}

	/**
	 * Leaves no game behind for the tests that follow in this process: the launch data's folder
	 * and app id are blank again, as before any launch.
	 */
	public static void endProcess() throws Exception {
		for (String name : new String[] { "rootDir", "appId" }) {
			Field field = GameInfo.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(GameInfo.getInstance(), "");
		}
		// Nor the game's ad banner among the offer wall's listeners.
		Field listeners = SponsorPayWall.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		// A new empty array of two slots replaces whatever listeners the last game registered.
		listeners.set(null, new AdUpdateListener[2]);
	}

	/** A game installed in the root folder and registered, drawn at 160x235 scaled to the screen. */
	public static void installGame(String extraConfig) throws Exception {
		// extraConfig is placed inside the application element, after the orientation and size
		// settings.
		AppStoreTest.writeConfig(root, APP, "<application build=\"3\" version=\"1.0.3\">"
				+ "<orientation>portrait</orientation><fixedsize>160x235</fixedsize><aspect>fixed</aspect>"
				+ extraConfig + "</application>");
		// An empty version code makes the registered version come from build 3.
		AppStore.registerApp(RuntimeEnvironment.getApplication(), root, APP, "Example", "Maker", "");
	}

	public static Intent launchIntent() {
		// playtype direct is the plain launch; tests swap in manager, or add extras, by calling
		// putExtra again on the result.
		return new Intent(Intent.ACTION_MAIN).putExtra("appid", APP).putExtra("playtype", "direct")
				.putExtra("rootdirectory", root);
	}

	static void run(long millis) {
		// Advances the paused main looper's virtual clock and runs every task that falls due,
		// without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The system's part: the window gets its focus and the engine's surface comes up. */
	public static Launcher start(Intent intent) {
		ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class, intent).setup();
		// The GL probe that a first start runs returns.
		ShadowActivity.IntentForResult probe;
		do {
			// Other activities started for a result are skipped until the one with request code
			// GL_PROBE; when there is none, the loop ends with null.
			probe = shadowOf(controller.get()).getNextStartedActivityForResult();
		} while (probe != null && probe.requestCode != Launcher.GL_PROBE);
		if (probe != null) {
			// The same start is also queued as a plain started activity; taking it off keeps later
			// getNextStartedActivity calls from returning it.
			shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			shadowOf(controller.get()).receiveResult(probe.intent, Activity.RESULT_OK, null);
		}
		run(500);
		// View slot 2 holds the engine surface. It stays null when the launch stopped early, and
		// then no surface callbacks are fired and focus is not given.
		RuntimeSurfaceView surface = (RuntimeSurfaceView) GameViewManager.getInstance().getView(2);
		if (surface != null) {
			for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceCreated(surface.getHolder());
				// Reports a 320x470 surface, exactly twice the test game's 160x235, so screen
				// coordinates map to game pixels by halving.
				callback.surfaceChanged(surface.getHolder(), PixelFormat.RGBA_8888, 320, 470);
			}
			controller.windowFocusChanged(true);
		}
		// 1.5 s of looper time lets the posted launch steps finish before the activity is
		// returned.
		run(1500);
		return controller.get();
	}

	@Before
	public void setUp() throws Exception {
		newProcess();
		// Every test's game carries a Credits menu entry that reads credits.txt.
		installGame("<menu title=\"Credits\">credits.txt</menu>");
	}

	@After
	public void tearDown() throws Exception {
		endProcess();
	}

	@Test
	public void registeredGameStartsOnItsSurfaceBehindTheBanner() {
		Launcher launcher = start(launchIntent());

		GameViewManager views = GameViewManager.getInstance();
		// Slots 2, 7 and 8 hold the surface, the web layer and the jacket banner. The banner is
		// the content's first child, and slot 3 starts hidden.
		assertTrue(views.getView(2) instanceof RuntimeSurfaceView);
		assertTrue(views.getView(7) instanceof WebViewLayout);
		assertTrue(views.getView(8) instanceof JacketView2);
		assertEquals(views.getView(8), ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals(View.GONE, views.getView(3).getVisibility());
		assertNotNull(Runtime.getExtensionManager());
		// Play type 2 is what the direct playtype of launchIntent yields.
		assertEquals(2, GameInfo.getInstance().getPlayType());
		assertEquals("Example", GameInfo.getInstance().getTitle());
		// The platform's services (the shop's icons, the alarms) serve the game that runs.
		assertEquals(APP, ServiceFacade.getInstance().getAppId());
		assertTrue(Runtime.events.toString(), Runtime.events.contains("launch " + APP));
		assertTrue(Runtime.events.toString(), Runtime.events.contains("surfaceChanged 160x235"));
		// The engine switches the banner between bar and icon.
		JacketView2 jacket = (JacketView2) views.getView(8);
		// Switching to the icon type returns 0, and an unknown type, 7, returns -5.
		assertEquals(0, jacket.sendCommand(JacketCallback.COMMAND_SWITCH_VIEW, JacketCallback.TYPE_ICON));
		assertEquals(-5, jacket.sendCommand(JacketCallback.COMMAND_SWITCH_VIEW, 7));
		// Sharp's stereo surface exists only on that maker's devices.
		assertEquals(0, StereoManager.getInstance().getAvailability());
		assertEquals(1.0f, StereoManager.getInstance().getDepth(), 0f);

		// Drawn twice its size: a touch on the surface reaches the engine in the game's pixels.
		long now = SystemClock.uptimeMillis();
		views.getView(2).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
		// The down event at 100,200 on the 320x470 surface arrives as 50,100 in the 160x235 game.
		assertTrue(Runtime.events.toString(), Runtime.events.contains("touchEvent 0 0 50,100"));
	}

	@Test
	public void eachGameStartCountsAPlay() throws Exception {
		// The first start and its finish write the statistics file, whose count becomes the
		// baseline.
		startFromTheRoute().finishApp();
		final int plays = playCount();

		// newProcess resets the statics so that the second start is handled as a fresh launch of
		// the same game.
		newProcess();
		startFromTheRoute();

		assertEquals(plays + 1, playCount());
	}

	/** The game started as the game manager starts it, through the start route. */
	private static Launcher startFromTheRoute() {
		// IntentReceiverActivity does not show the game itself but starts Launcher; that started
		// intent is taken from the application and handed to start.
		Robolectric.buildActivity(IntentReceiverActivity.class, launchIntent().putExtra("playtype", "manager")).setup();
		return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** The game's plays, as its statistics (stat.<appid>) hold them. */
	private static int playCount() throws Exception {
		ObjectInputStream stat = new ObjectInputStream(RuntimeEnvironment.getApplication().openFileInput("stat." + APP));
		try {
			// The file is a Java-serialized HashMap whose PlayCount entry is a decimal string.
			return Integer.parseInt((String) ((HashMap<?, ?>) stat.readObject()).get("PlayCount"));
		} finally {
			stat.close();
		}
	}

	@Test
	public void firstStartProbesTheGlDriverBeforeItBuildsTheScreen() {
		// Emptying slot 2 makes the launch a first start, which runs the GL probe.
		GameViewManager.getInstance().setView(2, null);
		ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class, launchIntent()).setup();
		run(500);

		ShadowActivity.IntentForResult probe = shadowOf(controller.get()).getNextStartedActivityForResult();
		assertEquals(RuntimeInitActivity.class.getName(), probe.intent.getComponent().getClassName());
		// Until the probe's result comes back, no surface view is built.
		assertNull(GameViewManager.getInstance().getView(2));
		shadowOf(controller.get()).receiveResult(probe.intent, Activity.RESULT_OK, null);
		run(500);
		assertTrue(GameViewManager.getInstance().getView(2) instanceof RuntimeSurfaceView);
	}

	@Test
	public void optionsMenuShowsVersionsAndTheGamesTexts() throws Exception {
		Launcher launcher = start(launchIntent());
		// Written after the launch, because the credits file is read only when its menu item is
		// chosen.
		java.io.FileWriter out = new java.io.FileWriter(root + "/" + APP + "/credits.txt");
		out.write("Made by Maker");
		out.close();

		RoboMenu menu = new RoboMenu(launcher);
		launcher.onCreateOptionsMenu(menu);
		// Item 1 is a submenu holding 102, Version, and 104, the config's Credits entry; item 0 is
		// Exit.
		android.view.MenuItem credits = menu.findItem(1).getSubMenu().findItem(104);
		assertEquals("Credits", credits.getTitle().toString());
		assertEquals("Version", menu.findItem(1).getSubMenu().findItem(102).getTitle().toString());
		assertEquals("Exit", menu.findItem(0).getTitle().toString());

		launcher.onOptionsItemSelected(new RoboMenuItem(102));
		AlertDialog versions = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(versions).getMessage().toString(), shadowOf(versions).getMessage().toString().contains("1.0.3"));

		launcher.onOptionsItemSelected(credits);
		// The credits dialog is not checked through an alert message, so its text is gathered from
		// its whole view tree.
		assertTrue(textOf(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView()).contains("Made by Maker"));
	}

	static String textOf(View view) {
		// A TextView gives its own text and stops there. A group gives its children's texts, each
		// followed by a newline, and any other view gives "".
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				text.append(textOf(((android.view.ViewGroup) view).getChildAt(i))).append('\n');
			}
		}
		return text.toString();
	}

	@Test
	public void screenshotGoesToTheGallery() throws Exception {
		// LegacyMediaStore.install provides rows, the inserted gallery entries, which the test
		// reads.
		LegacyMediaStore media = LegacyMediaStore.install();
		Launcher launcher = start(launchIntent());
		java.io.File gallery = new java.io.File(Environment.getExternalStorageDirectory(), "DCIM/100_GGEE");

		// Menu item 4 takes the screenshot. The file is written on another thread, so the test
		// sleeps real time between looper runs until a row appears, for up to 80 rounds.
		launcher.onOptionsItemSelected(new RoboMenuItem(4));
		for (int i = 0; i < 80 && media.rows.isEmpty(); i++) {
			sleep(100);
			run(100);
		}

		// waitScreenshot shows that the engine was asked for the frame.
		assertTrue(Runtime.events.contains("waitScreenshot"));
		assertTrue(gallery.list()[0], gallery.list()[0].endsWith(".png"));
		// The gallery lists it.
		assertEquals(new java.io.File(gallery, gallery.list()[0]).getPath(),
				media.rows.get(0).getAsString(MediaStore.Images.Media.DATA));
		// The screenshot's thread posts its toast after the file is listed.
		for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
			sleep(100);
			run(100);
		}
		assertEquals(launcher.getString(StringIds.j), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backAsksAndEndsTheGame() {
		Launcher launcher = start(launchIntent());

		// Only the key-up of Back is dispatched; it opens the confirmation rather than closing the
		// activity.
		launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Example", shadowOf(dialog).getTitle().toString());
		assertEquals(launcher.getString(StringIds.finishMessage, launcher.getString(StringIds.finishTarget)),
				shadowOf(dialog).getMessage().toString());
		// Confirming finishes the activity and sets GameInfo's finish flag, which newProcess
		// clears again.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run(100);

		assertTrue(launcher.isFinishing());
		assertTrue(GameInfo.getInstance().isFinishRequested());
	}

	@Test
	public void jacketScreenRestartsInTheMarketOnTheAppsPage() {
		Launcher launcher = start(launchIntent());

		// The request and result codes are used as written; the new app id comes in the appid
		// extra.
		launcher.onActivityResult(65539, 131075, new Intent().putExtra("appid", "com.example.other"));

		Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(IntentReceiverActivity.class.getName(), restart.getComponent().getClassName());
		assertArrayEquals(new String[] { "com.example.other", "gototop" }, restart.getStringArrayExtra("arguments"));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void paymentReturnOpensTheMarketWithItsStatus() {
		start(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("vividruntime://market/?stat=ok")));

		assertTrue(GameInfo.getInstance().isMarketMode());
		assertArrayEquals(new String[] { "paid_ok" }, GameInfo.getInstance().getArguments());
		assertTrue(Runtime.events.toString(), Runtime.events.contains("marketlaunch com.galsanix.gamecenter"));
	}

	@Test
	public void unmountedStorageStopsTheLaunch() {
		// MEDIA_SHARED counts as not mounted, and the emptied slot 2 shows whether a surface was
		// built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
		GameViewManager.getInstance().setView(2, null);

		Launcher launcher = start(launchIntent());

		assertNull(GameViewManager.getInstance().getView(2));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(launcher.getString(StringIds.t), shadowOf(dialog).getMessage().toString());
		assertFalse(Runtime.events.toString(), Runtime.events.contains("launch " + APP));
	}

	@Test
	public void managerStartNeedingANewerRuntimeOpensItsDownload() throws Exception {
		// Rewrites the config with runtimeversion 99999, higher than this runtime's, so the
		// manager start must ask for an update.
		AppStoreTest.writeConfig(root, APP, "<application build=\"3\" version=\"1.0.3\" runtimeversion=\"99999\"/>");
		start(launchIntent().putExtra("playtype", "manager"));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A new version of VIVID Runtime is needed. Download it now.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run(100);
		Intent download;
		do {
			// Other started activities are skipped until the ACTION_VIEW for the download link.
			download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (!Intent.ACTION_VIEW.equals(download.getAction()));
		assertEquals("https://localhost:47080/app/1.0.0/apk/VividRuntime.apk", download.getDataString());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void trialEndsAfterItsTimeAndTheTicketLoaderEndsTheGame() {
		// limit_time 2 gives the trial two seconds, announced by a toast as it starts.
		Launcher launcher = start(launchIntent().putExtra("limit_time", 2));
		assertEquals(launcher.getString(StringIds.LIMIT_MESSAGE, launcher.getString(StringIds.SECONDS_TEXT, 2)),
				ShadowToast.getTextOfLatestToast());

		ShadowActivity.IntentForResult ticket = null;
		// Each round sleeps 100 ms of real time and runs 100 ms of looper time, for up to 50
		// rounds, until the time-out opens TicketLoader for a result.
		for (int i = 0; i < 50 && ticket == null; i++) {
			sleep(100);
			run(100);
			ticket = shadowOf(launcher).getNextStartedActivityForResult();
		}
		assertNotNull(ticket);
		assertEquals("com.galsanix.vividruntime.ticketloader.TicketLoader", ticket.intent.getComponent().getClassName());
		assertTrue(ticket.intent.getBooleanExtra("timeout", false));
		assertEquals(65540, ticket.requestCode);
		assertEquals(launcher.getString(StringIds.TIMEOUT_MESSAGE), ShadowToast.getTextOfLatestToast());

		// The ticket loader's result code is passed through as the launcher's own result when it
		// finishes.
		launcher.onActivityResult(65540, 0x20005, new Intent(Intent.ACTION_MAIN));
		assertTrue(launcher.isFinishing());
		assertEquals(0x20005, shadowOf(launcher).getResultCode());
	}

	@Test
	public void aPlayingGameKeepsItsNotificationUntilItEnds() {
		Launcher launcher = start(launchIntent());
		// Starting a game starts ForegroundService with the FOREGROUND action; the test builds
		// that service itself and delivers the intent.
		Intent foreground = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.norratro.FOREGROUND", foreground.getAction());
		ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class, foreground)
				.create().startCommand(0, 1);
		Notification note = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("Example", note.tickerText.toString());
		// Tapping the notification leads back through IntentReceiverActivity to this game.
		Intent back = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(IntentReceiverActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(APP, back.getStringExtra("appid"));

		launcher.finishApp();
		Intent background = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.norratro.BACKGROUND", background.getAction());
		// The BACKGROUND action sent by finishApp makes the service leave the foreground.
		service.withIntent(background).startCommand(0, 2);
		assertTrue(shadowOf(service.get()).isForegroundStopped());
	}

	@Test
	public void aPushMessageReachesThePlayingGame() throws Exception {
		start(launchIntent());
		Bundle data = new Bundle();
		data.putString("v", "2");
		data.putString("m", "Hello");
		data.putString("b", "1");
		data.putString("id", "7");
		data.putString("u", "5");
		// The message travels through PushService and the services it starts, which
		// runStartedServices runs here. The engine gets it as EventNetworkCallback JSON whose
		// message is the "m" value.
		PushService.send(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getPackageName(), data);
		StartApp.runStartedServices(RuntimeEnvironment.getApplication());

		assertTrue(Runtime.events.toString(), Runtime.events.toString().contains(
				"EventNetworkCallback {\"data\":{\"message\":\"Hello\""));
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupt fails the test instead of being ignored.
			throw new IllegalStateException(e);
		}
	}
}

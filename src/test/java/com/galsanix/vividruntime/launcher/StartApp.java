/*
 * Runs the app as a scripted session under Robolectric against StubServer, configured only by
 * system properties. start() sets up a device (permissions, camera, sensors, GPS, other installed
 * apps, a media store), opens the first activity, then plays each scripted input in a fixed order:
 * engine calls, page calls, menu presses, a broadcast, a push message and alarms. After each input
 * it calls step(), which runs the same chain: advance the main looper in real time, run started
 * services, feed sensor readings, open started activities, answer dialogs, tap views. All of this
 * shares static state: the screen stack, the press and tap queues, the running services, the
 * engine's own instances and the pending calls.
 */
package com.galsanix.vividruntime.launcher;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.microedition.khronos.opengles.GL10;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.ActivityManager;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.galsanix.vividruntime.stubserver.PushService;
import com.galsanix.vividruntime.stubserver.StubServer;
import com.norratro.config.ResourceLookup;
import com.norratro.config.ServiceFacade;
import com.norratro.facebook.FacebookManager;
import com.norratro.sns.PostingWebView;
import com.norratro.ticket.support.LocaleUrlResolver;
import com.norratro.utils.FileUtils;
import com.norratro.utils.android.ForegroundService;

/**
 * The start command: runs the app under Robolectric, its host here, against the stub server.
 * It starts the manifest's launcher activity (or app.activity) with the extras of app.extras,
 * follows the activities it starts, prints the visible text and writes the screen as a PNG.
 * Not a test: surefire's default patterns skip it. Run as
 * <pre>mvn -q test -Dtest=StartApp -Dapp.extras=appid=...,playtype=direct</pre>
 * Its properties (app.activity, app.extras, app.installed, app.gameFiles, app.session, app.call,
 * app.js, app.menu, app.press, app.tap, app.image, app.broadcast, app.push, app.fireAlarms,
 * app.wait, app.png) are told in README's start section. The host's part it plays runs around
 * each step.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { StartApp.LoadingWebView.class, StartApp.DeviceCamera.class })
public class StartApp {

	// The order of start() matters. Device setup and the bind hook come before the first activity,
	// the installed game exists before the launch intent is built, and every scripted input is
	// followed by step(). Only then is the final screen printed and drawn.
	@Test
	public void start() throws Exception {
		// The server must be listening before any page, service or broadcast sends a request; the
		// broadcast section later counts StubServer.requests to see what a receiver sent.
		StubServer.start();
		// The application Robolectric made for this run, whose onCreate has already run; every
		// helper below takes it.
		final Application app = RuntimeEnvironment.getApplication();
		// The device lists the app's process as its main one (HttpConnection keeps cookies there).
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(
				Collections.singletonList(new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null)));
		// A device has an id, which the offer walls send; Robolectric's has none.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "start-app-device");
		// A device's shared storage is mounted, with room; Robolectric's is not.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// ShadowStatFs takes the block count, free blocks and available blocks, so a free-space
		// check sees 50000 of 100000 blocks free.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		// As on a device, unbinding does not report a disconnection (the app unbinds on one).
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		// device(app) must run before anything resolves intents or plays media: it installs the
		// intent filters, the media player transform and the media store.
		device(app);
		// The download service is made and bound when the app first binds it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), new Binder() {
			private IBinder service;

			@Override
			public IInterface queryLocalInterface(String descriptor) {
				// service stays null until the first query, so the service is built at most once
				// per bind hook.
				if (service == null) {
					say("-> binds service " + DownloadService.class.getName());
					service = Robolectric.buildService(DownloadService.class).create().get().onBind(new Intent(app, DownloadService.class));
				}
				return service.queryLocalInterface(descriptor);
			}
		});
		// Prints what onCreate left in the singletons; a resource id of 0 means the lookup did not
		// resolve "app_name".
		say(app.getClass().getName() + ".onCreate ran: app id " + ServiceFacade.getInstance().getAppId()
				+ ", resource lookup ready: " + (ResourceLookup.getInstance().getResourceId("string", "app_name") != 0)
				+ ", facebook callback: " + FacebookManager.getInstance().getCallback());

		// An empty app.session skips the cookie, so pages load as for a user who is not signed in.
		final String session = System.getProperty("app.session", "");
		if (session.length() > 0) {
			// A signed-in user: the session cookie that the login page leaves.
			CookieManager.getInstance().setCookie(ServiceFacade.getInstance().getServerAddress(),
					"ryoma_app_store_session_key=" + session);
		}
		final String installed = System.getProperty("app.installed", "");
		final String gameFiles = System.getProperty("app.gameFiles", "");
		// The steps run in this order for a reason. writeConfig writes a default config.xml with
		// build 1. The app.gameFiles copy may then replace it (REPLACE_EXISTING). Only after that
		// is the build read back from config.xml, so a game's own config decides the registered
		// build.
		if (installed.length() > 0) {
			// A game as a finished install leaves it: its folder in the root folder with its own
			// files (its data, its dialog XML, its config.xml), registered at its build.
			AppStoreTest.writeConfig(LaunchGameManager.getAppRootPath(), installed, "<application build=\"1\" version=\"1.0\">"
					+ "<executable>app.exe</executable><orientation>landscape</orientation></application>");
			final Path to = Paths.get(LaunchGameManager.getAppRootPath(), installed);
			if (gameFiles.length() > 0) {
				copyFiles(Paths.get(gameFiles), to, true);
			}
			AppStore.registerApp(app, LaunchGameManager.getAppRootPath(), installed, installed, "Maker",
					FileUtils.readXmlAttribute(to.resolve("config.xml").toString(), "application", "build"));
			// With the executable that its config.xml names, and where the ticket app's install
			// leaves it as well: in LocaleUrlResolver's root folder.
			final File executable = to.resolve(AppStore.getAppById(app, installed).executable).toFile();
			if (executable.createNewFile()) {
				say("game file " + executable);
			}
			// The same folder is copied, without printing, under LocaleUrlResolver's root, so
			// checkAppExecutable can be asked about that location too.
			final Path ticket = Paths.get(LocaleUrlResolver.resolveRootDir(app), installed);
			copyFiles(to, ticket, false);
			say("installed game " + installed + ": " + AppStore.hasApp(app, installed) + ", for the ticket app in " + ticket
					+ ": " + AppStore.checkAppExecutable(app, installed, ticket.getParent().toString()));
		}

		// Without app.activity the manifest's launcher activity is used; found.get(0) throws when
		// the manifest declares none.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		final String activityName = System.getProperty("app.activity", "");
		if (activityName.length() > 0) {
			intent.setClassName(app, activityName);
		} else {
			intent.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			final List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
			intent.setClassName(app, found.get(0).activityInfo.name);
		}
		addExtras(intent, System.getProperty("app.extras", ""));
		// An empty property splits into one empty string, which the length check skips, so an
		// unset app.press queues nothing.
		for (String one : System.getProperty("app.press", "").split("\\|")) {
			if (one.length() > 0) {
				presses.add(one);
			}
		}
		for (String one : System.getProperty("app.tap", "").split("\\|")) {
			if (one.length() > 0) {
				taps.add(one);
			}
		}

		// A request code of -1 opens the screen as a plain start, with no caller to return a
		// result to.
		open(app, intent, -1);
		step(app);
		// The lookahead splits only at semicolons that start a new My… call. For example
		// "MyA.f(1;2);MyB.g()" becomes "MyA.f(1;2)" and "MyB.g()", so semicolons inside arguments
		// survive.
		for (String one : System.getProperty("app.call", "").split(";(?=My)")) {
			if (one.trim().length() > 0) {
				engineCall(app, one.trim());
				step(app);
			}
		}
		// app.js mixes both kinds of call, split at every semicolon. A piece shaped like
		// My…[(args)].method(…) goes to the engine; any other non-empty piece is a method of a
		// page's JavaScript interface.
		for (String one : System.getProperty("app.js", "").split(";")) {
			if (one.trim().matches("My\\w*(\\(.*?\\))?\\.\\w+\\(.*")) {
				// The engine's call, made at this point of the page's calls.
				engineCall(app, one.trim());
				step(app);
			} else if (one.trim().length() > 0) {
				pageCall(app, one.trim());
				step(app);
			}
		}
		// Each entry must be a menu item id as a decimal integer; parseInt throws on anything
		// else.
		for (String one : System.getProperty("app.menu", "").split(";")) {
			if (one.trim().length() > 0) {
				menuPress(Integer.parseInt(one.trim()));
				step(app);
			}
		}
		final String broadcast = System.getProperty("app.broadcast", "");
		if (broadcast.length() > 0) {
			// Format is "action,extras"; with no comma the whole value is the action and there are
			// no extras.
			final Intent message = new Intent(broadcast.split(",", 2)[0]);
			addExtras(message, broadcast.indexOf(',') < 0 ? "" : broadcast.substring(broadcast.indexOf(',') + 1));
			// BOOT_COMPLETED first clears the alarms and prints the now empty list, so a receiver
			// that sets alarms again is shown setting them anew by the step's printAlarms.
			if (Intent.ACTION_BOOT_COMPLETED.equals(message.getAction())) {
				// A reboot: the alarms set are gone when the device is up again.
				say("-> the device restarts: the alarms set are cleared");
				app.getSystemService(AlarmManager.class).cancelAll();
				printAlarms(app);
			}
			say("-> system broadcast " + message + " " + message.getExtras());
			// The count before the broadcast marks where this receiver's requests begin in the
			// server's log.
			final int before = StubServer.requests(null).size();
			app.sendBroadcast(message);
			step(app);
			// A receiver shows nothing: what it sent to the servers tells what it did.
			for (StubServer.Request one : StubServer.requests(null).subList(before, StubServer.requests(null).size())) {
				say("   the server got " + one.method + " " + one.path + " " + one.params);
			}
		}
		final String push = System.getProperty("app.push", "");
		if (push.length() > 0) {
			final Intent message = new Intent();
			addExtras(message, push);
			say("-> push message " + message.getExtras());
			PushService.send(app, app.getPackageName(), message.getExtras());
			step(app);
		}
		if (Boolean.getBoolean("app.fireAlarms")) {
			final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
			// At most 20 alarms fire, so an alarm that sets itself again on firing cannot loop
			// forever; each firing gets its own step.
			for (int fired = 0; alarms.peekNextScheduledAlarm() != null && fired < 20; fired++) {
				say("-> alarm fires: " + alarms.peekNextScheduledAlarm().operation);
				alarms.fireAlarm(alarms.peekNextScheduledAlarm());
				step(app);
			}
		}
		// The last screen gets its time too, and the services that the last step started run.
		step(app);
		// report() removes every finished call from waiting, so what is left here are calls still
		// blocked on their threads.
		for (String call : waiting.values()) {
			say(call + " is waiting (blocking call)");
		}
		// Taps still queued are the ones whose view never appeared, since tapViews takes a tap off
		// only when it finds its view.
		for (String tap : taps) {
			say("tap " + tap + ": no view on the screen shows it");
		}
		for (Notification note : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
			say("notification: " + note.tickerText);
		}
		for (String event : Runtime.events) {
			say("engine: " + event);
		}
		// With the stack emptied by finished screens, the first activity that ran is shown
		// instead; top is null only if no activity of the app was ever opened.
		final Activity top = stack.isEmpty() ? first : stack.get(stack.size() - 1).controller.get();
		if (top != null) {
			say("screen of " + top.getClass().getName() + (top.isFinishing() ? " (finishing)" : "") + ":");
			printText(top.getWindow().getDecorView());
			final Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				say("dialog:");
				printText(dialog.getWindow().getDecorView());
			}
			// Defaults to target/screen.png when app.png is unset.
			writePng(top.getWindow().getDecorView(), new File(System.getProperty("app.png", "target/screen.png")));
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			say("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/** Copies the files of a folder into another, printing each copy if asked. */
	private static void copyFiles(Path from, Path to, boolean print) throws Exception {
		// Files.walk yields the source folder and its subfolders as well; only regular files are
		// copied, each with its parent folders made first, keeping its path relative to from. The
		// stream is closed by try-with-resources.
		try (Stream<Path> files = Files.walk(from)) {
			for (Path one : (Iterable<Path>) files::iterator) {
				final Path copy = to.resolve(from.relativize(one));
				if (Files.isRegularFile(one)) {
					Files.createDirectories(copy.getParent());
					Files.copy(one, copy, StandardCopyOption.REPLACE_EXISTING);
					if (print) {
						say("game file " + copy);
					}
				}
			}
		}
	}

	/** An activity of the app on the screen, and the one that started it for a result. */
	private static final class Screen {
		/**
		 * covered is set when another screen was opened above this one and it was paused;
		 * returnResults clears it when this screen is the top again.
		 */
		final ActivityController<? extends Activity> controller;
		final Screen caller;
		final Intent intent;
		boolean covered;

		Screen(ActivityController<? extends Activity> controller, Screen caller, Intent intent) {
			this.controller = controller;
			this.caller = caller;
			this.intent = intent;
		}
	}

	/** The app's activities, the top one last, and the first one that ran. */
	private static final List<Screen> stack = new ArrayList<Screen>();
	// The first activity opened, set once by open(). follow() reads started activities' request
	// codes through its shadow and does nothing while it is null.
	private static Activity first;
	/** The buttons to press on the dialogs, in turn, and the dialogs already seen. */
	private static final Deque<String> presses = new ArrayDeque<String>();
	/** The views to tap, in turn, by their text or (@name) their id's name. */
	private static final Deque<String> taps = new ArrayDeque<String>();
	// Every dialog printed once goes here, so a dialog still showing on a later pass is neither
	// printed again nor given another press.
	private static final Set<Dialog> seen = new HashSet<Dialog>();
	/** The alarms set, as last printed. */
	private static String alarmsShown = "[]";
	/** The services running, one instance of each, by class. */
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
	/** The instances the engine made itself (MyHttp, MyMediaPlayer), by name. */
	private static final Map<String, Object> made = new HashMap<String, Object>();
	/** The engine's and the page's calls that have not returned yet, and what the others returned. */
	private static final Map<Thread, String> waiting = new LinkedHashMap<Thread, String>();
	// Written by the call threads while the main thread reads it, hence a concurrent map; waiting,
	// used only on the main thread, keeps insertion order for printing.
	private static final Map<Thread, String> results = new ConcurrentHashMap<Thread, String>();

	/**
	 * After a step: lets background work run for app.wait ms, runs the services started, lets the
	 * device's sensors report, follows the activities started, answers the dialogs shown and
	 * prints the alarms set.
	 */
	private static void step(Application app) throws Exception {
		// Services run before the sensor reports, so listeners they register hear them. Activities
		// are followed before dialogs are answered, so dialogs of a newly opened screen get their
		// press. Taps come last, on the settled screen.
		settle(Long.getLong("app.wait", 500));
		runStartedServices(app);
		deviceReports(app);
		follow(app);
		answerDialogs(app);
		tapViews(app);
		report();
		printAlarms(app);
	}

	/**
	 * Plays the user's taps: while the top screen (or a dialog on it) shows the view of the next
	 * tap of app.tap, taps it (an item of a list is picked on its list; another view gets a
	 * finger's touch at its centre) and lets the app go on.
	 */
	private static void tapViews(Application app) throws Exception {
		// Taps play only in order. When the next tap's view is not on screen the loop stops and
		// the tap stays queued for a later step.
		while (!taps.isEmpty() && !stack.isEmpty()) {
			final String tap = taps.peek();
			final List<View> views = new ArrayList<View>();
			collectViews(stack.get(stack.size() - 1).controller.get().getWindow().getDecorView(), views);
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog.isShowing()) {
					collectViews(dialog.getWindow().getDecorView(), views);
				}
			}
			View target = null;
			// The loop does not stop at a match, so the last matching view wins; views of shown
			// dialogs are collected after the screen's, so a dialog's view is chosen over one
			// behind it.
			for (View view : views) {
				// "@name" matches by the id's resource entry name and needs a positive id
				// (View.NO_ID is -1); any other tap text must equal a TextView's text exactly.
				if (view.isShown() && (tap.startsWith("@") ? view.getId() > 0 && tap.substring(1).equals(idName(view))
						: view instanceof TextView && tap.contentEquals(((TextView) view).getText()))) {
					target = view;
				}
			}
			if (target == null) {
				return;
			}
			taps.poll();
			View item = target;
			// Climbs to the ancestor that is a direct child of an AdapterView; when there is none,
			// item ends at the root and the tap becomes a touch instead.
			while (item.getParent() instanceof View && !(item.getParent() instanceof AdapterView)) {
				item = (View) item.getParent();
			}
			if (item.getParent() instanceof AdapterView) {
				final AdapterView<?> list = (AdapterView<?>) item.getParent();
				say("-> taps " + tap + " (item " + list.getPositionForView(item) + " of its list)");
				list.performItemClick(item, list.getPositionForView(item), list.getItemIdAtPosition(list.getPositionForView(item)));
			} else {
				say("-> taps " + tap);
				touch(target);
			}
			// Between taps the chain of step() runs without sensor reports or printing, so a tap
			// that opens a screen or dialog shows it before the next tap looks for its view.
			settle(Long.getLong("app.wait", 500));
			runStartedServices(app);
			follow(app);
			answerDialogs(app);
		}
	}

	/** A finger's tap at the view's centre: the down and the up, sent through its window. */
	public static void touch(View view) {
		// Both events share one down time and fall on the view's centre in window coordinates; for
		// example a view at (100, 200) of 80 × 40 is touched at (140, 220).
		final int[] at = new int[2];
		view.getLocationInWindow(at);
		final long down = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			final MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + view.getWidth() / 2f,
					at[1] + view.getHeight() / 2f, 0);
			// Dispatching through the root lets the hierarchy route the touch as the framework
			// does, so a parent's touch handling sees it too.
			view.getRootView().dispatchTouchEvent(event);
			event.recycle();
		}
	}

	private static String idName(View view) {
		try {
			// getResourceEntryName throws for an id with no resource entry, such as one assigned
			// in code; null then never equals a tap name.
			return view.getResources().getResourceEntryName(view.getId());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Plays the system's part for the activities that the app starts, in the order they were
	 * started; when one that was started for a result finishes, the result goes to its caller.
	 */
	private static void follow(Application app) throws Exception {
		// Up to 10 rounds, so a chain of screens that each start another is followed but cannot go
		// on without end.
		for (int round = 0; round < 10; round++) {
			final List<Intent> started = new ArrayList<Intent>();
			final List<Integer> codes = new ArrayList<Integer>();
			// Each intent is put at the front of the list, reversing the order the shadow hands
			// them back, so started runs in the order the app started them. codes is built the
			// same way, so its indexes pair with started's.
			for (Intent one; first != null && (one = shadowOf(app).getNextStartedActivity()) != null;) {
				started.add(0, one);
				codes.add(0, shadowOf(first).getNextStartedActivityForResult().requestCode);
			}
			for (int i = 0; i < started.size(); i++) {
				// A code below zero opens the screen with no caller; a non-negative one makes the
				// current top its caller.
				open(app, started.get(i), codes.get(i));
				final Intent page = started.get(i);
				// A web page the app hands to the system is shown as the browser covering the app,
				// after open() has already logged the system being asked.
				if (Intent.ACTION_VIEW.equals(page.getAction()) && page.getData() != null
						&& ("http".equals(page.getData().getScheme()) || "https".equals(page.getData().getScheme()))) {
					browserComesBack(page);
				}
			}
			// Another round runs whenever a result was delivered or a screen resumed, since that
			// screen may start further activities.
			if (!returnResults() && started.isEmpty()) {
				return;
			}
		}
	}

	private static void open(Application app, Intent intent, int requestCode) throws Exception {
		// The purchase intent is answered directly, never opened as a screen, but only when
		// started for a result from a screen of the app.
		if (InAppBillingService.ACTION_PURCHASE.equals(intent.getAction()) && requestCode >= 0 && !stack.isEmpty()) {
			answerPurchase(intent, stack.get(stack.size() - 1).controller.get());
			return;
		}
		// An implicit intent resolves through the device's filters; with checkActivities on, one
		// nothing takes resolves to null, and one a device app takes resolves to another package.
		// In both cases the request is only logged.
		final ComponentName component = intent.getComponent() != null ? intent.getComponent()
				: intent.resolveActivity(app.getPackageManager());
		if (component == null || !component.getPackageName().equals(app.getPackageName())) {
			say("-> asks the system to open: " + intent + " " + intent.getExtras());
			if (requestCode >= 0 && System.getProperty("app.image", "").length() > 0
					&& (Intent.ACTION_PICK.equals(intent.getAction()) || MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()))) {
				pickImage(intent, System.getProperty("app.image"));
			}
			return;
		}
		say("-> starts " + component.getClassName() + " " + intent.getExtras());
		// asSubclass throws a ClassCastException when the named class is not an Activity.
		final Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
		final Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		final Screen caller = requestCode < 0 ? null : below;
		// The screen below is paused only once, and not at all when it is already finishing.
		if (below != null && !below.covered && !below.controller.get().isFinishing()) {
			below.covered = true;
			pause(below);
		}
		final ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		if (caller != null) {
			// The calling activity is set before setup(), so getCallingActivity() already answers
			// in onCreate.
			shadowOf(controller.get()).setCallingActivity(caller.controller.get().getComponentName());
		}
		// setup() runs create, start, post-create, resume and makes it visible.
		controller.setup();
		if (first == null) {
			first = controller.get();
		}
		stack.add(new Screen(controller, caller, intent));
		// The settle lets onCreate's posted and background work finish before the orientation and
		// surfaces are handled.
		settle(2000);
		showScreen(controller);
	}

	/**
	 * Plays Google Play's purchase screen, started for a result: the billing stand-in's own screen
	 * answers its intent (the user does not pay), and the answer goes to the caller.
	 */
	private static void answerPurchase(Intent intent, Activity caller) throws Exception {
		// InAppBillingService.answer builds the reply; receiveResult delivers it to
		// onActivityResult with the request code the caller used for this intent.
		final Intent answer = InAppBillingService.answer(intent);
		say("-> Google Play's purchase screen answers " + answer.getExtras() + " to " + caller.getClass().getName());
		shadowOf(caller).receiveResult(intent, Activity.RESULT_OK, answer);
		settle(2000);
	}

	/**
	 * Plays the gallery or the camera that the top screen asked for a picture, and the user, who
	 * picks app.image: the gallery answers with the picture's entry in the media store; the
	 * camera writes it to the entry the app gave it (EXTRA_OUTPUT, its file's as the media store
	 * scanned it) and, as it does then, answers without data.
	 */
	private static void pickImage(Intent intent, String image) throws Exception {
		Intent answer = null;
		if (Intent.ACTION_PICK.equals(intent.getAction())) {
			// A pick answers with the image's media store entry. A capture instead copies the
			// image over the file behind EXTRA_OUTPUT, which must be an entry this store handed
			// out, since file() finds it by its id.
			answer = new Intent().setData(mediaStore.entry(new File(image)));
		} else {
			Files.copy(Paths.get(image), mediaStore.file((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		final Activity caller = stack.get(stack.size() - 1).controller.get();
		// For a capture the answer is null, so the result carries no data, and the log shows none.
		say("-> the user " + (answer == null ? "takes " : "picks ") + image + ": returns result " + Activity.RESULT_OK + " "
				+ (answer == null ? "" : answer.getData()) + " to " + caller.getClass().getName());
		shadowOf(caller).receiveResult(intent, Activity.RESULT_OK, answer);
		settle(2000);
	}

	/**
	 * Plays the browser that shows a page the app opened, and the user coming back from it: the
	 * app's top screen is covered (paused, its window loses the focus and its surfaces, stopped
	 * and its window hidden, as ActivityThread hides a stopped activity's), and after app.wait it
	 * is shown again (restarted, resumed, made visible, its window focused), its views seeing each
	 * change.
	 */
	private static void browserComesBack(Intent page) throws Exception {
		final Screen top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		// A screen already covered or finishing is left alone: only a visible top screen is
		// covered by the browser.
		if (top == null || top.covered || top.controller.get().isFinishing()) {
			return;
		}
		final Activity activity = top.controller.get();
		say("-> the browser shows " + page.getData() + " over " + activity.getClass().getName());
		pause(top);
		top.controller.stop();
		// Hiding the decor view keeps collectText from reading the screen while it is stopped;
		// visible() later makes it visible again.
		activity.getWindow().getDecorView().setVisibility(View.INVISIBLE);
		settle(Long.getLong("app.wait", 500));
		say("-> the user comes back from the browser to " + activity.getClass().getName());
		top.controller.restart().resume().visible();
		showScreen(top.controller);
	}

	/** A covered activity is paused, loses the focus and its surfaces, as on a device. */
	private static void pause(Screen screen) {
		// Focus is taken away only from a window that is attached, matching the same check before
		// focus is given in showScreen.
		screen.controller.pause();
		if (screen.controller.get().getWindow().getDecorView().isAttachedToWindow()) {
			screen.controller.windowFocusChanged(false);
		}
		final List<View> views = new ArrayList<View>();
		collectViews(screen.controller.get().getWindow().getDecorView(), views);
		for (View view : views) {
			// GLSurfaceViews are skipped here as in showScreen, which brings them up through their
			// renderer, not the holder's callbacks.
			if (view instanceof SurfaceView && !(view instanceof GLSurfaceView)) {
				for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
					callback.surfaceDestroyed(((SurfaceView) view).getHolder());
				}
			}
		}
	}

	/** Takes the finished activities off the stack; a result goes to the caller, which goes on. */
	private static boolean returnResults() throws Exception {
		boolean returned = false;
		// Walking from the top down lets removing index i leave the indexes still to visit
		// unchanged.
		for (int i = stack.size() - 1; i >= 0; i--) {
			final Screen screen = stack.get(i);
			if (screen.controller.get().isFinishing()) {
				stack.remove(i);
				// The result goes only to a caller still on the stack; a caller that has finished
				// as well gets nothing.
				if (screen.caller != null && stack.contains(screen.caller)) {
					final ShadowActivity done = shadowOf(screen.controller.get());
					say("-> returns result " + done.getResultCode() + " " + (done.getResultIntent() == null ? ""
							: done.getResultIntent().getExtras()) + " to " + screen.caller.controller.get().getClass().getName());
					shadowOf(screen.caller.controller.get()).receiveResult(screen.intent, done.getResultCode(), done.getResultIntent());
					settle(2000);
					returned = true;
				}
			}
		}
		// The top after removals is resumed and shown again only if it had been covered, which
		// also counts as progress for follow().
		final Screen top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (top != null && top.covered) {
			// The activity below comes back.
			top.covered = false;
			top.controller.resume();
			showScreen(top.controller);
			returned = true;
		}
		return returned;
	}

	/**
	 * Plays the user on the dialogs shown: prints each new one and presses the next button of
	 * app.press on it, if any is left.
	 */
	private static void answerDialogs(Application app) throws Exception {
		// Each pass copies the shown dialogs, since pressing may show or dismiss some. After a
		// press the pass breaks and starts over. The loop ends on a pass that presses nothing. A
		// new dialog with no presses left is printed and marked seen, but left as it is.
		for (boolean found = true; found;) {
			found = false;
			for (Dialog dialog : new ArrayList<Dialog>(ShadowDialog.getShownDialogs())) {
				if (dialog.isShowing() && seen.add(dialog)) {
					say("dialog:");
					printText(dialog.getWindow().getDecorView());
					if (!presses.isEmpty()) {
						// A button of an AlertDialog by its kind, any other by its text.
						final String press = presses.poll();
						View button = null;
						// "positive", "negative" and "neutral" pick an AlertDialog's buttons by
						// kind; any other text, or any dialog that is not an AlertDialog, matches
						// the last TextView with that exact text.
						if (dialog instanceof AlertDialog && press.matches("positive|negative|neutral")) {
							button = ((AlertDialog) dialog).getButton(press.equals("positive") ? DialogInterface.BUTTON_POSITIVE
									: press.equals("negative") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL);
						} else {
							final List<View> views = new ArrayList<View>();
							collectViews(dialog.getWindow().getDecorView(), views);
							for (View view : views) {
								if (view instanceof TextView && press.contentEquals(((TextView) view).getText())) {
									button = view;
								}
							}
						}
						View item = button;
						// Climbs to the direct child of a ListView, so a press on a list row picks
						// the row, not a click on its text.
						while (item != null && item.getParent() instanceof View && !(item.getParent() instanceof ListView)) {
							item = (View) item.getParent();
						}
						// A press with no shown match is still used up, so the next press goes to
						// the next dialog.
						if (button == null || !button.isShown()) {
							say("-> presses " + press + ": the dialog has no such button");
						} else if (item != null && item.getParent() instanceof ListView) {
							// An item of the dialog's list.
							final ListView list = (ListView) item.getParent();
							say("-> picks " + press);
							list.performItemClick(item, list.getPositionForView(item), list.getItemIdAtPosition(list.getPositionForView(item)));
						} else {
							say("-> presses " + press);
							button.performClick();
						}
						// The same chain as between taps: settle, run services, open started
						// screens, before the pass starts over.
						settle(Long.getLong("app.wait", 500));
						runStartedServices(app);
						follow(app);
						found = true;
						break;
					}
				}
			}
		}
	}

	/** Presses the item of the top screen's options menu, as the activity builds it. */
	private static void menuPress(int id) {
		// The menu is built fresh each time, through the same panel calls the framework makes, so
		// what onPrepareOptionsMenu hides or changes shows here. Items are searched at the top
		// level and one level of submenus.
		final Activity activity = stack.get(stack.size() - 1).controller.get();
		final Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = menu.findItem(id);
		for (int i = 0; item == null && i < menu.size(); i++) {
			if (menu.getItem(i).hasSubMenu()) {
				item = menu.getItem(i).getSubMenu().findItem(id);
			}
		}
		if (item == null) {
			say("-> the menu of " + activity.getClass().getName() + " has no item " + id);
			return;
		}
		say("-> presses menu item " + id + " " + item.getTitle());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}

	/**
	 * Plays the page's script: calls the method of that name on the JavaScript interface of a
	 * WebView on the top screen, on a thread of its own as WebView's bridge does.
	 */
	private static void pageCall(Application app, String call) throws Exception {
		// Interfaces are looked up on every WebView of the top screen and its shown dialogs, in
		// view order; the first interface that has a method of that name and argument count takes
		// the call.
		final List<View> views = new ArrayList<View>();
		collectViews(stack.get(stack.size() - 1).controller.get().getWindow().getDecorView(), views);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				collectViews(dialog.getWindow().getDecorView(), views);
			}
		}
		// ShadowWebView keeps added interfaces in this private field; its values are the objects
		// added with addJavascriptInterface.
		final Field interfaces = ShadowWebView.class.getDeclaredField("javascriptInterfaces");
		interfaces.setAccessible(true);
		for (View view : views) {
			if (view instanceof WebView) {
				for (Object bridge : ((Map<?, ?>) interfaces.get(Shadow.extract(view))).values()) {
					if (invoke(app, bridge, call, "page call " + call)) {
						// What the app hands back to the page, as a script it loads or runs.
						settle(Long.getLong("app.wait", 500));
						// The cast works because this class installs LoadingWebView, a
						// PostingWebView, as the WebView shadow.
						final PostingWebView page = Shadow.extract(view);
						say("  the page now has " + page.getLastLoadedUrl()
								+ (page.getLastEvaluatedJavascript() == null ? "" : ", ran " + page.getLastEvaluatedJavascript()));
						return;
					}
				}
			}
		}
		say("page call " + call + ": no page on the screen has it");
	}

	/**
	 * Plays the system's part for the screen, which Robolectric leaves out: turns it as the
	 * activity asks, gives its window the focus and brings up the surfaces of its views.
	 */
	private static void showScreen(ActivityController<? extends Activity> controller) throws Exception {
		Activity activity = controller.get();
		// Only exact landscape or portrait requests turn the screen; sensor and other modes are
		// left at the current configuration.
		final int asked = activity.getRequestedOrientation();
		final boolean land = asked == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		if (!activity.isFinishing() && (land || asked == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
				&& land != (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
			// For example, an activity asking for landscape on a portrait configuration gets
			// "+land". The configuration change may make a new activity instance, so it is read
			// again from the controller.
			RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
			controller.configurationChange();
			settle(2000);
			activity = controller.get();
		}
		final List<View> views = new ArrayList<View>();
		collectViews(activity.getWindow().getDecorView(), views);
		for (View view : views) {
			if (view instanceof GLSurfaceView) {
				// This host has no GPU: the view's renderer gets its surface here, from a driver that
				// names itself.
				final Field renderer = GLSurfaceView.class.getDeclaredField("mRenderer");
				renderer.setAccessible(true);
				((GLSurfaceView.Renderer) renderer.get(view)).onSurfaceCreated((GL10) Proxy.newProxyInstance(
						GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, new InvocationHandler() {
							public Object invoke(Object proxy, Method method, Object[] args) {
								return ((Integer) args[0]) == GL10.GL_VENDOR ? "Robolectric" : "host without GPU";
							}
						}), null);
			} else if (view instanceof SurfaceView) {
				// Each holder callback hears surfaceCreated then surfaceChanged with the view's
				// current size, which is 0 × 0 for a view not laid out yet.
				for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
					callback.surfaceCreated(((SurfaceView) view).getHolder());
					callback.surfaceChanged(((SurfaceView) view).getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
				}
			}
		}
		if (activity.getWindow().getDecorView().isAttachedToWindow()) {
			controller.windowFocusChanged(true);
		}
		// The settle lets work started by focus or the new surfaces run before the screen's text
		// is printed.
		settle(1500);
		say("screen of " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : "") + ":");
		printText(activity.getWindow().getDecorView());
	}

	// Pre-order and depth-first: a parent comes before its children, so later code that keeps the
	// last match prefers the deepest, latest view.
	private static void collectViews(View view, List<View> views) {
		views.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectViews(((ViewGroup) view).getChildAt(i), views);
			}
		}
	}

	/**
	 * Plays the system's alarm list, as the device's settings show it: prints the alarms set
	 * (time, action, extras) when they have changed.
	 */
	private static void printAlarms(Application app) {
		final List<String> lines = new ArrayList<String>();
		// An alarm set with a listener has no PendingIntent and is shown by its tag instead of its
		// action and extras.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			final Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
			lines.add(Instant.ofEpochMilli(alarm.triggerAtTime) + " " + (intent == null ? alarm.getTag()
					: intent.getAction() + " " + intent.getExtras()));
		}
		// Printing happens only when the list's text differs from the last printed, so a step that
		// changes no alarm prints nothing.
		if (!lines.toString().equals(alarmsShown)) {
			alarmsShown = lines.toString();
			say("alarms set:" + (lines.isEmpty() ? " none" : ""));
			for (String line : lines) {
				say("  " + line);
			}
		}
	}

	/**
	 * Plays the system's part for the services that the app starts: runs each IntentService of
	 * this app (waiting for its work on its own thread) and its foreground service, one instance
	 * of each as on a device, which gets the later start commands; a push REGISTER request goes
	 * to the push service stand-in.
	 */
	public static void runStartedServices(Application app) throws Exception {
		Intent service;
		// Each started service is handled before the next is taken. Services of other packages,
		// and the app's services that are neither IntentService subclasses nor ForegroundService,
		// are only logged.
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			say("-> starts service " + service);
			if (PushService.REGISTER.equals(service.getAction())) {
				say("   push service answers with registration id " + PushService.register(app, service));
			} else if (service.getComponent() != null && service.getComponent().getPackageName().equals(app.getPackageName())) {
				final Class<?> type = Class.forName(service.getComponent().getClassName());
				if (IntentService.class.isAssignableFrom(type) || type == ForegroundService.class) {
					ServiceController<? extends Service> running = services.get(type);
					// One instance per class is reused, except when it belongs to another
					// Application object; that one is built again for this app.
					if (running == null || running.get().getApplication() != app) {
						running = Robolectric.buildService(type.asSubclass(Service.class), service).create();
						services.put(type, running);
					}
					// startCommand with flags 0 and start id 1 delivers the intent to
					// onStartCommand, which for an IntentService hands it to its worker thread.
					running.withIntent(service).startCommand(0, 1);
				}
			}
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				// IntentService names its worker thread "IntentService[…]"; idling those loopers
				// runs the queued work now, and the main looper then runs what the work posted
				// back.
				if (looper.getThread().getName().startsWith("IntentService[") && looper.getThread().isAlive()) {
					shadowOf(looper).idle();
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void say(String line) {
		System.out.println(line);
	}

	private static void addExtras(Intent intent, String extras) {
		// Pairs are comma-separated, with a type suffix on the key. For example
		// "a=1,n:i=5,f:b=true,l:a=x|y" puts the string "1", the int 5, the boolean true and the
		// array {"x","y"}. A key with no "=" gets an empty string; values cannot hold commas.
		for (String pair : extras.split(",")) {
			if (pair.length() == 0) {
				continue;
			}
			final String[] kv = pair.split("=", 2);
			final String value = kv.length > 1 ? kv[1] : "";
			if (kv[0].endsWith(":b")) {
				intent.putExtra(kv[0].substring(0, kv[0].length() - 2), Boolean.parseBoolean(value));
			} else if (kv[0].endsWith(":i")) {
				intent.putExtra(kv[0].substring(0, kv[0].length() - 2), Integer.parseInt(value));
			} else if (kv[0].endsWith(":a")) {
				intent.putExtra(kv[0].substring(0, kv[0].length() - 2), value.split("\\|"));
			} else {
				intent.putExtra(kv[0], value);
			}
		}
	}

	/** Runs the main looper and lets background work finish, for about the given time. */
	static void settle(long millis) throws InterruptedException {
		// The do-while runs at least one 50 ms slice, even for 0 ms; app.wait's default of 500
		// gives about ten.
		final long end = System.currentTimeMillis() + millis;
		do {
			// The main looper's clock goes on with this thread's, so delayed work runs in time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// The real sleep gives the app's background threads time to run between the looper's
			// slices.
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		// A last idle runs whatever those threads posted during the final slice.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Plays the engine: calls the named method of the named extension, through the
	 * ExtensionManager that the app handed to the engine, on a thread of its own as the engine
	 * does, and prints what it returns. The extensions the engine makes itself are made as it
	 * makes them: Name(args).method(...) makes a new one, which the following Name.method(...)
	 * calls use.
	 */
	private static void engineCall(Application app, String call) throws Exception {
		// {game} stands for the running game's folder, as the engine gives its files' paths.
		call = call.replace("{game}", GameInfo.getInstance().getRootDir() + "/" + GameInfo.getInstance().getAppId());
		// Group 1 is the extension's name, group 2 the optional constructor arguments, group 3 the
		// method call. For example "MyHttp(a,1).get(x)" gives MyHttp, "a,1" and "get(x)";
		// "MyHttp.get(x)" leaves group 2 null.
		final Matcher parts = Pattern.compile("(\\w+)(?:\\((.*?)\\))?\\.(\\w+\\(.*\\))").matcher(call);
		if (!parts.matches()) {
			say("engine call " + call + ": not Extension.method(args)");
			return;
		}
		final String name = parts.group(1);
		// Constructor arguments always mean a new instance, so the ExtensionManager is asked only
		// for a plain Name.method(...) call, under its method name getExtensonByName as it stands.
		Object extension = parts.group(2) != null || Runtime.getExtensionManager() == null ? null
				: Runtime.getExtensionManager().getExtensonByName(name);
		// A new instance is made from the extension package's class when arguments are given, or
		// when none exists yet. Every public constructor with the same argument count is used in
		// turn, and the last one made is the one kept in made.
		if (extension == null && (parts.group(2) != null || !made.containsKey(name))) {
			final String[] args = parts.group(2) == null || parts.group(2).length() == 0 ? new String[0] : parts.group(2).split(",");
			for (Constructor<?> constructor : Class.forName("com.galsanix.vividruntime.launcher.extension." + name).getConstructors()) {
				if (constructor.getParameterTypes().length == args.length) {
					final Object[] values = new Object[args.length];
					for (int i = 0; i < args.length; i++) {
						values[i] = convert(constructor.getParameterTypes()[i], args[i].trim());
					}
					say("-> the engine makes new " + name + Arrays.toString(values));
					made.put(name, constructor.newInstance(values));
				}
			}
		}
		if (extension == null) {
			extension = made.get(name);
		}
		// The message covers both no instance at all and an instance without that method, since
		// invoke answers false then.
		if (extension == null || !invoke(app, extension, parts.group(3), "engine call " + call)) {
			say("engine call " + call + ": no such extension or method");
		}
	}

	/**
	 * Calls the method named in call (method(arg,...)) on target, on a thread of its own while
	 * the main looper runs, answering a dialog that it waits on; prints what it returns and the
	 * values of an int[] argument. False when target has no such method.
	 */
	private static boolean invoke(Application app, final Object target, String call, String label) throws Exception {
		// The name runs to the first "(" and the arguments to the last ")", so parentheses inside
		// arguments are kept.
		final String name = call.substring(0, call.indexOf('('));
		final String argText = call.substring(call.indexOf('(') + 1, call.lastIndexOf(')'));
		final String[] args = splitArgs(argText);
		Method method = null;
		// getMethods includes inherited public methods. When several share the name and argument
		// count, the last one listed is taken, and its parameter types decide the conversion.
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				method = m;
			}
		}
		if (method == null) {
			return false;
		}
		final Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			values[i] = convert(method.getParameterTypes()[i], args[i].trim());
		}
		final Method chosen = method;
		// setAccessible lets a public method of a class that is not itself public be called
		// through reflection.
		chosen.setAccessible(true);
		// The thread is named "JavaBridge" for page calls and "engine" for engine calls.
		final Thread caller = new Thread(label.startsWith("page") ? "JavaBridge" : "engine") {
			public void run() {
				try {
					final Object result = chosen.invoke(target, values);
					// A byte[] (MyHttp.getBody) is printed as its text.
					results.put(this, result instanceof byte[] ? new String((byte[]) result, StandardCharsets.UTF_8) : String.valueOf(result));
				} catch (Exception e) {
					results.put(this, String.valueOf(e.getCause() != null ? e.getCause() : e));
				}
			}
		};
		caller.start();
		waitFor(caller);
		// A call still running after the first wait is usually blocked on a dialog or a screen it
		// opened; its dialogs are answered and it is given one more wait.
		if (caller.isAlive()) {
			say(label + " waits");
			answerDialogs(app);
			waitFor(caller);
		}
		// Every call goes into waiting; report() right after removes it again if its thread has
		// ended, so only blocked calls stay listed.
		waiting.put(caller, label);
		// The converted arguments are passed on, so an int[] the method wrote into prints with its
		// new values.
		report(values);
		return true;
	}

	/** Prints what the calls that have ended returned, and the values of their int[] arguments. */
	private static void report(Object... values) {
		// A copy of the keys allows removing finished calls while iterating.
		for (Thread one : new ArrayList<Thread>(waiting.keySet())) {
			if (!one.isAlive()) {
				say(waiting.remove(one) + " returned " + results.get(one));
			}
		}
		for (Object value : values) {
			if (value instanceof int[]) {
				say("  int[] now " + Arrays.toString((int[]) value));
			}
		}
	}

	/**
	 * Runs the main looper while a call lasts, for at most 5 s, or until it starts an activity or
	 * shows a dialog, which it may wait on.
	 */
	private static void waitFor(Thread engine) throws InterruptedException {
		final long end = System.currentTimeMillis() + 5000;
		// The count of dialogs shown so far is taken first, so any new dialog, or a started
		// activity that peek leaves queued for follow(), ends the wait early.
		final int dialogs = ShadowDialog.getShownDialogs().size();
		while (engine.isAlive() && System.currentTimeMillis() < end && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null
				&& ShadowDialog.getShownDialogs().size() == dialogs) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * The device as a device has it: the manifest's permissions granted, as an install grants
	 * them at the app's target SDK; a back camera; an accelerometer; GPS, which has a fix; a
	 * media player that reads the sound and movie files it is given; a media store.
	 */
	private static void device(Application app) throws Exception {
		// Every permission the manifest requests is granted, as at install on a device.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		final Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// The back camera gets id 0, the id Camera.open() with no argument opens.
		ShadowCamera.addCameraInfo(0, back);
		shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The device's own apps take their intents; an activity that no installed app has is not
		// found, as on a device.
		shadowOf(app).checkActivities(true);
		// Each call registers one activity and one filter. The email and messaging activities are
		// registered twice with different filters, which addActivityIfNotPresent merges on one
		// activity.
		deviceApp(app, "com.android.browser/.BrowserActivity", Intent.ACTION_VIEW, "http https", null);
		deviceApp(app, "com.android.vending/.AssetBrowserActivity", Intent.ACTION_VIEW, "market", null);
		deviceApp(app, "com.android.vending/.billing.PurchaseActivity", "com.android.vending.billing.PURCHASE", null, null);
		deviceApp(app, "com.android.email/.activity.MessageCompose", Intent.ACTION_SENDTO, "mailto", null);
		deviceApp(app, "com.android.email/.activity.MessageCompose", Intent.ACTION_SEND, null, "text/plain");
		deviceApp(app, "com.android.mms/.ui.ComposeMessageActivity", Intent.ACTION_VIEW, "sms smsto", null);
		deviceApp(app, "com.android.mms/.ui.ComposeMessageActivity", Intent.ACTION_SENDTO, "sms smsto", null);
		deviceApp(app, "com.google.android.youtube/.WatchActivity", Intent.ACTION_VIEW, "http https vnd.youtube", null);
		deviceApp(app, "com.android.gallery3d/.app.Gallery", Intent.ACTION_PICK, null, "image/*");
		deviceApp(app, "com.android.camera/.Camera", android.provider.MediaStore.ACTION_IMAGE_CAPTURE, null, null);
		deviceApp(app, "com.android.packageinstaller/.PackageInstallerActivity", Intent.ACTION_VIEW, null,
				"application/vnd.android.package-archive");
		deviceApp(app, "com.android.packageinstaller/.UninstallerActivity", Intent.ACTION_DELETE, "package", null);
		deviceApp(app, "android/com.android.internal.app.ChooserActivity", Intent.ACTION_CHOOSER, null, null);
		// The other apps installed (app.apps): each activity, started by name, and the views of its
		// URL schemes.
		for (String other : System.getProperty("app.apps", "").split("\\|")) {
			if (other.length() > 0) {
				deviceApp(app, other.split(":")[0], Intent.ACTION_MAIN, null, null);
			}
			if (other.indexOf(':') > 0) {
				deviceApp(app, other.split(":")[0], Intent.ACTION_VIEW, other.split(":")[1].replace(',', ' '), null);
			}
		}
		// Every data source the app gives the media player as a file descriptor is renamed by
		// mediaData, which registers the matching info or failure under that name first.
		DataSource.setFileDescriptorTransform(StartApp::mediaData);
		// The provider is created under MediaStore's authority, so the app's MediaStore calls
		// through its resolver reach it.
		mediaStore = Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY).get();
	}

	/** An activity of an app the device has, with the intents it takes (its schemes or its type). */
	private static void deviceApp(Application app, String name, String action, String schemes, String type) throws Exception {
		// unflattenFromString expands a leading dot in the class name against the package, so
		// "com.android.camera/.Camera" names com.android.camera.Camera.
		final ComponentName component = ComponentName.unflattenFromString(name);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
		final android.content.IntentFilter filter = new android.content.IntentFilter(action);
		// Implicit startActivity only matches filters with the DEFAULT category, so each filter
		// adds it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String scheme : schemes == null ? new String[0] : schemes.split(" ")) {
			filter.addDataScheme(scheme);
		}
		if (type != null) {
			filter.addDataType(type);
		}
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	// Set by device(); pickImage reads it when the app asks for a picture.
	private static MediaStoreProvider mediaStore;

	/**
	 * The device's media store, as far as the gallery and the camera use it: a file that is
	 * scanned (as a file given to the camera is), added to the gallery or picked there by the
	 * user gets its entry, content://media/external/images/media/N, which opens the file.
	 */
	public static class MediaStoreProvider extends LegacyMediaStore {
		/**
		 * An entry's id is the file's index plus 1, so ids start at 1, and a file given again
		 * keeps its first id. For example the first file is …/media/1, the second …/media/2, and
		 * the first again …/media/1.
		 */
		private final List<File> files = new ArrayList<File>();

		Uri entry(final File file) {
			if (!files.contains(file)) {
				files.add(file);
			}
			final Uri entry = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.indexOf(file) + 1);
			// The app's resolver opens it through Robolectric's own streams, not openFile.
			shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(entry, () -> {
				try {
					return new FileInputStream(file);
				} catch (FileNotFoundException e) {
					throw new IllegalStateException(e);
				}
			});
			return entry;
		}

		File file(Uri entry) {
			// The inverse of entry(): id 2 gives files.get(1). An id this store never handed out
			// throws.
			return files.get((int) ContentUris.parseId(entry) - 1);
		}

		/** MediaStore.scanFile's call: answers with the scanned file's entry. */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			final Bundle out = new Bundle();
			// arg carries the scanned file's path, and any method name gets the same answer.
			out.putParcelable(Intent.EXTRA_STREAM, entry(new File(arg)));
			return out;
		}

		/** A file added to the gallery: its entry. */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The file's path comes from the DATA column of the values inserted.
			return entry(new File(values.getAsString(MediaStore.MediaColumns.DATA)));
		}
	}

	/**
	 * The device's media player reading the file it is given, from the offset: a sound that it
	 * decodes (WAV) or an MP4/3GP movie is known with its length, read from its header; other data
	 * fails to prepare, as on a device. Names the data source by what it read.
	 */
	private static String mediaData(FileDescriptor fd, long offset) {
		// length stays -1 unless a duration is read; any exception on the way, such as data that
		// is neither kind, leaves it there.
		long length = -1;
		try {
			// Read at the offset without moving the app's descriptor, and left open: the app owns it.
			final FileChannel file = new FileInputStream(fd).getChannel();
			// The whole rest of the file from the offset is read into one buffer.
			final ByteBuffer data = ByteBuffer.allocate((int) (file.size() - offset));
			file.read(data, offset);
			// ISO-8859-1 maps each byte to one char, so the index of the header's name is its byte
			// offset.
			final int movie = new String(data.array(), StandardCharsets.ISO_8859_1).indexOf("mvhd");
			// A movie needs the fixed marker at byte 4 and the movie header found after byte 0;
			// everything else is tried as a sound.
			if (data.getInt(4) == 0x66747970 && movie > 0) {
				// The movie header's time scale and duration (32-bit, or 64-bit in version 1).
				final boolean wide = data.get(movie + 4) == 1;
				// Version 0 has 4-byte fields, time scale at +16 and duration at +20, the duration
				// read unsigned; version 1 has 8-byte dates, time scale at +24 and duration at
				// +28. For example duration 3000 at time scale 600 gives 3000 × 1000 / 600 = 5000
				// ms.
				length = (wide ? data.getLong(movie + 28) : data.getInt(movie + 20) & 0xffffffffL) * 1000
						/ data.getInt(movie + (wide ? 24 : 16));
			} else {
				final AudioFileFormat sound = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(data.array()));
				// For example 88200 frames at 44100 frames per second give 2000 ms. A length the
				// header leaves unknown is negative here and makes the media unreadable.
				length = (long) (sound.getFrameLength() * 1000L / sound.getFormat().getFrameRate());
			}
		} catch (Exception e) {
			// not media that the player reads
		}
		// The name holds only the length, so two files of the same length share one data source
		// and its info.
		final String source = length < 0 ? "unreadable media" : "media of " + length + " ms";
		if (length < 0) {
			// The registered exception makes prepare fail; media info gives the duration with no
			// preparation delay.
			ShadowMediaPlayer.addException(DataSource.toDataSource(source), new IOException("Prepare failed.: status=0x1"));
		} else {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo((int) length, 0));
		}
		return source;
	}

	/** The device's camera: the picture it takes is a JPEG of the picture size that the app set. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		@RealObject
		private Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// The picture is a blank bitmap at the picture size from the camera's parameters,
			// compressed to JPEG at quality 90.
			final Camera.Size size = camera.getParameters().getPictureSize();
			final ByteArrayOutputStream picture = new ByteArrayOutputStream();
			Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, picture);
			// Callbacks run in the framework's order, shutter, raw, then JPEG, on the calling
			// thread. The raw callback gets null data, and any callback the app passed as null is
			// skipped.
			if (shutter != null) {
				shutter.onShutter();
			}
			if (raw != null) {
				raw.onPictureTaken(null, camera);
			}
			if (jpeg != null) {
				jpeg.onPictureTaken(picture.toByteArray(), camera);
			}
		}
	}

	/**
	 * The device's sensors report to the app's listeners: the accelerometer reads a device lying
	 * flat, and the GPS gives its fix; the camera that the app asked to focus (for a picture)
	 * has focused.
	 */
	private static void deviceReports(Application app) {
		final SensorManager sensors = app.getSystemService(SensorManager.class);
		// The reading goes only to registered listeners; 9.81 on the z axis alone is gravity
		// straight down through the screen.
		if (!shadowOf(sensors).getListeners().isEmpty()) {
			say("-> the accelerometer reports 0, 0, 9.81");
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
					sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { 0f, 0f, 9.81f }).build());
		}
		final LocationManager locations = app.getSystemService(LocationManager.class);
		for (String provider : locations.getAllProviders()) {
			// Every provider with update listeners gets the same fixed fix with 10 m accuracy,
			// stamped with the current time.
			if (!shadowOf(locations).getLocationUpdateListeners(provider).isEmpty()) {
				final Location fix = new Location(provider);
				fix.setLatitude(35.6812);
				fix.setLongitude(139.7671);
				fix.setAccuracy(10f);
				fix.setTime(System.currentTimeMillis());
				say("-> " + provider + " reports its fix " + fix.getLatitude() + "," + fix.getLongitude());
				shadowOf(locations).simulateLocation(fix);
			}
		}
		final List<View> views = new ArrayList<View>();
		if (!stack.isEmpty()) {
			collectViews(stack.get(stack.size() - 1).controller.get().getWindow().getDecorView(), views);
		}
		for (View view : views) {
			// Only CameraPreview views on the top screen are checked; a focus request is answered
			// as a success through its callback.
			final Camera camera = view instanceof CameraPreview ? ((CameraPreview) view).camera : null;
			if (camera != null && shadowOf(camera).hasRequestedAutoFocus()) {
				say("-> the camera has focused");
				shadowOf(camera).invokeAutoFocusCallback(true, camera);
			}
		}
		// Idling runs whatever the listeners posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Splits arguments at the commas that are not inside a JSON text's brackets or strings. */
	private static String[] splitArgs(String text) {
		// For example `a,{"x":[1,2]},"b,c"` splits into `a`, `{"x":[1,2]}` and `"b,c"`. Empty text
		// gives no arguments, so "f()" matches a method with none. A quote counts as escaped only
		// when the single char before it is a backslash.
		final List<String> args = new ArrayList<String>();
		int depth = 0;
		boolean quoted = false;
		int from = 0;
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			if (c == '"' && (i == 0 || text.charAt(i - 1) != '\\')) {
				quoted = !quoted;
			} else if (!quoted && (c == '[' || c == '{')) {
				depth++;
			} else if (!quoted && (c == ']' || c == '}')) {
				depth--;
			} else if (!quoted && depth == 0 && c == ',') {
				args.add(text.substring(from, i));
				from = i + 1;
			}
		}
		// Text ending in a comma gives a last empty argument: "a," splits into "a" and "".
		if (text.length() > 0) {
			args.add(text.substring(from));
		}
		return args.toArray(new String[0]);
	}

	// Primitives are parsed from the text, and an int[] from "|"-separated numbers, so "1|2|3"
	// gives {1, 2, 3}. Any other parameter type gets the text as written, quotes included, and a
	// boolean is true only for "true" in any case.
	private static Object convert(Class<?> type, String text) {
		if (type == int.class) {
			return Integer.parseInt(text);
		} else if (type == long.class) {
			return Long.parseLong(text);
		} else if (type == float.class) {
			return Float.parseFloat(text);
		} else if (type == double.class) {
			return Double.parseDouble(text);
		} else if (type == boolean.class) {
			return Boolean.parseBoolean(text);
		} else if (type == int[].class) {
			final String[] parts = text.split("\\|");
			final int[] values = new int[parts.length];
			for (int i = 0; i < parts.length; i++) {
				values[i] = Integer.parseInt(parts[i].trim());
			}
			return values;
		}
		return text;
	}

	private static void printText(View view) {
		final List<String> lines = new ArrayList<String>();
		collectText(view, lines);
		for (String line : lines) {
			say("  " + line);
		}
	}

	private static void collectText(View view, List<String> lines) {
		// A view that is not VISIBLE hides its whole subtree, which is how a stopped screen with a
		// hidden decor view prints nothing.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof WebView) {
			final PostingWebView page = Shadow.extract(view);
			// A WebView prints as its last loaded URL and, after a postUrl, the posted URL and
			// data that PostingWebView recorded.
			lines.add("[web page " + page.getLastLoadedUrl()
					+ (page.postedUrl == null ? "" : ", posted " + page.postedUrl + " " + page.postedData) + "]");
		}
		if (view instanceof TextView) {
			final CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				lines.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectText(group.getChildAt(i), lines);
			}
		}
	}

	/**
	 * The device's WebView loading its pages, which Robolectric's shadow leaves out (the shadow of
	 * StartApp's WebViews, keeping what PostingWebView keeps): each loadUrl and postUrl runs the
	 * client's onPageStarted, then, for a page on the stub server's host, fetches it (GET, or POST
	 * with the posted body, with the cookies a WebView sends and keeps) and runs onPageFinished,
	 * after onReceivedError for a 4xx/5xx or refused answer; a page elsewhere just starts and
	 * finishes. The fetch runs on a thread of its own; the client hears of it on the main looper.
	 */
	@Implements(WebView.class)
	public static class LoadingWebView extends PostingWebView {
		/**
		 * The real WebView this shadow belongs to, passed to the client's callbacks.
		 */
		@RealObject
		private WebView view;

		@Override
		@Implementation
		protected void loadUrl(String url, Map<String, String> headers) {
			// super records the load first, so getLastLoadedUrl already shows this page when the
			// client hears of it.
			super.loadUrl(url, headers);
			load(url, headers, null);
		}

		@Override
		@Implementation
		protected void postUrl(String url, byte[] postData) {
			super.postUrl(url, postData);
			load(url, null, postData);
		}

		private void load(final String url, final Map<String, String> headers, final byte[] body) {
			if (url.startsWith("javascript:")) {
				// A script run in the page: no page loads.
				return;
			}
			// Both the start and the end are posted to the main looper, the start first, so the
			// client always hears onPageStarted before onPageFinished.
			final Handler main = new Handler(Looper.getMainLooper());
			main.post(new Runnable() {
				public void run() {
					if (getWebViewClient() != null) {
						getWebViewClient().onPageStarted(view, url, null);
					}
				}
			});
			final Uri page = Uri.parse(url);
			if (!("localhost".equals(page.getHost()) || "127.0.0.1".equals(page.getHost())) || page.getPort() != StubServer.getPort()) {
				answer(main, url, 200);
				return;
			}
			new Thread("page " + url) {
				public void run() {
					int status;
					try {
						// The request carries the cookies CookieManager holds for the URL,
						// including a session set by app.session, plus the caller's headers; a
						// body makes it a form-encoded POST.
						final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
						if (CookieManager.getInstance().getCookie(url) != null) {
							connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
						}
						if (headers != null) {
							for (Map.Entry<String, String> header : headers.entrySet()) {
								connection.setRequestProperty(header.getKey(), header.getValue());
							}
						}
						if (body != null) {
							connection.setDoOutput(true);
							connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
							connection.getOutputStream().write(body);
						}
						// getResponseCode does not throw on 4xx or 5xx answers, so those go to
						// answer() as error statuses; a refused connection throws and becomes -1.
						status = connection.getResponseCode();
						final List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
						// Cookies the server sets are stored under the page's URL, so later pages
						// and the app see them, as a WebView keeps them.
						for (String cookie : cookies == null ? Collections.<String>emptyList() : cookies) {
							CookieManager.getInstance().setCookie(url, cookie);
						}
						connection.disconnect();
					} catch (Exception e) {
						status = -1;
					}
					answer(main, url, status);
				}
			}.start();
		}

		/**
		 * The page's end as its client hears it: finished, or the error of its answer and then
		 * finished, as the WebView ends a page that failed; prints the page the client shows for it.
		 */
		private void answer(Handler main, final String url, final int status) {
			main.post(new Runnable() {
				public void run() {
					final WebViewClient client = getWebViewClient();
					// Statuses from 200 to 399 count as finished pages; -1 maps to a connection
					// error, 404 to file not found, and any other to an I/O error.
					if (status >= 200 && status < 400) {
						say("-> page " + url + " finished");
					} else {
						say("-> page " + url + " failed: " + (status < 0 ? "connection refused" : "HTTP " + status));
						// The last loadDataWithBaseURL is saved before onReceivedError and
						// compared by identity afterwards, so only an error page the client loads
						// in reply is printed.
						final LoadDataWithBaseURL shown = getLastLoadDataWithBaseURL();
						if (client != null) {
							client.onReceivedError(view, status < 0 ? WebViewClient.ERROR_CONNECT
									: status == 404 ? WebViewClient.ERROR_FILE_NOT_FOUND : WebViewClient.ERROR_IO,
									status < 0 ? "net::ERR_CONNECTION_REFUSED" : "HTTP " + status, url);
						}
						if (getLastLoadDataWithBaseURL() != shown) {
							say("   the app shows its error page " + getLastLoadDataWithBaseURL().baseUrl);
						}
					}
					// onPageFinished runs for failed pages too, after onReceivedError.
					if (client != null) {
						client.onPageFinished(view, url);
					}
				}
			});
		}
	}

	private static void writePng(View root, File file) throws Exception {
		int width = root.getWidth();
		int height = root.getHeight();
		// A decor view never laid out has zero size; it is measured and laid out at the display's
		// size, so the PNG is never empty.
		if (width == 0 || height == 0) {
			width = root.getResources().getDisplayMetrics().widthPixels;
			height = root.getResources().getDisplayMetrics().heightPixels;
			root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, width, height);
		}
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The parent folders are made first, so a path under a new folder such as
		// target/shots/a.png can be written.
		file.getParentFile().mkdirs();
		final FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality of 100 does not change the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		say("screen written to " + file);
	}
}

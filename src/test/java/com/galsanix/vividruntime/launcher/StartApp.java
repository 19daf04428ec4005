package com.galsanix.vividruntime.launcher;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.galsanix.vividruntime.stubserver.PushService;
import com.galsanix.vividruntime.stubserver.StubServer;
import com.norratro.config.ResourceLookup;
import com.norratro.config.ServiceFacade;
import com.norratro.facebook.FacebookManager;
import com.norratro.sns.PostingWebView;
import com.norratro.utils.android.ForegroundService;

/**
 * The start command: runs the app under Robolectric, its host here, against the stub server.
 * It starts the manifest's launcher activity (or app.activity) with the extras of app.extras,
 * follows the activities it starts, prints the visible text and writes the screen as a PNG.
 * Not a test: surefire's default patterns skip it. Run as
 * <pre>mvn -q test -Dtest=StartApp -Dapp.extras=appid=...,playtype=direct</pre>
 * Properties: app.activity (a class name), app.extras (k=v,...; k:b=true a boolean, k:i=1 an
 * int, k:a=x|y a string array), app.call (Extension.method(arg,...), several separated by ";":
 * the engine's calls into an extension, made once the app runs), app.press (positive, negative
 * or neutral: the button pressed on the dialog that a call waits on), app.push (k=v,...: a push message that Google's push
 * service delivers once the app runs), app.session (a signed-in user's session key),
 * app.fireAlarms (true: the alarms that the app sets fire, as when their time comes),
 * app.installed (an app id: that game is installed and registered before the start), app.png
 * (default target/screen.png). The services that the app starts are run in turn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PostingWebView.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer.start();
		final Application app = RuntimeEnvironment.getApplication();
		// The device lists the app's process as its main one (HttpConnection keeps cookies there).
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(
				Collections.singletonList(new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null)));
		// A device has an id, which the offer walls send; Robolectric's has none.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "start-app-device");
		// A device's shared storage is mounted, with room; Robolectric's is not.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		// As on a device, unbinding does not report a disconnection (the app unbinds on one).
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		// The download service is made and bound when the app first binds it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), new Binder() {
			private IBinder service;

			@Override
			public IInterface queryLocalInterface(String descriptor) {
				if (service == null) {
					say("-> binds service " + DownloadService.class.getName());
					service = Robolectric.buildService(DownloadService.class).create().get().onBind(new Intent(app, DownloadService.class));
				}
				return service.queryLocalInterface(descriptor);
			}
		});
		say(app.getClass().getName() + ".onCreate ran: app id " + ServiceFacade.getInstance().getAppId()
				+ ", resource lookup ready: " + (ResourceLookup.getInstance().getResourceId("string", "app_name") != 0)
				+ ", facebook callback: " + FacebookManager.getInstance().getCallback());

		final String session = System.getProperty("app.session", "");
		if (session.length() > 0) {
			// A signed-in user: the session cookie that the login page leaves.
			CookieManager.getInstance().setCookie(ServiceFacade.getInstance().getServerAddress(),
					"ryoma_app_store_session_key=" + session);
		}
		final String installed = System.getProperty("app.installed", "");
		if (installed.length() > 0) {
			// A game as a finished install leaves it: its folder in the root folder, registered.
			AppStoreTest.writeConfig(LaunchGameManager.getAppRootPath(), installed, "<application build=\"1\" version=\"1.0\">"
					+ "<executable>app.exe</executable><orientation>landscape</orientation></application>");
			AppStore.registerApp(app, LaunchGameManager.getAppRootPath(), installed, installed, "Maker", "1");
			say("installed game " + installed + ": " + AppStore.hasApp(app, installed));
		}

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

		Activity top = null;
		ActivityController<? extends Activity> caller = null;
		final List<Intent> askedForResult = new ArrayList<Intent>();
		for (int hop = 0; intent != null && hop < 10; hop++) {
			final ComponentName component = intent.getComponent() != null ? intent.getComponent()
					: intent.resolveActivity(app.getPackageManager());
			if (component == null || !component.getPackageName().equals(app.getPackageName())) {
				say("-> asks the system to open: " + intent);
				break;
			}
			say("-> starts " + component.getClassName() + " " + intent.getExtras());
			final Class<? extends Activity> type;
			try {
				type = Class.forName(component.getClassName()).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				say("   (not in this build yet)");
				break;
			}
			final ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			settle(2000);
			showScreen(controller);
			for (ShadowActivity.IntentForResult one; (one = shadowOf(controller.get()).getNextStartedActivityForResult()) != null;) {
				if (one.requestCode >= 0) {
					askedForResult.add(one.intent);
				}
			}
			if (caller != null && controller.get().isFinishing() && askedForResult.removeIf(intent::filterEquals)) {
				// Its result goes back to the activity that asked for it, which goes on.
				say("-> returns result " + shadowOf(controller.get()).getResultCode() + " to " + caller.get().getClass().getName());
				shadowOf(caller.get()).receiveResult(intent, shadowOf(controller.get()).getResultCode(),
						shadowOf(controller.get()).getResultIntent());
				settle(2000);
				showScreen(caller);
			} else {
				caller = controller;
			}
			top = caller.get();
			intent = shadowOf(app).getNextStartedActivity();
		}
		final String call = System.getProperty("app.call", "");
		for (String one : call.split(";(?=My)")) {
			if (one.trim().length() > 0) {
				engineCall(one.trim());
			}
		}
		final String push = System.getProperty("app.push", "");
		if (push.length() > 0) {
			final Intent message = new Intent();
			addExtras(message, push);
			say("-> push message " + message.getExtras());
			PushService.send(app, app.getPackageName(), message.getExtras());
			settle(500);
		}
		runStartedServices(app);
		if (Boolean.getBoolean("app.fireAlarms")) {
			final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
			for (int fired = 0; alarms.peekNextScheduledAlarm() != null && fired < 20; fired++) {
				say("-> alarm fires: " + alarms.peekNextScheduledAlarm().operation);
				alarms.fireAlarm(alarms.peekNextScheduledAlarm());
				settle(200);
				runStartedServices(app);
				final Intent shown = shadowOf(app).getNextStartedActivity();
				if (shown != null) {
					say("-> starts " + shown.getComponent().getClassName() + " " + shown.getExtras());
					printText(Robolectric.buildActivity(Class.forName(shown.getComponent().getClassName())
							.asSubclass(Activity.class), shown).setup().get().getWindow().getDecorView());
				}
			}
		}
		for (Notification note : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
			say("notification: " + note.tickerText);
		}
		for (String event : Runtime.events) {
			say("engine: " + event);
		}
		if (top != null) {
			say("screen of " + top.getClass().getName() + (top.isFinishing() ? " (finishing)" : "") + ":");
			printText(top.getWindow().getDecorView());
			final Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				say("dialog:");
				printText(dialog.getWindow().getDecorView());
			}
			writePng(top.getWindow().getDecorView(), new File(System.getProperty("app.png", "target/screen.png")));
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			say("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/**
	 * Plays the system's part for the screen, which Robolectric leaves out: turns it as the
	 * activity asks, gives its window the focus and brings up the surfaces of its views.
	 */
	private static void showScreen(ActivityController<? extends Activity> controller) throws Exception {
		final Activity activity = controller.get();
		final boolean land = activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		if (!activity.isFinishing()
				&& land != (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
			RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
			controller.configurationChange();
			settle(2000);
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
				for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
					callback.surfaceCreated(((SurfaceView) view).getHolder());
					callback.surfaceChanged(((SurfaceView) view).getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
				}
			}
		}
		controller.windowFocusChanged(true);
		settle(1500);
	}

	private static void collectViews(View view, List<View> views) {
		views.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectViews(((ViewGroup) view).getChildAt(i), views);
			}
		}
	}

	/**
	 * Plays the system's part for the services that the app starts: runs each IntentService of
	 * this app (waiting for its work on its own thread) and its foreground service; a push
	 * REGISTER request goes to the push service stand-in.
	 */
	public static void runStartedServices(Application app) throws Exception {
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			say("-> starts service " + service);
			if (PushService.REGISTER.equals(service.getAction())) {
				say("   push service answers with registration id " + PushService.register(app, service));
			} else if (service.getComponent() != null && service.getComponent().getPackageName().equals(app.getPackageName())) {
				final Class<?> type = Class.forName(service.getComponent().getClassName());
				if (IntentService.class.isAssignableFrom(type) || type == ForegroundService.class) {
					Robolectric.buildService(type.asSubclass(Service.class), service).create().startCommand(0, 1);
				}
			}
			for (Looper looper : ShadowLooper.getAllLoopers()) {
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
		final long end = System.currentTimeMillis() + millis;
		do {
			// The main looper's clock goes on with this thread's, so delayed work runs in time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Plays the engine: calls the named method of the named extension, through the
	 * ExtensionManager that the app handed to the engine, on a thread of its own as the engine
	 * does, and prints what it returns.
	 */
	private static void engineCall(String call) throws Exception {
		final String target = call.substring(0, call.indexOf('('));
		final String argText = call.substring(call.indexOf('(') + 1, call.lastIndexOf(')'));
		final String[] args = argText.length() == 0 ? new String[0] : argText.split(",", -1);
		final Object manager = Class.forName("com.galsanix.vividruntime.launcher.Runtime")
				.getMethod("getExtensionManager").invoke(null);
		final Object extension = manager.getClass().getMethod("getExtensonByName", String.class)
				.invoke(manager, target.substring(0, target.indexOf('.')));
		Method method = null;
		for (Method m : extension.getClass().getMethods()) {
			if (m.getName().equals(target.substring(target.indexOf('.') + 1)) && m.getParameterTypes().length == args.length) {
				method = m;
			}
		}
		final Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			values[i] = convert(method.getParameterTypes()[i], args[i].trim());
		}
		final Method chosen = method;
		final Object[] result = new Object[1];
		final Thread engine = new Thread(new Runnable() {
			public void run() {
				try {
					result[0] = chosen.invoke(extension, values);
				} catch (Exception e) {
					result[0] = e.getCause() != null ? e.getCause() : e;
				}
			}
		}, "engine");
		engine.start();
		waitFor(engine);
		final String press = System.getProperty("app.press", "");
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (engine.isAlive() && press.length() > 0 && dialog != null && dialog.isShowing()) {
			say("engine call " + call + " waits on the dialog:");
			printText(dialog.getWindow().getDecorView());
			say("-> presses " + press);
			dialog.getButton(press.equals("positive") ? DialogInterface.BUTTON_POSITIVE
					: press.equals("negative") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL)
					.performClick();
			waitFor(engine);
		}
		say("engine call " + call + (engine.isAlive() ? " is waiting (blocking call)" : " returned " + result[0]));
		settle(500);
	}

	/** Runs the main looper while the engine's call lasts, for at most 5 s. */
	private static void waitFor(Thread engine) throws InterruptedException {
		final long end = System.currentTimeMillis() + 5000;
		while (engine.isAlive() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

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
			return new int[Integer.parseInt(text)];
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
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof WebView) {
			final PostingWebView page = Shadow.extract(view);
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

	private static void writePng(View root, File file) throws Exception {
		int width = root.getWidth();
		int height = root.getHeight();
		if (width == 0 || height == 0) {
			width = root.getResources().getDisplayMetrics().widthPixels;
			height = root.getResources().getDisplayMetrics().heightPixels;
			root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, width, height);
		}
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		final FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		say("screen written to " + file);
	}
}

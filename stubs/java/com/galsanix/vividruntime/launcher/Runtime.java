package com.galsanix.vividruntime.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import android.content.Context;
import android.view.Surface;

import com.galsanix.vividruntime.launcher.extension.ExtensionManager;
import com.norratro.utils.FileUtils;
import com.norratro.utils.android.RuntimeLog;

/**
 * Stand-in for the native game engine (the VIVID runtime library), which this build cannot
 * have. It keeps the calls that the app makes into the engine, answers them as the engine's
 * contract says, and lets the start command and the tests play the engine's part: the
 * ExtensionManager that the app hands over is kept, so the engine's calls into the extensions
 * can be made by name, and each callback from the extensions is recorded in {@link #events}.
 */
public final class Runtime {

	/** The calls into the engine and the callbacks it received, oldest first. */
	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	private static ExtensionManager extensionManager = null;
	private static Context context = null;
	private static boolean useLocation = true;

	private Runtime() {
	}

	private static void record(String event) {
		RuntimeLog.logDebug("engine: " + event);
		events.add(event);
	}

	/** The extension manager that the app handed to the engine, or null. */
	public static ExtensionManager getExtensionManager() {
		return extensionManager;
	}

	// ---- start, surface and lifecycle ----

	public static void ExtensionInit(ExtensionManager manager) {
		extensionManager = manager;
		record("ExtensionInit");
	}

	public static void setContext(Context appContext) {
		context = appContext;
	}

	public static Context getContext() {
		return context;
	}

	public static void launch(int sdk, Surface surface, String dataDir, String apkPath, String baseDir,
			String gameName, int flags, String options, String[] arguments, int regionId) {
		record("launch " + gameName);
	}

	public static void marketlaunch(int sdk, Surface surface, String dataDir, String apkPath, String baseDir,
			String gameName, String executable, String appBaseDir, String resDir, String tmpDir, int flags,
			String options, String[] arguments) {
		record("marketlaunch " + gameName);
	}

	public static void focusChanged(boolean hasFocus) {
		record("focusChanged " + hasFocus);
	}

	public static void surfaceChanged(int width, int height) {
		record("surfaceChanged " + width + "x" + height);
	}

	public static void surfaceDestroyed() {
		record("surfaceDestroyed");
	}

	public static void configurationChanged(int width, int height) {
		record("configurationChanged " + width + "x" + height);
	}

	/**
	 * The frame on the surface, as ARGB pixels. This stand-in draws nothing on the surface, so
	 * the frame is the empty surface: opaque black.
	 */
	public static boolean waitScreenshot(int timeoutMillis, int[] argb, int length) {
		record("waitScreenshot");
		Arrays.fill(argb, 0, length, 0xFF000000);
		return true;
	}

	/** A touch of one pointer (MotionEvent's masked action), in the surface's pixels. */
	public static void touchEvent(int action, int pointerId, int x, int y) {
		record("touchEvent " + action + " " + pointerId + " " + x + "," + y);
	}

	public static void EventNetworkCallback(String json) {
		record("EventNetworkCallback " + json);
	}

	public static boolean isUseLocation() {
		return useLocation;
	}

	// ---- packages and licences ----

	/**
	 * The key the licence server is to encrypt this device's licence with: a fresh random one
	 * for each request.
	 */
	public static String rorequest(String runtimeDir, String apkPath, String appId, String buildNumber,
			String session, String option) throws Exception {
		record("rorequest " + appId);
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		return new BigInteger(1, key).toString(16);
	}

	/** 0 when the installed game's folder holds its config.xml, 1 when not. */
	public static int verify(String runtimeDir, String apkPath, String rootDir, String appId, String option) {
		record("verify " + appId);
		return new File(rootDir + "/" + appId + "/config.xml").isFile() ? 0 : 1;
	}

	/**
	 * Installs a package: a zip whose entries sit under one folder named after the game
	 * (&lt;appId&gt;/config.xml, ...), unpacked into rootDir. Returns the app id, or "" when the
	 * file is no such package.
	 */
	public static String install(String bootstrapPath, String apkPath, String rootDir, String packagePath,
			String inputData, String option) {
		record("install " + packagePath);
		String appId = "";
		try {
			ZipFile zip = new ZipFile(packagePath);
			try {
				File root = new File(rootDir).getCanonicalFile();
				for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
					ZipEntry entry = entries.nextElement();
					File target = new File(root, entry.getName()).getCanonicalFile();
					String id = entry.getName().split("/")[0];
					if (!target.getPath().startsWith(root.getPath() + File.separator) || (appId.length() > 0 && !appId.equals(id))) {
						return "";
					}
					appId = id;
					if (entry.isDirectory()) {
						target.mkdirs();
						continue;
					}
					target.getParentFile().mkdirs();
					InputStream in = zip.getInputStream(entry);
					try {
						Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
					} finally {
						in.close();
					}
				}
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			RuntimeLog.logDebug("engine: not a package " + packagePath + ": " + e);
			return "";
		}
		return new File(rootDir + "/" + appId + "/config.xml").isFile() ? appId : "";
	}

	/** Removes an installed game's folder; 0 when it is gone. */
	public static int remove(String bootstrapPath, String apkPath, String rootDir, String appId, String option) {
		record("remove " + appId);
		File folder = new File(rootDir + "/" + appId);
		FileUtils.deleteRecursively(folder);
		return appId.length() > 0 && !folder.exists() ? 0 : 1;
	}

	/** Takes a renewed licence for an installed game; this stand-in keeps no licences. */
	public static int roinstall(String bootstrapPath, String apkPath, String appId, String inputData,
			String option) {
		record("roinstall " + appId);
		return 0;
	}

	/**
	 * The size of a file of the running game's package, by its path in the package; this
	 * stand-in reads the game's installed folder.
	 */
	public static int getPackDataSize(String path) {
		return (int) packFile(path).length();
	}

	/** Reads a file of the running game's package into the buffer; returns the bytes read. */
	public static int getPackData(String path, byte[] buffer) {
		try {
			InputStream in = new FileInputStream(packFile(path));
			try {
				int total = 0;
				for (int n; total < buffer.length && (n = in.read(buffer, total, buffer.length - total)) > 0;) {
					total += n;
				}
				return total;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return 0;
		}
	}

	private static File packFile(String path) {
		return new File(GameInfo.getInstance().getRootDir() + "/" + GameInfo.getInstance().getAppId() + path);
	}

	// ---- calls from the extensions ----

	public static void launchRuntime(String appId) {
		record("launchRuntime " + appId);
	}

	public static void launchMarket(String appId) {
		record("launchMarket " + appId);
	}

	public static void launchFinish() {
		record("launchFinish");
	}

	public static int AvatarJavaScript(int type, String function, String value, byte[] buffer) {
		record("AvatarJavaScript " + type + " " + function + " " + value);
		return 0;
	}

	public static void CameraStartPreviewCompletionCallback(int result) {
		record("CameraStartPreviewCompletionCallback " + result);
	}

	public static void CameraShotCompletionCallback() {
		record("CameraShotCompletionCallback");
	}

	public static void DeviceCellChange(int state) {
		record("DeviceCellChange " + state);
	}

	public static void DeviceWifiChange(int state) {
		record("DeviceWifiChange " + state);
	}

	public static void DeviceMutedChange(int state) {
		record("DeviceMutedChange " + state);
	}

	public static void DeviceKeyboardHiddenChange(int state) {
		record("DeviceKeyboardHiddenChange " + state);
	}

	public static void DeviceNavigationHiddenChange(int state) {
		record("DeviceNavigationHiddenChange " + state);
	}

	public static void DeviceRoamingChange(int state) {
		record("DeviceRoamingChange " + state);
	}

	public static void HttpResponse(int type, int textSize, int dataSize, int eTag, int httpStatus) {
		record("HttpResponse " + type + " " + httpStatus);
	}

	public static void LocationChange(int error, double latitude, double longitude, double altitude, float accuracy,
			float verticalAccuracy, float bearing, float speed) {
		record("LocationChange " + error + " " + latitude + "," + longitude);
	}

	public static void MovieOnCompletionListenerCallback() {
		record("MovieOnCompletionListenerCallback");
	}

	public static void SensorChangeAccelerometer(float x, float y, float z) {
		record("SensorChangeAccelerometer " + x + "," + y + "," + z);
	}

	public static void SensorChangeGyro(float x, float y, float z) {
		record("SensorChangeGyro " + x + "," + y + "," + z);
	}

	public static void SensorChangeMagnetic(float x, float y, float z) {
		record("SensorChangeMagnetic " + x + "," + y + "," + z);
	}
}

package com.galsanix.vividruntime.launcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.content.Context;
import android.view.Surface;

import com.galsanix.vividruntime.launcher.extension.ExtensionManager;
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

	/** No frame is drawn by this stand-in, so there is no screenshot to give. */
	public static boolean waitScreenshot(int timeoutMillis, int[] argb, int length) {
		record("waitScreenshot");
		return false;
	}

	public static void EventNetworkCallback(String json) {
		record("EventNetworkCallback " + json);
	}

	public static boolean isUseLocation() {
		return useLocation;
	}

	// ---- packages and licences ----

	public static String rorequest(String runtimeDir, String apkPath, String appId, String buildNumber,
			String session, String option) throws Exception {
		record("rorequest " + appId);
		return "";
	}

	public static int verify(String runtimeDir, String apkPath, String rootDir, String appId, String option) {
		record("verify " + appId);
		return 0;
	}

	public static String install(String bootstrapPath, String apkPath, String rootDir, String packagePath,
			String inputData, String option) {
		record("install " + packagePath);
		return "";
	}

	public static int remove(String bootstrapPath, String apkPath, String rootDir, String appId, String option) {
		record("remove " + appId);
		return 0;
	}

	public static int roinstall(String bootstrapPath, String apkPath, String appId, String inputData,
			String option) {
		record("roinstall " + appId);
		return 0;
	}

	/** The size of a file of the running game's package; this stand-in holds no package. */
	public static int getPackDataSize(String path) {
		return 0;
	}

	public static int getPackData(String path, byte[] buffer) {
		return 0;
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

/*
 * Bridges runtime script calls to an Android download service, device features and local storage,
 * returning int or String codes to the caller. Most download calls go through the bound
 * IDownloadService held in downloadService, which serviceConnection sets on connect and clears on
 * disconnect; checkDLService asks the handler to rebind and then polls briefly for it to reappear.
 * Download, uninstall, toast and rebind requests are posted to the handler as numbered messages,
 * so dialogs and service list changes run on the handler's thread rather than the caller's.
 * Vibration and shortcut switches are kept in memory and mirrored into PrefsUtil as "true"/"false"
 * strings, and login state is kept in SessionStore.
 */
package com.galsanix.vividruntime.launcher.extension;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;
import android.os.Vibrator;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.galsanix.vividruntime.launcher.DownloadBinderBase;
import com.galsanix.vividruntime.launcher.DownloadService;
import com.galsanix.vividruntime.launcher.IDownloadService;
import com.galsanix.vividruntime.launcher.StringIds;
import com.galsanix.vividruntime.launcher.AppInfo;
import com.galsanix.vividruntime.launcher.AppStore;
import com.galsanix.vividruntime.launcher.Runtime;
import com.galsanix.vividruntime.app.ShortcutUtil;
import com.norratro.c2dm.C2DMManager;
import com.norratro.config.ClientConstants;
import com.norratro.utils.AesCipher;
import com.norratro.utils.FileUtils;
import com.norratro.utils.HexEncoder;
import com.norratro.utils.android.PrefsUtil;
import com.norratro.utils.android.ProgressAnimationView;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.DeviceId;
import com.norratro.utils.service.SessionCookies;
import com.norratro.utils.service.SessionStore;

import java.io.File;

/**
 * Instances are created with an ExtensionManager; the no-argument constructor passes null to the
 * superclass.
 */
public class MyDeviceUtil extends AbstractMyExtension {

	/* progress */
	public static ProgressAnimationView progressView = null;

	/**
	 * Preference namespace for the vibration switch and for the data handled by setShareData and
	 * getShareData.
	 */
	private final String shareKey = "PLACEHOLDER_KEY1";
	private final String vibratorStatusKey = "market_vibrator_status";

	/**
	 * Null until onServiceConnected runs, and reset to null on disconnect or on a failed uninstall
	 * request; calls made while it is null throw, and the callers catch that and return their
	 * fallback value.
	 */
	IDownloadService downloadService = null;
	/**
	 * Non-null only while this object has started the service; unBindDLService uses it as its
	 * guard and clears it.
	 */
	Intent serviceIntent = null;

	private Vibrator vibrator;
	private boolean vibrateEnabled = true;
	private boolean shortcutEnabled = true;

	/**
	 * <p>
	 * Constructor for DeviceUtil class.
	 * </p>
	 */
	public MyDeviceUtil() {
		super(null);
	}

	/**
	 * <p>
	 * Constructor for DeviceUtil class.
	 * </p>
	 *
	 * @param manager
	 *            the extension manager it belongs to
	 */
	public MyDeviceUtil(ExtensionManager manager) {
		// Field initializers, including handler and serviceConnection, run before the rest of this
		// body, so serviceConnection is already set when bindService is called below.
		super(manager);
		try {
			if (ismMarketMode()) {
				serviceIntent = new Intent(getContext(), DownloadService.class);
				getContext().startService(serviceIntent);
				getContext().bindService(serviceIntent, serviceConnection,
						Context.BIND_AUTO_CREATE);
			}
			// This shares the try with the service start, so if starting or binding throws, the
			// download directory is not created.
			new File(ClientConstants.runtimeDownloadDir).mkdirs();
		} catch (Exception e) {
			RuntimeLog.logError(e.getMessage());
		}
		vibrator = (Vibrator) getContext().getSystemService(
				Context.VIBRATOR_SERVICE);
		try {
			String val = PrefsUtil.getValue(getContext(), this.vibratorStatusKey, this.shareKey);
			// Only the exact string "false" turns vibration off; a missing value throws here
			// (caught below) and leaves the default of true.
			if (val.equals("false")) {
				this.vibrateEnabled = false;
			}
		} catch (Exception e) {
			;
		}
		try {
			final String shortcutStatusKey = "market_shortcut_status";
			final String shortcutShareKey = "PLACEHOLDER_KEY2";

			// Uses a different preference namespace from the vibration switch; setShortcutStatus
			// writes to the same key and namespace.
			String val = PrefsUtil.getValue(getContext(), shortcutStatusKey,
					shortcutShareKey);
			if (val.equals("false")) {
				this.shortcutEnabled = false;
			}
		} catch (Exception e) {
			;
		}
	}

	/**
	 * An interrupt ends the sleep early and is swallowed.
	 */
	final void UtilSleep(int msec) {
		try {
			Thread.sleep(msec);
		} catch (Exception e) {
		}

	}

	/**
	 * If the service is not bound, posts a rebind request (4099) and polls every 100 ms up to 10
	 * times, so the caller waits at most about one second; it returns whether or not the service
	 * came back.
	 */
	private void checkDLService() {
		if (downloadService == null) {
			Message msg = handler.obtainMessage(4099, null);
			handler.sendMessage(msg);
			int i = 0;
			for (i = 0; i < 10; i++) {
				UtilSleep(100);
				if (downloadService != null) {
					break;
				}
			}
		}
	}

	/**
	 * Registers the view that setProgress shows or hides.
	 */
	public static final void setMarketProgress(ProgressAnimationView view) {
		progressView = view;

	}

	protected ServiceConnection getConnection() {
		return serviceConnection;
	}

	protected Intent getServiceIt() {
		return serviceIntent;
	}

	protected void setServiceIt(Intent serviceIntent) {
		this.serviceIntent = serviceIntent;
	}

	public boolean isServiceInterface() {
		return downloadService != null;
	}

	/**
	 * Asks the bound service to finish its work; does nothing if not bound, and any service error
	 * is ignored.
	 */
	public void stopDLService() {
		try {
			if (downloadService != null) {
				downloadService.finishProcess();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Unbinds and stops the service, then clears serviceIntent, so a second call does nothing.
	 */
	public void unBindDLService() {
		RuntimeLog.logDebug("MyDeviceUtil unBindDLService");
		try {
			if (serviceIntent != null) {
				RuntimeLog.logDebug("unbindService");
				getContext().unbindService(serviceConnection);
				RuntimeLog.logDebug("stopService");
				getContext().stopService(serviceIntent);
				serviceIntent = null;
			}
		} catch (Exception e) {
			RuntimeLog.logError("unBindDLService:" + e.toString());
		}
	}

	/**
	 * <p>
	 * Shows a toast
	 * </p>
	 *
	 * @param Text
	 *            Message content
	 * @return always 0
	 * @see android.widget.Toast#makeText
	 */
	public int showToast(String Text) {
		// The toast is shown by the handler (message 4096), so this may be called from a thread
		// without a Looper.
		RuntimeLog.logDebug("showToast text:" + Text);
		Message msg = handler.obtainMessage(4096,
				Text);
		handler.sendMessage(msg);
		return 0;
	}

	public int applicationDownload(String url, String id, String buildNo,
			String title, String developer, int size, String arg1) {
		RuntimeLog.logDebug("applicationDownload key:"+url+" id:"+id+" buildNo:"+buildNo+" title:"+title+" developer:"+developer+" size:"+size+" arg1:"+arg1);
		int cnt = 0;
		// Makes sure the service is bound before the request is queued, because startDownload uses
		// downloadService directly.
		checkDLService();
		// Titles and developer names arrive with commas written as "&#44;" and are turned back
		// into commas here.
		DeviceUtilApplicationData appdata = new DeviceUtilApplicationData(url,id,buildNo,title.replace("&#44;", ","),developer.replace("&#44;", ","), size, arg1);
		Message msg = handler.obtainMessage(4097,
				appdata);

		handler.sendMessage(msg);
		// Waits up to 10 × 100 ms for the id to appear in the service list, but the return value
		// is 0 whether or not it appears.
		for (cnt = 0; cnt < 10; cnt++) {
			if (this
					.getDownloadApplicationInfoFromId(id) != -1) {
				break;
			}
			RuntimeLog.logDebug("applicationDownload sleep");
			UtilSleep(100);
		}

		return 0;
	}

	/**
	 * Runs on the handler's thread (message 4097); it checks external storage, then adds the item
	 * to the service download list, and each failed check shows a dialog and sends the
	 * install-error broadcast.
	 */
	final void startDownload(String key, String id, String buildNo,
			String title, String developer, int size, String arg1) {
		String state = Environment.getExternalStorageState();

		// An unmounted card gets the shared-storage message when it is mounted as USB storage,
		// otherwise the generic unavailable message.
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			String errMessage;
			if (state.equals(Environment.MEDIA_SHARED)) {
				errMessage = getContext().getString(StringIds.STORAGE_SHARED);
			} else {
				errMessage = getContext().getString(
						StringIds.STORAGE_UNAVAILABLE);
			}
			new AlertDialog.Builder(getContext())
					.setMessage(errMessage)
					.setPositiveButton("OK", null).show();
			Intent it = new Intent("android.intent.action.vividruntime.installerror");
			getContext().sendBroadcast(it);
			return;
		}
		try {
				String path = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
			StatFs fs = new StatFs(path);
			RuntimeLog.logDebug("block:" + fs.getBlockSize());
			RuntimeLog.logDebug("getAvailableBlocks:" + fs.getAvailableBlocks());
			// Free space in kibibytes as block size / 1024 × free blocks, using integer division;
			// for example, 4096-byte blocks with 1000 free give 4 × 1000 = 4000.
			long sdsize = ((fs.getBlockSize() / 1024) * fs.getAvailableBlocks());
			RuntimeLog.logDebug("sdsize:" + sdsize + " size:" + size);
			// A size of zero or less skips the check; otherwise three times the size must fit, so
			// size 1000 passes against 4000 (3000 ≤ 4000) but size 1500 fails (4500 > 4000).
			if (size <= 0 || (size * 3) <= sdsize) {
				; // ok
			} else {
				String errMessage = getContext().getString(
						StringIds.INSUFFICIENT_SPACE, (size * 3) / 1024,
						sdsize / 1024L);
				new AlertDialog.Builder(getContext())
						.setMessage(errMessage)
						.setPositiveButton("OK", null).show();
				Intent it = new Intent("android.intent.action.vividruntime.installerror");
				getContext().sendBroadcast(it);
				return;
			}
		} catch (Exception e) {
			new AlertDialog.Builder(getContext())
					.setMessage(StringIds.STORAGE_SHARED)
					.setPositiveButton("OK", null).show();
			Intent it = new Intent("android.intent.action.vividruntime.installerror");
			getContext().sendBroadcast(it);
			return;

		}

		try {
			downloadService.addFileDownloadList(key, id, buildNo, title, developer,
					arg1);
		} catch (Exception ex) {
			RuntimeLog.logDebug("addFileDownloadlist error:" + ex.toString());
			// A failed add is retried once on a new thread, because checkDLService sleeps while it
			// waits; a second failure is dropped without logging.
			new Thread(new Runnable() {
				public void run() {
					// retry after the service connection has been checked
					checkDLService();
					try {
						downloadService.addFileDownloadList(key, id, buildNo,
								title, developer, arg1);
					} catch (Exception ignore) {
					}
				}
			}).start();
		}
	}

	public int applicationDownloadCancel(String id) {
		RuntimeLog.logDebug("applicationCancel id:"+id);
		checkDLService();
		try {
			// A null downloadService after the wait throws here and is only logged; the method
			// still returns 0.
			downloadService.cancelDownload(id);
		} catch (Exception ex) {
			RuntimeLog.logError("cancelDownload error:" + ex.toString());

		}
		return 0;
	}

	/**
	 * Returns -1 when the service is unbound or the call fails, so callers can tell this apart
	 * from an empty list (0).
	 */
	public int getDownloadApplicationCount() {
		try {
			return downloadService.getDownloadListSize();
		} catch (Exception ex) {
			RuntimeLog.logDebug("getDownloadApplicationCount error:"
					+ ex.toString());

		}
		return -1;
	}

	/**
	 * Type 0 returns the id, 1 the title and 2 the developer at that position; any other type, an
	 * index past the end, or a service error gives "".
	 */
	public String getDownloadApplicationTypeInfoFromIndex(int index, int Type) {
		try {
			if (index >= downloadService.getDownloadListSize()) {
				RuntimeLog.logDebug("no list");
				return "";
			}
			switch (Type) {
			case 0:
				return downloadService.getDownloadId(index);
			case 1:
				return downloadService.getDownloadTitle(index);
			case 2:
				return downloadService.getDownloadDeveloper(index);

			}

		} catch (Exception e) {
			RuntimeLog.logDebug("getDownloadApplicationTypeInfoFromIndex error:"
					+ e.toString());
		}
		return "";
	}

	/**
	 * Scans the service list in order and returns the status of the first entry whose id equals
	 * the key, or -1 when none matches or the service is unavailable; applicationDownload uses
	 * this to see whether its request has arrived.
	 */
	public int getDownloadApplicationInfoFromId(String key) {
		try {
			int max = downloadService.getDownloadListSize();
			for (int i = 0; i < max; i++) {
				if (key.equals(downloadService.getDownloadId(i))) {
					return downloadService.getDownloadStatus(i);
				}
			}
		} catch (Exception e) {
			RuntimeLog.logDebug("getDownloadApplicationInfoFromId error:"
					+ e.toString());
		}

		return -1;
	}

	/**
	 * Same scan as getDownloadApplicationInfoFromId, but returns the downloaded byte count of the
	 * match.
	 */
	public int getDownloadedSizeApplicationInfoFromId(String key) {
		try {
			int max = downloadService.getDownloadListSize();
			for (int i = 0; i < max; i++) {
				if (key.equals(downloadService.getDownloadId(i))) {
					return downloadService.getDownloadedSize(i);
				}
			}
		} catch (Exception e) {
			RuntimeLog.logDebug("getDownloadApplicationInfoFromId error:"
					+ e.toString());
		}

		return -1;
	}

	/**
	 * Returns the full size of the entry at the index, whereas getDownloadApplicationSizeFromIndex
	 * returns how much of it has been downloaded.
	 */
	public int getDownloadApplicationBodySizeFromIndex(int index) {
		try {
			if (index >= downloadService.getDownloadListSize()) {
				RuntimeLog.logDebug("no list");
				return -1;
			}
			return downloadService.getDownloadSize(index);
		} catch (Exception e) {
			RuntimeLog
					.logDebug("getDownloadApplicationBodySizeFromIndex error:"
							+ e.toString());
		}
		return -1;
	}

	public int getDownloadApplicationSizeFromIndex(int index) {
		try {
			if (index >= downloadService.getDownloadListSize()) {
				RuntimeLog.logDebug("no list");
				return -1;
			}
			return downloadService.getDownloadedSize(index);
		} catch (Exception e) {
			RuntimeLog
					.logDebug("getDownloadApplicationSizeFromIndex error:"
							+ e.toString());
		}
		return -1;

	}

	public int getDownloadApplicationInfoFromIndex(int index) {
		try {
			if (index >= downloadService.getDownloadListSize()) {
				RuntimeLog.logDebug("no list");
				return -1;
			}
			return downloadService.getDownloadStatus(index);
		} catch (Exception e) {
			RuntimeLog
					.logDebug("getDownloadApplicationInfoFromIndex error:"
							+ e.toString());
		}

		return -1;
	}

	/**
	 * Reports free external storage in kibibytes, computed as in startDownload, or 0 when storage
	 * is not mounted.
	 */
	public int getDownloadDirInfo() {
		RuntimeLog.logDebug("getDownloadDirInfo");
		int app_size = 0;
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {

			File sdDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdDir.getPath());
			long blockSize = sf.getBlockSize();
			long availCount = sf.getAvailableBlocks();

			// The product is narrowed to int, so values above Integer.MAX_VALUE wrap.
			app_size = (int) (availCount * (blockSize / 1024));
			RuntimeLog.logDebug("size:" + app_size);

		}

		return app_size;

	}

	public int applicationDownloadPause() {
		RuntimeLog.logDebug("applicationDownloadPause");
		checkDLService();
		try {
			downloadService.pauseService();
		} catch (Exception ex) {
			RuntimeLog.logError("pauseDownload error:" + ex.toString());

		}
		return 0;
	}

	public int applicationDownloadGetPauseStatus() {
		RuntimeLog.logDebug("applicationDownloadGetPauseStatus");
		checkDLService();
		try {
			// The service's state value is passed through as is; 0 is also returned when the call
			// fails.
			return downloadService.getServiceState();
		} catch (Exception ex) {
			RuntimeLog.logError("applicationDownloadGetPauseStatus error:"
					+ ex.toString());

		}
		return 0;
	}
	public int applicationDownloadGetNetowrkPauseStatus() {
		checkDLService();
		try {
			return downloadService.getNetworkState();
		} catch (Exception ex) {
			RuntimeLog.logError("applicationDownloadGetNetowrkPauseStatus error:"
					+ ex.toString());

		}
		return 0;
	}

	public int applicationDownloadResume() {
		RuntimeLog.logDebug("applicationDownloadResume");
		checkDLService();
		try {
			downloadService.resumeService();
		} catch (Exception ex) {
			RuntimeLog.logError("resumeDownload error:" + ex.toString());

		}
		return 0;
	}

	public int getDownloadApplicationGetLastErrorCode() {
		RuntimeLog.logDebug("getDownloadApplicationGetLastErrorCode");
		try {
			return downloadService.getLastErrorCode();
		} catch (Exception ex) {
			RuntimeLog.logDebug("getDownloadApplicationGetLastErrorCode error:"
					+ ex.toString());

		}
		// Fallback code returned when the service is unbound or the call throws.
		return 1900544;
	}

	/**
	 * Returns 0 without consulting C2DMManager, unlike setC2DMStatus.
	 */
	public int getC2DMStatus() {
		return 0;
	}

	public int setC2DMStatus(int status) {
		// The result of the C2DM status call is passed back unchanged.
		return C2DMManager.getInstance().getExternalInterface().setStatus(getContext(), status);
	}

	@Override
	public void stop() {
		try {
			if (downloadService != null) {
				getContext().unbindService(serviceConnection);
			}
		} catch (Exception ex) {
			RuntimeLog.logError("stop:" + ex.toString());
		}
	}

	@Override
	public void runtime_stop() {
		stopDLService();
	}

	public int makeShortcut(String key) {
		RuntimeLog.logDebug("makeShortcut");
		try {
			// A missing app or a shortcut failure is swallowed, and the method returns 0 either
			// way.
			AppInfo info = AppStore.getAppById(getContext(), key);
			ShortcutUtil.installShortcut(getContext(), info.appId, info.title,
					info.iconPath);
		} catch (Exception e) {
			;
		}
		return 0;
	}

	public int setShortcutStatus(int arg) {
		// Logs the value held before the update below.
		RuntimeLog.logDebug("setShortcutStatus mMarketShortcutStatus:"
				+ shortcutEnabled);
		// Any non-zero argument turns shortcuts on.
		shortcutEnabled = (arg != 0);

		try {
			final String shortcutStatusKey = "market_shortcut_status";
			final String shortcutShareKey = "PLACEHOLDER_KEY2";

			String value = shortcutEnabled ? "true" : "false";
			PrefsUtil.setValue(getContext(), shortcutStatusKey, value, shortcutShareKey);

		} catch (Exception e) {
		}
		return 0;
	}

	public int getShortcutStatus() {
		RuntimeLog.logDebug("getShortcutStatus mMarketShortcutStatus:"
				+ shortcutEnabled);
		return (shortcutEnabled) ? 1 : 0;

	}

	public int playVibrateTimer(int msec) {
		if (vibrateEnabled) {
			// Vibrates only while enabled; the returned 0 does not show whether it vibrated.
			vibrator.vibrate(msec);
		}
		return 0;
	}

	public int setVibrateStatus(int arg) {
		vibrateEnabled = (arg != 0);

		try {
			String value = vibrateEnabled ? "true" : "false";
			PrefsUtil.setValue(getContext(), vibratorStatusKey, value,
					shareKey);

		} catch (Exception e) {
		}
		return 0;
	}

	public int getVibrateStatus() {
		return (vibrateEnabled) ? 1 : 0;
	}

	public int setShareData(String key, String data) {
		RuntimeLog
				.logDebug("setShareData key:" + key + " value:" + data);
		// Keys share the namespace of the vibration switch, so setShareData(vibratorStatusKey, …)
		// would change that stored setting, though not the in-memory flag until the next
		// construction.
		return PrefsUtil.setValue(getContext(), key, data, shareKey);
	}

	public String getShareData(String key) {
		RuntimeLog
				.logDebug("getShareData key:" + key);
		String ret = PrefsUtil.getValue(getContext(), key, shareKey);
		RuntimeLog
				.logDebug("get data:" + ret);
		return ret;
	}

	/**
	 * Resets local state in order: service downloads, app shortcuts, installed-app and
	 * failed-download records, the runtime directory, preferences and cookies; after the first
	 * step, any exception stops the sequence and returns -32768.
	 */
	public int storeLogout(boolean fullLogout) {
		RuntimeLog.logDebug("storeLogout start");
		try {
			// Cancel all pending downloads
			downloadService.logoutProcess();
		} catch (Exception ex) {
			RuntimeLog.logError("cancelDownload error:" + ex.toString());
		}

		try {
			// remove application list.
			int count;
			try {
				// Remove application shortcuts
				count = AppStore.countApps(getContext());
				for (int i = 0; i < count; i++) {
					AppInfo info = AppStore.getAppByIndex(getContext(), i);
					if (info != null) {
						ShortcutUtil.removeShortcut(getContext(), info.appId,
								info.title);
					}
				}
			} catch (Exception e) {
				; // Do nothing.
			}
			// Clear install information
			while ((count = AppStore.countApps(getContext())) != 0) {
				AppInfo ai = AppStore.getAppByIndex(getContext(), 0);
				AppStore.deleteApp(getContext(), ai.appId);
			}
			// Clear the failed list
			while ((count = AppStore.countFailedDownloads(getContext())) != 0) {
				String id = AppStore.getFailedAppId(getContext(), 0);
				AppStore.deleteFailedDownload(getContext(), id);
			}
			ApplicationInfo runtimeApInfo = getContext().getPackageManager()
					.getApplicationInfo(getContext().getPackageName(), 0);

			// Remove all files in the runtime directory
			File delFile = new File(runtimeApInfo.dataDir + File.separator
					+ "runtime" + File.separator);
			FileUtils.deleteFilesInDir(delFile);

			// Delete the autologin and flag
			PrefsUtil.clear(getContext());

			// Full logout also removes the web database
			if (fullLogout) {
				// Remove all web database data
				File webDB = new File(runtimeApInfo.dataDir + File.separator
						+ "databases" + File.separator);
				FileUtils.deleteFilesInDir(webDB);
				// Clear the cookies

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					// On a full logout, cookies are cleared only from KITKAT upward; a partial
					// logout always clears them.
					CookieManager.getInstance().removeSessionCookie();
					CookieManager.getInstance().removeAllCookie();
					CookieSyncManager.getInstance().sync();
				}
			} else {
				// Clear the cookies
				RuntimeLog.logDebug("CookieManager remove cookie");
				CookieManager.getInstance().removeSessionCookie();
				CookieManager.getInstance().removeAllCookie();
				CookieSyncManager.getInstance().sync();
			}

			if (fullLogout) {
				// Written after PrefsUtil.clear above, so this flag outlives the cleared
				// preferences before the market is relaunched.
				setShareData("autoLogined", "true");
				Runtime.launchMarket(null);
			}

		} catch (Exception e) {
			RuntimeLog.logDebug("storeLogout error e:" + e.toString());
			return -32768;
		}
		return 0;
	}

	public int setAutoLoginID(String id) {
		RuntimeLog.logDebug("setAutoLoginID");
		try {
			// An empty id is replaced by the value part of the session cookie; "SID=abc" splits
			// into two parts and gives "abc", while "a=b=c" gives three parts and leaves the id
			// empty.
			if (id.length() == 0) {
				try {
					RuntimeLog.logDebug("Cookie id mode");
					String sessionCookie = SessionCookies.getKey(getContext(),getCookieURL(), true, true);
					String[] cookieParts = sessionCookie.split("=");
					if (cookieParts.length == 2) {
						id = cookieParts[1];
					}
				} catch (Exception e) {
					;
				}
			}

			SessionStore session = new SessionStore(null);

			RuntimeLog.logDebug("ORIGINAL_EXTERNAL_KEY_SESSION_ID write");
			// The id always goes to "lsik_gc"; "lsik" is written only below, when it is still
			// empty, so an existing value there is kept.
			session.write(
					"lsik_gc",
					id, SessionStore.getSecret());
			// for ticket loader
			String ticketLoaderID = session.read("lsik", SessionStore.getSecret(), false);
			if (ticketLoaderID.length() == 0) {
				RuntimeLog.logDebug("TICKETLOADER_EXTERNAL_KEY_SESSION_ID write");
				session.write("lsik", id, SessionStore.getSecret());
			}
		} catch (Exception e) {
			RuntimeLog.logDebug("setAutoLoginID error");
			return -32768;
		}

		return 0;
	}

	/**
	 * Reads "lsik_gc" first and falls back to "lsik" when that is empty; returns "" when both are
	 * empty or the read fails.
	 */
	public String getAutoLoginID() {
		RuntimeLog.logDebug("getAutoLoginID start");
		String ret = "";
		try {
			SessionStore session = new SessionStore(null);
			ret = session.read("lsik_gc", SessionStore.getSecret(), false);
			RuntimeLog.logDebug("ORIGINAL_EXTERNAL_KEY_SESSION_ID read");
			// for ticket loader
			if(ret.length() == 0){
				RuntimeLog.logDebug("TICKETLOADER_EXTERNAL_KEY_SESSION_ID read");
				ret = session.read("lsik", SessionStore.getSecret(), false);
			}
		} catch (Exception e) {
			RuntimeLog.logDebug("getAutoLoginID error");
			;
		}

		RuntimeLog.logDebug("getAutoLoginID end");
		return ret;
	}

	public int getDefaultMailAddressCnt() {
		int ret = 0;
		try {
			PackageManager pm = getContext().getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(
					getContext().getPackageName(),
					PackageManager.GET_PERMISSIONS);
			// Looks at the permissions this package requests, not those granted; accounts are
			// counted only when a requested name contains "GET_ACCOUNTS", otherwise the count
			// stays 0.
			String[] perm = packageInfo.requestedPermissions;
			if (null != perm) {
				for (String permission : perm) {
					// accounts are only counted when GET_ACCOUNTS is requested
					RuntimeLog.logDebug("permission:" + permission);
					if (permission.contains("GET_ACCOUNTS")) {
						ret = DeviceId.getGoogleAccountCount(getContext());
						RuntimeLog.logDebug("cnt:" + ret);
						break;
					}
				}
			}
		} catch (Exception e) {
			RuntimeLog.logError("getDefaultMailAddressCnt:" + e.toString());
		}
		return ret;

	}

	public String getDefaultMailAddress(int idx) {
		String ret = "";
		try {
			ret = DeviceId.getGoogleAccountName(getContext(), idx);
			RuntimeLog.logDebug("getDefaultMailAddress:" + ret);
		} catch (Exception e) {
			RuntimeLog.logDebug("error getDefaultMailAddress:" + e.toString());
		}
		return ret;
	}

	public int setProgress(boolean isShow) {
		RuntimeLog.logDebug("setProgress");
		if (progressView == null) {
			return -1;
		}
		// The visibility is computed here, and the change is posted to the handler's thread, which
		// owns the view.
		final int progress = isShow ? View.VISIBLE : View.GONE;
		Handler handler = this.handler;

		handler.post(new Runnable() {
			public void run() {
				progressView.setVisibility(progress);
			}
		});
		return 0;
	}

	public int applicationUninstall(String key, String title, String arg1) {
		RuntimeLog.logDebug("applicationUninstall id:"+key+" title:"+title+" arg1:"+arg1);
		checkDLService();
		// The uninstall request reuses the download data holder, with empty url, build number and
		// developer and a size of 0; only the id and title are used by message 4098.
		DeviceUtilApplicationData appdata = new DeviceUtilApplicationData("",
				key, "", title.replace("&#44;", ","), "", 0, arg1);
		Message msg = handler.obtainMessage(4098,
				appdata);
		handler.sendMessage(msg);
		return 0;
	}

	public int getUninstallApplicationCount() {
		try {
			return downloadService.getUninstallCount();
		} catch (Exception ex) {
			RuntimeLog
					.logDebug("getUninstallApplicationCount error:" + ex.toString());

		}
		return -1;
	}

	public String getUninstallApplicationTypeInfoFromIndex(int index, int Type) {
		try {
			// Only type 0 (the id) is supported; other types and out-of-range indices return "".
			if (index >= downloadService.getUninstallCount()) {
				RuntimeLog.logDebug("no list");
				return "";
			}
			switch (Type) {
			case 0:
				return downloadService.getUninstallId(index);

			}

		} catch (Exception e) {
			RuntimeLog
					.logDebug("getUninstallApplicationTypeInfoFromIndex error:"
							+ e.toString());
		}
		return "";
	}

	/**
	 * AES-encrypts the data's bytes with the key string's bytes, using the platform default
	 * charset for both, and returns the result as hex, or "" if either step throws.
	 */
	public String encryptValue(String key, String data) {
		String ret = "";
		try{
			byte[] val = AesCipher.encrypt(data.getBytes(), key.getBytes());
			HexEncoder erc = new HexEncoder();
			ret = erc.encode(val);
			RuntimeLog.logDebug("encryptValue res:"+ret);
		} catch(Exception e){
			RuntimeLog.logDebug("error encryptValue:"+e.toString());
		}
		return ret;
	}


	/* Handles toast, download, uninstall and service reconnect requests */
	final Handler handler = new Handler() {
		// Message codes: 4096 shows a toast, 4097 starts a download, 4098 queues an uninstall and
		// 4099 rebinds the service; other codes are logged and ignored.
		@Override
		public void handleMessage(Message msg) {
			RuntimeLog
					.logDebug("MyDeviceUtil handleMessage what:" + msg.what);
			switch (msg.what) {

			case 4099: {
				RuntimeLog.logDebug("DEVICE_UTIL_RE_CONNECT_SERVICE start");
				try {
					// Unbinding first keeps a stale connection from staying registered; failures
					// here are expected when nothing is bound and are ignored.
					getContext().unbindService(serviceConnection);
					getContext().stopService(
							new Intent(getContext(), DownloadService.class));
				} catch (Exception ex) {

				}
				try {
					serviceIntent = new Intent(getContext(),
							DownloadService.class);
					getContext().startService(serviceIntent);
					getContext().bindService(serviceIntent, serviceConnection,
							Context.BIND_AUTO_CREATE);
				} catch (Exception e) {
					RuntimeLog
							.logDebug("DEVICE_UTIL_RE_CONNECT_SERVICE error:"
									+ e.toString());
					break;
				}
				RuntimeLog.logDebug("DEVICE_UTIL_RE_CONNECT_SERVICE end");
				break;

			}
			case 4097: {

				DeviceUtilApplicationData appdata = (DeviceUtilApplicationData) msg.obj;
				startDownload(appdata.getUrl(), appdata.getId(),
						appdata.getBuildNo(), appdata.getTitle(),
						appdata.getDeveloper(), appdata.getSize(),
						appdata.getArg1());
				break;
			}

			case 4096: {
				Toast.makeText(getContext(), (String) msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			}

			case 4098: {
				DeviceUtilApplicationData appdata = (DeviceUtilApplicationData) msg.obj;
				try {
					downloadService.addUninstallList(appdata.getTitle(),
							appdata.getId());
				} catch (Exception e) {
					RuntimeLog
							.logDebug("addUninstallList error:" + e.toString());

					// Clearing the field makes the next checkDLService call post a rebind.
					downloadService = null;
				}
				break;

			}

			}

		}
	};

	ServiceConnection serviceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name,
				IBinder service) {
			try {
				// Wraps the binder; once set, checkDLService's polling loop ends and the download
				// calls can proceed.
				downloadService = DownloadBinderBase.asInterface(service);
				RuntimeLog
						.logDebug("onServiceConnected:" + name.toString() + " :"
								+ service);
			} catch (Exception e) {
				return;
			}
		}

		public final void onServiceDisconnected(ComponentName name) {
			try {
				// Unbinds after an unexpected disconnect and clears the field, so later calls take
				// their fallback path until checkDLService rebinds.
				getContext().unbindService(serviceConnection);
				downloadService = null;
				RuntimeLog.logDebug("onServiceDisconnected:" + name.toString());
			} catch (Exception e) {
				return;
			}
		}
	};

}

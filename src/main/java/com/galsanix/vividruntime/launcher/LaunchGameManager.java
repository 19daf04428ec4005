/*
 * Runs the launcher side of a game session: startup checks, broadcast handling, option menus,
 * relaunching through IntentReceiverActivity, and building the game's view tree. initialize
 * creates the .nomedia marker, restores cookies, registers the GameIntentReceiver, runs the date
 * and SD-card checks and loads the requirement and user configs. initRuntimeView then starts a
 * chain of handler messages whose what values come from the incrementing messageStep, so each step
 * (status bar size, orientation, advance check, window size, view loading) queues the next one.
 * The chain ends in makeGameView, whose result is wrapped in web, jacket and resource-check layers
 * and handed to host.onGameViewReady. Views are shared through numbered GameViewManager slots, and
 * most exit paths call host.prepareExit and then kill the process.
 */
package com.galsanix.vividruntime.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galsanix.vividruntime.app.RequirementsUtil;
import com.galsanix.vividruntime.app.UserConfig;
import com.galsanix.vividruntime.launcher.extension.MyDevice;
import com.galsanix.vividruntime.launcher.extension.MyDeviceUtil;
import com.galsanix.vividruntime.launcher.extension.MyGgee;
import com.norratro.config.ClientConstants;
import com.norratro.config.PushActions;
import com.norratro.config.RegionUrls;
import com.norratro.config.ServiceFacade;
import com.norratro.config.ServiceUrls;
import com.norratro.utils.FileUtils;
import com.norratro.utils.android.ErrorDialogs;
import com.norratro.utils.android.LicenseAssetDialog;
import com.norratro.utils.android.LicenseFileDialog;
import com.norratro.utils.android.PackageUtils;
import com.norratro.utils.android.PrefsUtil;
import com.norratro.utils.android.ProgressAnimationView;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.android.VersionDialog;
import com.norratro.utils.service.SessionCookies;
import com.norratro.utils.service.TrackerFacade;
import com.norratro.utils.service.TrackingParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LaunchGameManager {
	/**
	 * Subdirectory "l/" under ClientConstants.baseDir, built once when the class loads.
	 */
	public static final String localDir = ClientConstants.baseDir + "l/";

	/**
	 * Root folder for runtime data on external storage; the .nomedia marker and the debug
	 * screenshot folder are built from this path.
	 */
	public static String getAppRootPath() {
		String root_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RuntimeApps";
		return root_path;
	}

	/**
	 * Height in pixels taken by the status bar, measured by setStatusBarSize and passed to
	 * GameInfo.setDisplaySize in makeGameView; it stays 0 when it can't be measured.
	 */
	int statusBarHeight = 0;

	/**
	 * The message ids match the order in which messageStep counts through them: 0 status bar, 1
	 * orientation, 2 advance check, 3 window size, 4 load view. Each step posts messageStep++ to
	 * reach the next, so this numbering is the startup order.
	 */
	static final int kMessageOrientation = 1;
	static final int kMessageCheckAdvance = 2;
	static final int kMessageSetStatusBarSize = 0;
	static final int kMessageCheckWindowSize = 3;
	static final int kMessageLoadView = 4;

	/**
	 * Target orientation as a Configuration value; the default 2 is ORIENTATION_LANDSCAPE, and the
	 * orientation step overwrites it with portrait or landscape.
	 */
	int orientationMode = 2;
	/**
	 * True while the orientation step waits for the device to match orientationMode;
	 * applyConfiguration clears it before advancing, so the step advances only once even when both
	 * a configuration change and the delayed check arrive.
	 */
	boolean orientationPending = false;
	/**
	 * Kept apart from the step ids so it is never mistaken for a messageStep value.
	 */
	static final int kMessageOrientationDelaySet = 1001;
	/**
	 * what value of the next startup message; every step that posts messageStep++ both sends the
	 * current step and moves the counter forward.
	 */
	protected int messageStep = 0;


    /**
     * Stores the activity, context and host callback; the handler field is created along with the
     * instance and so runs on the looper of the thread that constructs the manager.
     */
    public LaunchGameManager(Activity activity, Context context, JacketCallback host) {
        RuntimeLog.logDebug("Constructor");
        this.activity = activity;
        this.context = context;
        this.host = host;
    }

	/**
	 * Returns true only when the current time is later than a start date parsed from a fixed
	 * literal. On an earlier clock or a parse failure it shows a non-cancelable dialog whose only
	 * button calls host.prepareExit and kills the process, and it returns false.
	 */
	private boolean checkStartDate() {
		RuntimeLog.logDebug("isDateCheck");
		
        try {
	
			DateFormat stdf = new SimpleDateFormat("yyyy.MM.dd");
			Date startdate = stdf.parse("2010.11.20");
            Date apptime = new java.util.Date();
			
			RuntimeLog.logDebug("startdate:" + startdate + " time:" + startdate.getTime());
			RuntimeLog.logDebug("localtime:" + apptime + " time:" + apptime.getTime());
	
			// Strictly later: a clock exactly at the start date's midnight still fails.
			if (startdate.getTime() < apptime.getTime()) {
				return true;
			}
			
        } catch (Exception e) {
            RuntimeLog.logException(e);
        }
        
		RuntimeLog.logDebug("isDateCheck Error");
		AlertDialog.Builder dialog_date = new AlertDialog.Builder(context);
		ErrorDialogs.applyKeyBlock(dialog_date);
		dialog_date.setMessage(context.getString(StringIds.p));
		dialog_date.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						host.prepareExit();
						Process.killProcess(Process.myPid());
					}
				});
		AlertDialog dlg = dialog_date.create();
		// Not cancelable, so back cannot dismiss it; the OK button is the only way out.
		dlg.setCancelable(false);
		dlg.show();
		return false;
	}

	/**
	 * Reports an error when external storage is not mounted or when asking for the app's external
	 * files directory throws, and then shows a non-cancelable dialog that ends the process;
	 * returns true only when neither happens.
	 */
	private boolean checkSdCardStatus() {
		RuntimeLog.logDebug("isSDCardStatus");
		String sdStatus = Environment.getExternalStorageState();
		
		boolean error = false;
		if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			error = true;
		}

        try {
            // Checked only on API level 8 and up, where getExternalFilesDir exists; a null result
            // makes getPath throw, which counts as an error.
            if (Build.VERSION.SDK_INT >= 8) {
                File extdir =  context.getExternalFilesDir(null);
                final String extpath = extdir.getPath();
            }
        } catch (Exception e) {
			error = true;
        }
        
		
		if (error) {
			String strSdError = null;
			// A MEDIA_SHARED state gets its own message; any other failure, including a mounted
			// card whose files directory failed, gets the generic one.
			if (sdStatus.equals(Environment.MEDIA_SHARED)) {
				strSdError = context.getString(StringIds.t);
			} else {
				strSdError = context.getString(StringIds.r);
			}

			AlertDialog.Builder dialog_sd = new AlertDialog.Builder(context);
			ErrorDialogs.applyKeyBlock(dialog_sd);
			dialog_sd.setMessage(strSdError);
			dialog_sd.setPositiveButton(context.getString(StringIds.f),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							host.prepareExit();
							Process.killProcess(Process.myPid());
						}
					});
			AlertDialog dlg = dialog_sd.create();
			dlg.setCancelable(false);
			dlg.show();
			return false;
		}
		return true;
	}

	/**
	 * Activity and context come from the constructor; context is used for resources, broadcasts
	 * and starting activities, activity for orientation, dialogs and the window.
	 */
	Activity activity;
	protected JacketCallback host = null;
	Context context;
	/**
	 * Created by createReceiver, registered in initialize and unregistered in destroy.
	 */
	protected BroadcastReceiver intentReceiver;
	/**
	 * Push action name read from PushActions in initialize; GameIntentReceiver compares incoming
	 * actions against it.
	 */
	String pushAction;

	/**
	 * Decides whether a new intent needs the user's confirmation or is started at once.
	 * ACTION_VIEW needs it unless in market mode; other intents need it when their appid is
	 * installed or the current app is not the game center id, and an intent with no appid is
	 * treated as the game center and always confirmed. Without confirmation it exits the process
	 * after starting the intent.
	 */
	public void handleNewIntent(Intent i, LauncherDialog dialog) {
		boolean confirm = false;
		RuntimeLog.logDebug("newIntent:" + i.toString());
		String mAppID = GameInfo.getInstance().getAppId();

        RuntimeLog.logDebug("mAppID : " + mAppID);
        // Any exception here, including a null current app id reaching equals, logs and returns
        // without starting anything or showing a dialog.
        try {
            RuntimeLog.logDebug("action:" + i.getAction());
            if (Intent.ACTION_VIEW.equals(i.getAction())) {
                if (!GameInfo.getInstance().isMarketMode()) {
                    confirm = true;
                }
            } else {
                String appid = i.getStringExtra("appid");
                if (appid != null) {
                    RuntimeLog.logDebug("appid:" + appid);
                    RuntimeLog.logDebug("mAppID:" + mAppID);
                    // Example: current app is the game center and the appid is not in AppStore, so
                    // confirm stays false and the intent is started directly below.
                    if (AppStore.hasApp(context, appid)
                            || mAppID.equals("com.galsanix.gamecenter") == false) {
                        confirm = true;
                    }
                } else {
                    appid = "com.galsanix.gamecenter";
                    confirm = true;
                }

                // Only logs the case where the intent names the app already running; confirm is
                // not changed by it.
                if (appid.equals(mAppID)) {
                    RuntimeLog.logDebug("onNewIntent on resume");
                }

            }
        } catch (Exception e) {
            RuntimeLog.logDebugWithThrowable("error:" + e.toString(), e);
            return;
        }

        // When running as the vivid launcher itself, the intent is redirected to
        // IntentReceiverActivity in this package, whether it is confirmed or started directly.
        if (ServiceFacade.isNotVividLauncher(context) == false) {
            i.setClassName(context.getPackageName(), IntentReceiverActivity.class.getName());
        }

        if (confirm) {
            String title;

            // Title order: the AppStore title for a known appid, the raw appid for a manager play
            // request, otherwise the generic string; any failure falls back to the generic string.
            try {
                String appid = i.getStringExtra("appid");
                if (appid == null) {
                    title = context.getString(StringIds.B);
                } else {
                    AppInfo debug_app_info = AppStore.getAppById(context, appid);
                    if (debug_app_info == null) {
                        if (i.hasExtra("playtype") && i.getStringExtra("playtype").equals("manager")) {
                            title = appid;
                        } else {
                            title = context.getString(StringIds.B);
                        }
                    } else {
                        title = debug_app_info.title;
                    }

                }
            } catch (Exception e) {
                title = context.getString(StringIds.B);
            }
            dialog.showConfirmDialog(i, title);
        } else {
            // prepareExit runs before startActivity, and the process is killed even when starting
            // fails.
            host.prepareExit();
            try {
                getContext().startActivity(i);
            } catch (Exception e) {
                RuntimeLog.logException(e);
            }
            Process.killProcess(Process.myPid());
        }

	}

	/**
	 * Advances the startup chain once the orientation requested in the orientation step has taken
	 * effect. A null config means "read the current one", which is how the delayed
	 * kMessageOrientationDelaySet check calls it. When the orientation still doesn't match,
	 * nothing is sent and the step waits for a later call.
	 */
	public final void applyConfiguration(Configuration newConfig) {
		try {
			if (orientationPending) {
				Configuration config = newConfig;
				if (config == null) {
					config = getContext().getResources().getConfiguration();
				}
				RuntimeLog.logDebug("orientation            :" + config.orientation);
				RuntimeLog.logDebug("mStateOrientationVaules:" + orientationMode);

				if (orientationMode == config.orientation) {
					orientationPending = false;
					// Sends the next step (window size) because the orientation step returned
					// early without advancing.
					handler.sendMessage(handler.obtainMessage(messageStep++, null));
				}
			}
		} catch (Exception err) {
			RuntimeLog.logErrorWithThrowable("configurationChanged error", err);
		}
	}

	public String getIntentReceiverClassName() {
		return IntentReceiverActivity.class.getName();
	}

	/**
	 * Manager mode shows only the resource-check settings item (113), and only when res check is
	 * on. Other modes show social and mail items in jacket mode, plus items 3 and 5. Every mode
	 * gets submenu 1 holding version, license and requirement items, and the finish item 0.
	 */
	public void createOptionsMenu(Menu menu) {
		if (GameInfo.getInstance().isManagerMode()) {
			if (GameInfo.getInstance().isResCheck()) {
				menu.add(0, 113, 0, StringIds.aN).setIcon(android.R.drawable.ic_menu_preferences);
			}
		} else {
			if (ServiceFacade.getInstance().isJacket()) {
				menu.add(0, 2, 0, StringIds.aH).setIcon(AppIcons.z);
			}
			if (ServiceFacade.getInstance().isJacket()) {
				menu.add(0, 6, 0, StringIds.aI).setIcon(AppIcons.w);
			}

			menu.add(0, 3, 0, StringIds.aJ).setIcon(AppIcons.q);
			menu.add(0, 5, 0, StringIds.aK).setIcon(AppIcons.y);
		}
		SubMenu mainopt = menu.addSubMenu(0, 1, 0, StringIds.q);
		mainopt.setIcon(AppIcons.v);

        mainopt.add(0, 102, 0, StringIds.o);
        mainopt.add(0, 103, 0, StringIds.n);

        RequirementsUtil requirements = RequirementsUtil.getInstance();
        int count = requirements.getMenuItemCount();
        int add_id = 104;
        // Requirement items take ids 104 to 112, so at most nine are shown; selectOptionMenu maps
        // an id back to index id - 104.
        for (int i = 0; i < count && add_id <= 112; i++, add_id++) {
            mainopt.add(0, add_id, 0, requirements.getMenuItem(i));
        }

        menu.add(0, 0, 0, StringIds.f).setIcon(AppIcons.r);
    }

    /**
     * Handles the ids added by createOptionsMenu along with a few more; every exception, including
     * a failed cast of a GameViewManager slot, is logged and swallowed.
     */
    public final void selectOptionMenu(MenuItem item, LauncherDialog launcherDialog) {
        RuntimeLog.logDebug("selectOptionMenu");
        try {
            switch (item.getItemId()) {
                case 0: {
                    launcherDialog.showFinishDialog(true);
                    break;
                }
                case 2: {
                    // Slot 8 holds the JacketView2 that the load-view step stores in jacket mode.
                    JacketView2 jview = (JacketView2) GameViewManager.getInstance().getView(8);
                    jview.setJacketAddPost("targetPageCode=MYPAGE");
                    jview.goSocial(GameInfo.getInstance().getAppId());
                }
                break;
                case 3: {
                    host.restartInMarket(GameInfo.getInstance().getAppId());
                }
                break;
                case 4: {
                    // Runs on a background thread: waits 3 seconds, then asks Runtime for up to 5
                    // seconds for a frame of surface width times height pixels. On success the
                    // frame is encoded as PNG and added to the gallery, and the toasts are posted
                    // through the handler so they appear on its thread.
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(3000);
                                RuntimeLog.logDebug("takeScreenshot");
                                RuntimeSurfaceView target = (RuntimeSurfaceView) GameViewManager
                                        .getInstance()
                                        .getView(2);
                                int w = target.getSurfaceWidth();
                                int h = target.getSurfaceHeight();
                                // One int per pixel; for a 480x800 surface that is 384000 ints,
                                // and the same length is passed to waitScreenshot.
                                int[] buf = new int[w * h];
                                if (Runtime.waitScreenshot(5000, buf, buf.length)) {
                                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                                    Bitmap sc = Bitmap.createBitmap(buf, w, h,
                                            Bitmap.Config.ARGB_8888);
                                    sc.compress(Bitmap.CompressFormat.PNG, 100, bo);
                                    bo.flush();
                                    RuntimeLog.logDebug("waitScreenshot end");
                                    MyGgee.addGalleryFile(getContext(), bo.toByteArray(),
                                            ".png");

                                    handler.post(new Runnable() {
                                        public void run() {
                                            Toast inform_gmap = Toast.makeText(getContext(),
                                                    StringIds.j,
                                                    Toast.LENGTH_LONG);
                                            inform_gmap.cancel();
                                            inform_gmap.show();
                                        }

                                    });
                                } else {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(getContext(),
                                                    "Screenshot error", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            } catch (Exception err) {
                                RuntimeLog.logException(err);
                            }
                        }
                    });
                    thread.start();
                    break;
                }
                case 5: {
                    host.restartInMarket(null);
                }
                break;
                case 6: {
                    JacketView2 jacketView = (JacketView2) GameViewManager.getInstance().getView(8);
                    jacketView.setStartUrl(ServiceUrls.getMailSettingUrl());
                    jacketView.goSocial(GameInfo.getInstance().getAppId());
                }
                break;
                case 100: {
                    SettingsDialogs settings = new SettingsDialogs(activity);
                    settings.showToggleDialog();
                }
                break;
                case 101: {
                    SettingsDialogs settings = new SettingsDialogs(activity);
                    settings.showVolumeDialog();
                }
                break;
                case 102: {
                    VersionDialog versiondlg = new VersionDialog(activity);
                    versiondlg.showVersions(
                            RequirementsUtil.getInstance().getAppVersion(),
                            PackageUtils.getVersionLabel(context));
                    break;
                }
                case 103: {
                    LicenseAssetDialog licdlg = new LicenseAssetDialog(context);
                    licdlg.show();
                    break;
                }
                case 113: {
                    ResourceCheckLayout layout = (ResourceCheckLayout) GameViewManager.getInstance().getView(12);
                    layout.showSettingsDialog();
                    break;
                }
                case 104:
                case 105:
                case 106:
                case 107:
                case 108:
                case 109:
                case 110:
                case 111:
                case 112: {
                    // Example: item 106 reads getEasyText(2) and opens rootDir/appId/<that text>
                    // as a license file.
                    RequirementsUtil requirements = RequirementsUtil.getInstance();
                    String easytext = requirements.getEasyText(item.getItemId() - 104);
                    String licfile = GameInfo.getInstance().getRootDir() + "/" + GameInfo.getInstance().getAppId() + "/" + easytext;
                    LicenseFileDialog licfiledlg = new LicenseFileDialog(context, licfile);
                    licfiledlg.show();
                    break;
                }
                default: {
                    break;
                }
            }
        } catch (Exception e) {
            RuntimeLog.logErrorWithThrowable("selectOptionMenu error e:" + e.toString(), e);
        }

    }

	/**
	 * Returns true only when the date check, the SD-card check and, in manager mode, the
	 * requirements version check all pass and the configs were loaded. The receiver is registered
	 * before those checks, so it stays registered even on a false result, and destroy is what
	 * unregisters it.
	 */
	public boolean initialize(Intent intent) {
		RuntimeLog.logDebug("init");
		boolean result = false;
		File nomedia = new File(getAppRootPath() + "/.nomedia");
		// The .nomedia marker is created only when missing; a failure, for example with no
		// storage, is logged and startup goes on.
		if (!nomedia.isFile()) {
			try {
				RuntimeLog.logDebug("make nomedia file");
				nomedia.createNewFile();
			} catch (Exception e) {
				RuntimeLog.logException(e);
			}
		}

		SessionCookies.initCookieSync(context);

		TrackingParams.initQuery(context);
		TrackingParams.clearWebCache(context, "nvme0oda4tyu3gjs");

		AppStore.getDatabaseName(context);

		// The TrialTimer gets the same handler that runs the startup chain.
		TrialTimer.getInstance().attach(activity, handler);

		createReceiver();

		IntentFilter intentfilter = new IntentFilter(
				"android.intent.action.vividruntime.finish");
		intentfilter.addAction("android.intent.action.vividruntime.installed");
		intentfilter.addAction("android.intent.action.vividruntime.uninstalled");
		intentfilter.addAction("android.intent.action.vividruntime.installerror");
		intentfilter.addAction(AudioManager.ACTION_HEADSET_PLUG);

		// Screenshot actions are listened for only in debuggable builds; the receiver also checks
		// isDebuggable again before capturing.
		if (GameInfo.getInstance().isDebuggable()) {
			intentfilter
					.addAction("android.intent.action.vividruntime.screenshot");
			intentfilter
					.addAction("android.intent.action.vividruntime.delete_screenshot");
		}

		if (GameInfo.getInstance().isAvatarDataLoaded()) {
			intentfilter
					.addAction("android.intent.action.vividruntime.avatarplatform.finish");
		}

		pushAction = PushActions.getAction();
		RuntimeLog.logDebug("push action:" + pushAction);
		intentfilter.addAction(pushAction);

		context.registerReceiver(intentReceiver, intentfilter);

		RuntimeLog.logDebug("copyOldCookie");
		// Cookie migration runs only when this package is the vivid launcher. If the old and
		// current market URLs differ, and no key is stored yet for the current API base URL, the
		// key from the old API address is copied over before the current one is loaded and set
		// into the cookie store.
		if (ServiceFacade.isNotVividLauncher(context) != true) {
			RegionUrls urls = RegionUrls.getInstance();
			String oldaddr = urls.getOldMarketUrl(0);
			String gamecenter = urls.getMarketUrl(0);
			if (oldaddr.equals(gamecenter) != true) {
				oldaddr = urls.getOldMarketUrl(2) + "app/1.0.0/api/";
				RuntimeLog.logDebug("oldaddr :" + oldaddr);
				RuntimeLog.logDebug("newaddr :" + ServiceUrls.getApiBaseUrl());
				String vividurl = SessionCookies.getKey(context, ServiceUrls.getApiBaseUrl(), true, false);
				if (vividurl.length() == 0) {
					RuntimeLog.logDebug("### Copy cookie");
					SessionCookies.copyKey(ServiceUrls.getApiBaseUrl(), oldaddr);
				}
			}
			SessionCookies.getKey(context, ServiceUrls.getApiBaseUrl(), true, true);
			SessionCookies.setCookieFromShared(context,ServiceUrls.getApiBaseUrl()); 
		}

		// Short-circuit: the SD-card check and its dialog run only after the date check passes, so
		// at most one error dialog appears.
		if (checkStartDate() && checkSdCardStatus()) {
			boolean initialize = false;
			if (GameInfo.getInstance().isManagerMode()) {
				// runtimeDownload is the dialog action checkVersion is given; it sends the user to
				// the runtime download page and ends the app.
				initialize = RequirementsUtil.getInstance().checkVersion(context, GameInfo.getInstance().getAppId(),
						runtimeDownload(context));
			} else {
				initialize = true;
			}
			if (initialize) {

                // With avatar data loaded the requirements are fully initialized; otherwise only
                // the config is loaded. Both get the handler, root dir and app id.
                if (GameInfo.getInstance().isAvatarDataLoaded()) {
                    RequirementsUtil.getInstance().initialize(context, GameInfo.getInstance().getRootDir(), handler, GameInfo.getInstance().getAppId());
                } else {
                    RequirementsUtil.getInstance().loadConfig(context, GameInfo.getInstance().getRootDir(), handler, GameInfo.getInstance().getAppId());
                }
				
				UserConfig.getInstance().load(GameInfo.getInstance().getRootDir(), GameInfo.getInstance().getAppId());
				// The title is enabled exactly when the requirements turn the status bar off;
				// setStatusBarSize later reads this to decide whether to re-measure.
				GameInfo.getInstance().setTitleEnabled(!RequirementsUtil.getInstance().isStatusbarEnabled());
				result = true;
			}
		}

		return result;
	}

	protected final Activity getActivity() {
		return activity;
	}

	/** The update dialog's button: opens the runtime's download page and ends the app. */
	static DialogInterface.OnClickListener runtimeDownload(final Context context) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String url = context.getString(StringIds.bi);
				RuntimeLog.logDebug("apk download url:" + url);
				Intent intent = new Intent(
						Intent.ACTION_VIEW, Uri
								.parse(url));
				// FLAG_ACTIVITY_NEW_TASK is needed because the captured context need not be an
				// Activity.
				intent
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				context.startActivity(intent);
				Process.killProcess(Process.myPid());
			}
		};
	}

	protected final Context getContext() {
		return context;
	}

	/**
	 * Records, in preferences, that a game has started so that the next start can tell whether the
	 * previous session ended through onStop or onGameQuit. If an earlier record exists, it sends
	 * "/<previous app id>/<device model>/1" when the flag was still "true", otherwise ".../0".
	 * Then it stores the current app id and sets the flag to "true". Failures are logged only.
	 */
	public final void onGameStart() {
		try {
			RuntimeLog.logDebug("start");
			String str_name = "djw4tbvadgt42nve";
			String isgamestart = PrefsUtil.getString(context,
					"is_gamestart", str_name);
			// An empty value means no earlier record in this preference store, so nothing is sent
			// on the first run.
			if (isgamestart.length() != 0) {
				String trackPrefix = "/"
						+ PrefsUtil.getString(context,
								"gamestart_appid", str_name) + "/" + Build.MODEL
						+ "/";
				String strTrack = null;
				if (isgamestart.startsWith("true")) {
					strTrack = trackPrefix + "1";
				} else {
					strTrack = trackPrefix + "0";
				}
				RuntimeLog.logDebug("strTrack:" + strTrack);
				
				TrackerFacade.sendCrashLog( strTrack);
			}
			PrefsUtil.putString(context,
					"gamestart_appid", GameInfo.getInstance().getAppId(),
					str_name);
			PrefsUtil.putString(context,
					"is_gamestart", "true", str_name);
		} catch (Exception err) {
			RuntimeLog.logErrorWithThrowable("start error", err);
		}
	}

	/**
	 * Clears the start flag in the same preference store used by onGameStart, so the next start
	 * reports 0 for this session.
	 */
	public void onStop() {
		RuntimeLog.logDebug("stop");
		PrefsUtil.putString(context,
				"is_gamestart", "false", "djw4tbvadgt42nve");
	}

	public final void onGameQuit() {
		RuntimeLog.logDebug("gameQuit");
		String str_name = "djw4tbvadgt42nve";
		PrefsUtil.putString(context,
				"is_gamestart", "false", str_name);
	}

	/**
	 * Unregistering a receiver that was never registered throws; the exception is swallowed so
	 * destroy can be called in any state.
	 */
	public final void destroy() {
		RuntimeLog.logDebug("destroy");
		try {
			context.unregisterReceiver(intentReceiver);
		} catch (Exception e) {
		}
	}

	public final int getOrientation() {
		return orientationMode;
	}

	/**
	 * Restarts through IntentReceiverActivity, passing arguments {appid, "gototop"} when an appid
	 * is given and none otherwise, then kills this process. Errors are logged, and in that case
	 * the process keeps running.
	 */
	public void launchMarket(final String appid) {
		try {

            RuntimeLog.logDebug("launchMarket appid:" + appid);
			host.prepareExit();

			Intent i = new Intent(Intent.ACTION_MAIN);
            i.setComponent(new ComponentName(context.getPackageName(), IntentReceiverActivity.class.getName()));
			if (appid != null) {
				i.putExtra("arguments", new String[] { appid, "gototop" });
			}

			context.startActivity(i);
            Process.killProcess(Process.myPid());
		} catch (Exception e) {
			RuntimeLog.logDebugWithThrowable("launchMarket error:" + e.toString(), e);
		}
	}

    /**
     * Builds a fresh launch intent for IntentReceiverActivity with the runtime root path, the app
     * id and empty arguments. Then it copies playtype and arguments from append when present, and
     * for a manager play request copies the display and debug options from intent. After starting
     * it, the process is killed.
     */
    public void launchGame(String appid, Intent append, Intent intent) {
        try {

            String rootDir = getAppRootPath();
            host.prepareExit();
            RuntimeLog.logDebug("launchGame finish end");

            Intent start = new Intent(Intent.ACTION_MAIN);
            start.setComponent(new ComponentName(context.getPackageName(),
                    IntentReceiverActivity.class.getName()));
            start.putExtra("rootdirectory", rootDir);
            start.putExtra("appid", appid);
            start.putExtra("arguments", new String[] {});

            // append's values replace the defaults set above, so its arguments array wins over the
            // empty one.
            if(append != null) {
                RuntimeLog.logDebug("append:" + append);
                if (append.hasExtra("playtype")) {
                    start.putExtra("playtype", append.getStringExtra("playtype"));
                }
                if (append.hasExtra("arguments")) {
                    start.putExtra("arguments", append.getStringArrayExtra("arguments"));
                }
            }

            // This runs after the append block, so a manager playtype from intent overrides one
            // copied from append.
            if (intent.hasExtra("playtype")
                    && intent.getStringExtra("playtype").equals("manager")) {
                start.putExtra("playtype", intent.getStringExtra("playtype"));
                if (intent.hasExtra("orientation")) {
                    start.putExtra("orientation",
                            intent.getStringExtra("orientation"));
                }
                if (intent.hasExtra("fixedsize")) {
                    start.putExtra("fixedsize", intent.getStringExtra("fixedsize"));
                }
                if (intent.hasExtra("aspect")) {
                    start.putExtra("aspect", intent.getStringExtra("aspect"));
                }
                if (intent.hasExtra("fullscreen")) {
                    start.putExtra("fullscreen",
                            intent.getStringExtra("fullscreen"));
                }
                if (intent.hasExtra("debug")) {
                    start.putExtra("debug", intent.getStringExtra("debug"));
                }
                if (intent.hasExtra("reschk")) {
                    // Only the presence of reschk is checked; whatever value it carried becomes
                    // true.
                    start.putExtra("reschk", true);
                }
            }
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            RuntimeLog.logDebug("startActivity start");
            getContext().startActivity(start);
            RuntimeLog.logDebug("startActivity end");
            Process.killProcess(Process.myPid());
        } catch (Exception e) {
            RuntimeLog.logErrorWithThrowable("launchGame error:" + e.toString(), e);
        }
    }

	/**
	 * Starts the startup chain by sending step 0 (status bar size); it is meant to be called once,
	 * since each call advances messageStep.
	 */
	public final void initRuntimeView() {
		RuntimeLog.logDebug("initRuntimeView");
		handler.sendMessage(handler.obtainMessage(messageStep++, null));
	}

	/**
	 * Step 2 just moves on to step 3; subclasses can override it to do their own checks before
	 * advancing.
	 */
	protected void checkAdvance() {
		RuntimeLog.logDebug("Game checkAdvance");
		handler.sendMessage(handler.obtainMessage(messageStep++, null));
	}

	/**
	 * Runs the startup steps and the delayed orientation check on the looper of the constructing
	 * thread. A step advances by posting messageStep++; a step that returns early must arrange for
	 * a later call to advance. An exception in any step logs and calls host.prepareExit, which
	 * ends the chain.
	 */
	protected final Handler handler = new Handler() {
		public final void handleMessage(Message msg) {
			try {
				switch (msg.what) {
					case kMessageOrientation: {
						try {
							RuntimeLog.logDebug("checkOrientation");
							String mOrientation = GameInfo.getInstance().getOrientation();
							Configuration config = getContext().getResources().getConfiguration();
							RuntimeLog.logDebug("orientation:" + config.orientation);
							RuntimeLog.logDebug("mOrientation:" + mOrientation);
							// Any orientation value other than "portrait" is treated as landscape.
							if (mOrientation.equals("portrait") == true) {
								RuntimeLog.logDebug("setRequestedOrientation SCREEN_ORIENTATION_PORTRAIT");
								orientationMode = Configuration.ORIENTATION_PORTRAIT;
								activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
								if (config.orientation != Configuration.ORIENTATION_PORTRAIT) {
									orientationPending = true;
									// When the device is not yet in the requested orientation, the
									// chain pauses and a check is scheduled 1 second later;
									// applyConfiguration, from that check or from a configuration
									// change, sends the next step once the orientation matches.
									handler.sendEmptyMessageDelayed(kMessageOrientationDelaySet, 1000);
									break;
								}
							} else {
								RuntimeLog.logDebug("setRequestedOrientation SCREEN_ORIENTATION_LANDSCAPE");
								orientationMode = Configuration.ORIENTATION_LANDSCAPE;
								activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
								if (config.orientation != Configuration.ORIENTATION_LANDSCAPE) {
									orientationPending = true;
									handler.sendEmptyMessageDelayed(kMessageOrientationDelaySet, 1000);
									break;
								}
							}
						} catch (Exception err) {
							RuntimeLog.logErrorWithThrowable("orientation error", err);
						}
						// Reached when the orientation already matches, or when setting it threw,
						// so a failure here doesn't stall startup.
						handler.sendMessage(handler.obtainMessage(messageStep++, null));
					}
					break;
					case kMessageCheckAdvance:
						checkAdvance();
						break;
						
				        ///--------------------Runtime初期化処理------------------------- 

					case kMessageSetStatusBarSize: {
						// Step 0 measures the status bar; setStatusBarSize sends the next step
						// itself.
						RuntimeLog.logDebug("checkStatusBar");
						// On Kindle devices the status bar size is measured after a short delay
						if (Build.MODEL.startsWith("Kindle") == true) {
							// The Timer runs its task on a daemon background thread, so the
							// measurement is posted back to the handler to run on its thread.
							Timer t = new Timer(true);
							t.schedule(new TimerTask() {
								public void run() {
									handler.post(new Runnable() {
										public void run() {
											setStatusBarSize();
										}
									});
								}
							}, 100);
						} else {
							setStatusBarSize();
						}
					}
					break;
					// Step 3 checks that the display's width and height fit the orientation in
					// orientationMode, since the display may not have rotated yet.
					case kMessageCheckWindowSize: {
						RuntimeLog.logDebug("checkWindowSize");
						Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
						int w = d.getWidth();
						int h = d.getHeight();
						// Up to three retries, 100 ms apart, each resending this same step
						// (messageStep - 1, since messageStep was already advanced); after the
						// third retry the chain goes on whatever the size.
						if (windowSizeRetries < 3) {
							if ((orientationMode == Configuration.ORIENTATION_PORTRAIT && w > h)
									|| (orientationMode == Configuration.ORIENTATION_LANDSCAPE && w < h)) {
								RuntimeLog.logDebug("checkWindowSize retry");
								windowSizeRetries++;
								handler.sendMessageDelayed(handler.obtainMessage(messageStep - 1, null),
										100);
								break;
							}
						}
						handler.sendMessage(handler.obtainMessage(messageStep++, null));
					}
					break;
					
					case kMessageOrientationDelaySet:
                        applyConfiguration(null);
                        break;
					case kMessageLoadView:
					      {
							RuntimeLog.logDebug("loadView");
				            // Step 4 builds the game view and wraps it in layers: WebViewLayout
				            // always, JacketView2 in jacket mode, ResourceCheckLayout in res check
				            // mode. Each wraps the one before, and only the outermost is given to
				            // the host.
				            View layout = makeGameView();
							
							RelativeLayout prev = null;
							WebViewLayout webLayout = new WebViewLayout(context, layout, handler);
							GameViewManager.getInstance().setView(7, webLayout);
							prev = webLayout;
                            
							if (ServiceFacade.getInstance().isJacket()) {
								RuntimeLog.logDebug("Jacket Mode");

                                JacketView2 jacketview = new JacketView2(context, handler, webLayout, GameInfo.getInstance().getAppId(), GameInfo.getInstance().getOrientation(), GameInfo.getInstance().getCookieUrl());
                                prev = jacketview;
                                GameViewManager.getInstance().setView(8, jacketview);
							}	
							
							if (GameInfo.getInstance().isResCheck()) {
								RuntimeLog.logDebug("*** Res Check Mode");
								ResourceCheckLayout resCheckLayout = new ResourceCheckLayout(context, prev);
								prev = resCheckLayout;
								GameViewManager.getInstance().setView(12, resCheckLayout);
							}
							
							// prev is the outermost layer; layers are also stored in slots 7, 8
							// and 12 for the menu actions and other code.
							host.onGameViewReady(prev);
						}
						
						break;
				        ///--------------------Runtime初期化処理------------------------- end
				         
					default:
						RuntimeLog.logError("handler message error msg:" + msg);
				}

			} catch (Exception e) {
                RuntimeLog.logErrorWithThrowable("handler exception e:" + e.toString(), e);

				host.prepareExit();
			}

		}

	};

	/**
	 * Builds the game view tree and stores its parts in GameViewManager slots 1 to 6, plus 13 and
	 * 14 when camera or movie backgrounds are on. It must run after the status bar and orientation
	 * steps, since the display size it uses depends on statusBarHeight and orientationMode.
	 */
	final View makeGameView() {
		RuntimeLog.logDebug("makeGameView");

		GameInfo.getInstance().setDisplaySize(context, 0, statusBarHeight, orientationMode,
				GameInfo.getInstance().isMarketMode());
		int[] displaySize = GameInfo.getInstance().getDisplaySize();
		int width = displaySize[0];
		int height = displaySize[1];
		MultiTouchHandler touchHandler = null;
		RelativeLayout.LayoutParams surfaceviewLayout = null;
		RuntimeSurfaceView mSurfaceView = new RuntimeSurfaceView(activity, GameInfo.getInstance().getRootDir(), GameInfo.getInstance().getAppId(), GameInfo.getInstance().getArguments(),
				GameInfo.getInstance().isDebugMode(), GameInfo.getInstance().isResCheck());
		mSurfaceView.setSurfaceSize(width, height);

		try {
			// A fixed size is written "WxH", e.g. "640x480". Other shapes leave the full-screen
			// layout; a parse failure or missing value is caught below and does the same.
			String[] fixedSizes = GameInfo.getInstance().getFixedSize().split("x");
			if (fixedSizes.length == 2) {
				int w = Integer.parseInt(fixedSizes[0]);
				int h = Integer.parseInt(fixedSizes[1]);

				RuntimeLog.logDebug("w:" + w + " h:" + h);
				// "-1x-1" means no fixed size; if only one side is -1, the -1 is still used in the
				// math below.
				if (w != -1 || h != -1) {
					String aspect = GameInfo.getInstance().getAspect();
					int drawWidth = width;
					int drawHeight = height;

					// "fixed" scales by the smaller ratio to keep the aspect. Example: display
					// 1280x720, fixed 640x480: fw = 2.0, fh = 1.5, so it draws at 960x720.
					if (aspect.equals("fixed")) {
						double fw = (double) width / (double) w;
						double fh = (double) height / (double) h;
						RuntimeLog.logDebug("fw:" + fw + " fh:" + fh);
						if (fw > fh) {
							drawWidth = (int) (w * fh);
							drawHeight = (int) (h * fh);
						} else {

							drawWidth = (int) (w * fw);
							drawHeight = (int) (fw * h);
						}
					} else {
						// "original" draws at the fixed size with no scaling; any aspect not
						// handled here keeps the full display size and stretches the surface over
						// it.
						if (aspect.equals("original")) {
							drawWidth = w;
							drawHeight = h;
						} else {
							if (aspect.equals("width_fixed")) {
								RuntimeLog.logDebug("width_fixed");
								double fw = (double) width / (double) w;
								drawWidth = (int) (w * fw);
								// "width_fixed" fits the width and derives the surface height from
								// the display's shape. Example: display 1280x720 and w = 640 give
								// drawWidth 1280 and h = 720 * 640 / 1280 = 360, drawn at
								// 1280x720.
								h = height * w / drawWidth;
								drawHeight = height;
							}
						}
					}
					// The surface buffer stays at the logical w x h while the view is laid out at
					// drawWidth x drawHeight, so the system scales between them.
					mSurfaceView.getHolder().setFixedSize(w, h);
					// Centering offsets; for the "fixed" example, (1280 - 960) / 2 = 160 and (720
					// - 720) / 2 = 0.
					int drawStartX = (width - drawWidth) / 2;
					int drawStartY = (height - drawHeight) / 2;
					// Scale from game pixels to screen pixels, 960 / 640 = 1.5 in the "fixed"
					// example; it goes to MultiTouchHandler with the offsets.
					double drawRatio = (double) drawWidth / (double) w;
					touchHandler = new MultiTouchHandler(drawStartX, drawStartY, drawRatio);
					mSurfaceView.setSurfaceSize(w, h);

					RuntimeLog.logDebug("drawWidth:" + drawWidth + " drawHeight:"
							+ drawHeight);
					RuntimeLog.logDebug("drawStartX:" + drawStartX + " drawStartY:"
							+ drawStartY);
					RuntimeLog.logDebug("drawRatio:" + drawRatio);
					surfaceviewLayout = new RelativeLayout.LayoutParams(drawWidth,
							drawHeight);
					surfaceviewLayout.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
					surfaceviewLayout.addRule(RelativeLayout.CENTER_VERTICAL, 1);
				}
			}
		} catch (Exception e) {
			RuntimeLog.logDebug("not use fixed size");
		}

		// Without a usable fixed size the surface fills the parent and gets a touch handler with
		// no offset or scale.
		if (surfaceviewLayout == null) {
			surfaceviewLayout = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		}

		if (touchHandler == null) {
			touchHandler = new MultiTouchHandler();
		}

		RelativeLayout result = new RelativeLayout(context);
		result.setBackgroundColor(0xFF000000);
		mSurfaceView.setOnTouchListener(touchHandler);

        ProgressAnimationView progress = new ProgressAnimationView(activity);
        progress.setVisibility(View.GONE);
        SplashView splashview = new SplashView(context, handler, width, height);
        final View bgview = new View(context);
        bgview.setVisibility(View.GONE);

		final View forceView = new View(context);
		forceView.setVisibility(View.GONE);
		forceView.setOnTouchListener(new TouchForwarder(touchHandler));
        
        AbsoluteLayout cameraLayout = null;
        if (RequirementsUtil.getInstance().isBackgroundCameraFlag()) {
            cameraLayout = new AbsoluteLayout(context);
            cameraLayout.setVisibility(View.GONE);
        }

        AbsoluteLayout movieLayout = null;
        if (RequirementsUtil.getInstance().isBackgroundMovieFlag()) {
            movieLayout = new AbsoluteLayout(context);
            movieLayout.setVisibility(View.GONE);
        }
        
		RelativeLayout.LayoutParams fullAbsLayout = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		RelativeLayout.LayoutParams willCenterLayout = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		willCenterLayout.addRule(RelativeLayout.CENTER_IN_PARENT, 1);

		// Add order is z-order in the RelativeLayout: the touch-forwarding view at the bottom,
		// then camera, movie, surface, splash, the background view used by forceUpdateLayout, and
		// the centered progress view on top.
		result.addView(forceView, fullAbsLayout);

        if (cameraLayout != null) {
            result.addView(cameraLayout, fullAbsLayout);
        }
        if (movieLayout != null) {
            result.addView(movieLayout, fullAbsLayout);
        }
        result.addView(mSurfaceView, surfaceviewLayout);
        result.addView(splashview, fullAbsLayout);
        result.addView(bgview, fullAbsLayout);
        result.addView(progress, willCenterLayout);

        MyGgee.setProgress(result, progress);

        // In market mode the progress view also goes to MyDeviceUtil; MyGgee.setProgress has
        // already run above in every mode.
        if (GameInfo.getInstance().isMarketMode()) {
            MyDeviceUtil.setMarketProgress(progress);
        } else {
            MyGgee.setProgress(result, progress);
        }

        GameViewManager.getInstance().setView(1, result);
        GameViewManager.getInstance().setView(2, mSurfaceView);
        GameViewManager.getInstance().setView(3, splashview);
        GameViewManager.getInstance().setView(4, progress);
        GameViewManager.getInstance().setView(5, bgview);
        GameViewManager.getInstance().setView(6, forceView);

        if (cameraLayout != null) {
            GameViewManager.getInstance().setView(13, cameraLayout);
        }
        if (movieLayout != null) {
            GameViewManager.getInstance().setView(14, movieLayout);
        }
		
		// The same touch handler goes on the surface, on the forwarding view through
		// TouchForwarder, and into GameViewManager.
		GameViewManager.getInstance().setTouchListener(touchHandler);
		return result;
	}

	/** 画面を強制的に再描画 */
	public final void forceUpdateLayout() {
		// Acts only when both slot 5 and 6 views exist and the touch-forwarding view is not GONE.
		// After 1 ms it shows the background view with an almost transparent color (alpha 1) and a
		// toast holding a 1x1 bitmap at the top right. The toast is cancelled after 1 second and
		// the background view hidden again after 2 seconds.
		try {
			final View bgview = GameViewManager.getInstance().getView(5);
			final View touchview = GameViewManager.getInstance().getView(6);
			if (bgview != null && touchview != null) {
				RuntimeLog.logDebug("bg:" + touchview.getVisibility());

				if (touchview.getVisibility() != View.GONE) {
					handler.postDelayed(new Runnable() {
						public void run() {
							try {
								// The slot is read again inside the runnable rather than from the
								// captured view, so the view current at run time is used.
								View bgview = GameViewManager.getInstance().getView(5);
								bgview.setVisibility(View.VISIBLE);
								bgview.setBackgroundColor(0x01000000);
								bgview.invalidate();

								Bitmap bm = Bitmap.createBitmap(1, 1,
										Bitmap.Config.ARGB_8888);
								ImageView iv = new ImageView(getContext());
								iv.setImageBitmap(bm);
								final Toast toast = new Toast(getContext());
								toast.setDuration(Toast.LENGTH_SHORT);
								toast.setView(iv);
								toast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
								toast.show();

								handler.postDelayed(new Runnable() {
									public void run() {
										toast.cancel();
									}
								}, 1000);
								handler.postDelayed(new Runnable() {
									public void run() {

										try {

											View bgview2 = GameViewManager.getInstance().getView(5);
											bgview2.setVisibility(View.GONE);
											bgview2.invalidate();
										} catch (Exception err) {
                                            RuntimeLog.logErrorWithThrowable("forceUpdateLayout error:" + err.toString(), err);
										}

									}
								}, 2000);
							} catch (Exception err) {
                                RuntimeLog.logErrorWithThrowable("forceUpdateLayout error:" + err.toString(), err);
							}
						}
					}, 1);
				}
			}
		} catch (Exception err) {
            RuntimeLog.logException(err);
		}
	}

	/**
	 * Subclasses can override this to install a different receiver before initialize registers it.
	 */
	protected void createReceiver() {
		intentReceiver = new GameIntentReceiver(this);
	}
	
    public void onIntentReceived(Intent intent) {
    }

    /**
     * Handles the broadcasts registered in initialize, sending each action to its own branch; any
     * exception, including a missing action or bad push data, is logged and the broadcast ignored.
     */
    public static class GameIntentReceiver extends BroadcastReceiver {

        /**
         * The manager whose handler, context, host and pushAction the receiver uses.
         */
        final LaunchGameManager outer;

        protected GameIntentReceiver(LaunchGameManager value) {
            this.outer = value;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                RuntimeLog.logDebug("ApplicationsIntentReceiver:" + intent);
                if (intent.getAction().equals(
                        AudioManager.ACTION_HEADSET_PLUG)) {
                    RuntimeLog.logDebug("ACTION_HEADSET_PLUG");
                    // Headset state 1 counts as plugged; any other value or a missing extra
                    // (default 0) counts as unplugged.
                    int state = intent.getIntExtra("state", 0);
                    boolean pluged = state == 1;
                    RuntimeLog.logDebug("plugged:" + pluged);
                    MyDevice.setHeadsetPluged(pluged, context);
                    return;
                }
                if (intent.getAction().equals(
                        "android.intent.action.vividruntime.screenshot")) {
                    // The debuggable check is repeated here because the broadcast reaches
                    // onReceive whether or not the filter added the action.
                    if (GameInfo.getInstance().isDebuggable() == false) {
                        return;
                    }
                    FileOutputStream out = null;
                    try {
                        RuntimeSurfaceView target = (RuntimeSurfaceView) GameViewManager
                                .getInstance()
                                .getView(2);
                        int w = target.getSurfaceWidth();
                        int h = target.getSurfaceHeight();
                        int[] buf = new int[w * h];
                        // Saves the captured frame under <root>/screenshot/ with a timestamp name,
                        // creating the folder when missing, and posts a toast with the saved path;
                        // a timeout or any error posts "Screenshot error" instead.
                        if (Runtime.waitScreenshot(5000, buf, buf.length)) {
                            String strDir = LaunchGameManager.getAppRootPath()
                                    + "/screenshot/";
                            if (new File(strDir).isDirectory() == false) {
                                new File(strDir).mkdirs();
                            }
                            String fileName = new SimpleDateFormat(
                                    "yyyyMMdd_hhmmss")
                                    .format(new Date().getTime());
                            out = new FileOutputStream(strDir + fileName
                                    + ".png");

                            Bitmap sc = Bitmap.createBitmap(buf, w, h,
                                    Bitmap.Config.ARGB_8888);
                            sc.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                            RuntimeLog.logDebug("waitScreenshot end");
                            final String path = strDir + fileName + ".png";
                            outer.handler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(outer.getContext(), path,
                                            Toast.LENGTH_LONG).show();
                                }
                            });

                        } else {
                            outer.handler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(outer.getContext(),
                                            "Screenshot error",
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        RuntimeLog.logException(e);
                        outer.handler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(outer.getContext(),
                                        "Screenshot error", Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    } finally {
                        // The stream is closed in finally so a failed encode doesn't leave the
                        // file open.
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                // 処理なし
                            }
                        }
                    }
                } else if (intent.getAction().equals(
                        "android.intent.action.vividruntime.delete_screenshot")) {
                    if (GameInfo.getInstance().isDebuggable()) {
                        String strDir = LaunchGameManager.getAppRootPath()
                                + "/screenshot/";
                        FileUtils.deleteRecursively(new File(strDir));
                    }
                } else if (intent
                        .getAction()
                        .equals(
                                "android.intent.action.vividruntime.finish")) {
                    RuntimeLog.logDebug("BroadcastReceiver intent receive finish");
                    // Debug mode is turned off before host.finishGame runs.
                    GameInfo.getInstance().setDebugMode(false);
                    outer.host.finishGame();
                } else if (intent
                        .getAction()
                        .equals(
                                "android.intent.action.vividruntime.avatarplatform.finish")) {
                    String avatar_call_packagename = intent
                            .getStringExtra("avatar_call_package");
                    RuntimeLog.logDebug("avatar finish intent");

                    // Finishes only when the broadcast names a calling package that is not this
                    // one; a missing extra or this package's own name leaves the game running.
                    if (avatar_call_packagename != null
                            && !avatar_call_packagename.equals(outer.getContext().getPackageName())) {
                        outer.host.finishGame();
                    }
                } else if (intent.getAction().equals(outer.pushAction)) {
                    RuntimeLog.logDebug("game push action");
                    // Sends {"type":"push","data":{"message":m,"id":id,"version":v}} to the
                    // runtime; a missing or non-numeric id or v throws and the push is dropped.
                    JSONObject wrap = new JSONObject();
                    JSONObject json = new JSONObject();
                    json.put("message", intent.getStringExtra("m"));
                    json.put("id", Integer.parseInt(intent.getStringExtra("id")));
                    json.put("version", Integer.parseInt(intent.getStringExtra("v")));
                    wrap.put("data", json);
                    wrap.put("type", "push");
                    RuntimeLog.logDebug("json data:" + wrap.toString());
                    Runtime.EventNetworkCallback(wrap.toString());
                }
            } catch (Exception err) {
                RuntimeLog.logErrorWithThrowable("Broadcast intent error", err);
            }

        }

    }

	/**
	 * Counts window-size retries in step 3; it is never reset, so the three-retry limit covers the
	 * whole session.
	 */
	int windowSizeRetries = 0;

	/**
	 * Measures the status bar as the display height minus the height of the view in slot 0. The
	 * result is forced to 0 when the view has no height yet, when it is negative, or when it is
	 * 100 or more on API 10 or lower. Example: display 800 and view 762 give 38. Every path ends
	 * by sending the next startup step, either here or from the delayed re-measure.
	 */
	final void setStatusBarSize() {
		try {
			RuntimeLog.logDebug("setStatusBarSize");
			// ステータスバーの画面サイズを取得
			View windowrender = GameViewManager.getInstance().getView(0);
			
			host.release();
			
			Display d = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			statusBarHeight = d.getHeight() - windowrender.getHeight();
			if (windowrender.getHeight() ==  0) {
			    statusBarHeight = 0;
			}
			if (statusBarHeight < 0) {
			    statusBarHeight = 0;
			}
			if (statusBarHeight >= 100 && Build.VERSION.SDK_INT <= 10) {
				statusBarHeight = 0;
			}
			
			
			// The re-measure happens only when the result is 0, the title is disabled and the API
			// level is 10 or lower; it then uses the top of the visible display frame and sends
			// the next step itself, so this call returns without advancing.
			if (statusBarHeight == 0 && GameInfo.getInstance().isTitleEnabled() == false && Build.VERSION.SDK_INT <= 10) {
				// Measure again from the visible display frame after a short delay
				final int remeasureDelayMs = 100;
				handler.postDelayed(new Runnable() {
					public void run() {
						try {
							int statusBarSize = 0;
							Rect r = new Rect();
							Window win = getActivity().getWindow();
							win.getDecorView().getWindowVisibleDisplayFrame(r);
							statusBarSize = r.top;
							statusBarHeight =statusBarSize;
							RuntimeLog.logDebug("post mStatusBarSize:" + statusBarHeight);
							handler.sendMessage(handler.obtainMessage(messageStep++, null));
						} catch (Exception err) {
							RuntimeLog.logErrorWithThrowable("setStatusBarSize error:" + err.toString(), err);
						}
					}
				}, remeasureDelayMs);
				return;
			}
		} catch (Exception err) {
			RuntimeLog.logErrorWithThrowable("setStatusBarSize error e:" + err.toString(), err);
		}
		RuntimeLog.logDebug("mStatusBarSize:" + statusBarHeight);
		// Reached after a normal measurement or an exception, so the startup chain keeps going.
		handler.sendMessage(handler.obtainMessage(messageStep++, null));
	}
}

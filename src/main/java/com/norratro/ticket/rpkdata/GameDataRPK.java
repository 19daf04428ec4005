/*
 * Controller for a downloadable game data package: it decides whether the package is installed and
 * current, and drives its download, install, update and removal. GameController calls start worker
 * threads (VersionCheckTask, UpdateCheckTask, UninstallTask) that report back through
 * MessageHandler using message codes; on code 56 that handler starts DownloadTask. Fields such as
 * cancelled, requiredUpdatePending, buildNo, appSize and installMode are shared between the
 * handler thread and these workers. setListeners and setGameStateListener must be called before
 * any flow that reports page types or Play clickability.
 */
package com.norratro.ticket.rpkdata;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.galsanix.vividruntime.app.LibraryInstaller;
import com.galsanix.vividruntime.launcher.AppInfo;
import com.galsanix.vividruntime.launcher.AppStore;
import com.galsanix.vividruntime.launcher.extension.MyHttp;
import com.galsanix.vividruntime.ticketloader.TicketLoader;
import com.norratro.config.ResourceLookup;
import com.norratro.config.ServiceFacade;
import com.norratro.ticket.ErrorCodeListener;
import com.norratro.ticket.GameController;
import com.norratro.ticket.GameStateListener;
import com.norratro.ticket.LoadUrlListener;
import com.norratro.ticket.support.LocaleUrlResolver;
import com.norratro.utils.FileUtils;
import com.norratro.utils.android.PackageUtils;
import com.norratro.utils.android.PrefsUtil;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.android.UninstallConfirmDialog;
import com.norratro.utils.service.DeviceId;
import com.norratro.utils.service.TrackerFacade;
import com.norratro.utils.service.TrackingParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public final class GameDataRPK implements GameController
{
    /**
     * Endpoint queried by fetchBuildInfo for the server's versionCode and size.
     */
    private static final String appInfoUrl = ServiceFacade.getInstance().getServerAddress() + "api/application.getInfo";

    /**
     * Package-visible so DownloadTask can pass it to the download service.
     */
    static  final String downloadUrl   	   = ServiceFacade.getInstance().getServerAddress() + "api/ticket/application.download.ro";

    Activity activity;
    String appId;

    /**
     * Only one dialog is tracked; MessageHandler dismisses it and sets this to null at the start
     * of every message.
     */
    ProgressDialog progressDialog = null;

    /**
     * Registered in the constructor and unregistered in onDestroy.
     */
    final RpkUpdateReceiver updateReceiver = new RpkUpdateReceiver(this, (byte)0);

    LoadUrlListener loadListener;
    ErrorCodeListener errorListener;
    GameStateListener stateListener;

    /**
     * Created by message 56 and set back to null by DownloadTask when its run ends.
     */
    DownloadServiceUtil downloader = null;
    /**
     * Server build number from fetchBuildInfo, "0" until then; isRequiredUpdate parses it as an
     * integer and DownloadTask compares it as a string with the installed versionCode.
     */
    String buildNo = "0";
    /**
     * Package size from the server, in the same units as bytes/1024; -1 until fetched, and set to
     * -1 again for roupdate downloads.
     */
    int appSize = -1;
    /**
     * Set to "install", "update" or "roupdate" in this code; it feeds the download message and
     * picks bar or spinner in message 56.
     */
    String installMode = "install";
    /**
     * Set by the cancel button or by the two special error codes; reset to false each time message
     * 56 starts a download.
     */
    boolean cancelled = false;
    /**
     * Set by resetAccount; onPause then restarts the activity and kills the process, and message
     * 53 picks the all-data text.
     */
    boolean accountReset = false;
    /**
     * Holds Play back while the auto update check runs; RequiredUpdateWaiter polls it until it is
     * false.
     */
    boolean requiredUpdatePending = false;
    /**
     * True when config.xml or the meta-data demand the latest data; canStartGame checks only when
     * this is set.
     */
    boolean requiredUpdate = false;
    /**
     * Set by canStartGame before an update; only while it is true does isRequiredUpdate compare
     * build numbers.
     */
    private boolean pendingUpdate = false;
    /**
     * Divisor applied to both builds before comparing, so only the major part counts; e.g. with
     * 1000, builds 2003 and 2999 both give 2 and need no update. Kept at least 1.
     */
    private int majorIndex = 1;
    /**
     * Chosen in the constructor from the loader type; supplies the update rule, download text,
     * build formatting and the partial download policy.
     */
    GameDataSetting installStrategy;

    /**
     * Created on the thread that builds this object, so all messages run on that thread's looper.
     */
    MessageHandler handler = new MessageHandler(this);
    /**
     * Read once when the class loads; when true the size dialog offers only the finish button.
     */
    public static final boolean isRestricted;
    static
    {
        isRestricted = ServiceFacade.getInstance().isFinishRpkSizeOver();
    }

    public GameDataRPK(Activity activity2, String s) {
        // Any failure, including receiver registration, is only logged and the object is still
        // returned.
        try {
            activity = activity2;
            appId = s;
            updateReceiver.register();
            // Loader types 2 and 1 pick the two specialised strategies; any other value uses the
            // base GameDataSetting.
            if (PackageUtils.getLoaderType(activity) == 2) {
                installStrategy = new GameDataSettingApk();
            } else
                if (PackageUtils.getLoaderType(activity) == 1) {
                    installStrategy = new GameDataSettingGooglePlay();
                } else {
                    installStrategy = new GameDataSetting();
                }
        } catch (Exception exception) {
            RuntimeLog.logError((new StringBuilder("GameDataRPK e:")).append(exception.toString()).toString());
        }
    }

    /**
     * Shows a pending APK or RPK update if one was recorded, otherwise starts the
     * background update check service unless it already ran recently.
     */
    final synchronized boolean tryAutoUpdate(boolean flag, boolean flag1, boolean flag2)
    {
        // flag picks the daily date check (true) or the one-minute game menu check (false); flag1
        // allows starting the check service; flag2 means an RPK update is already known. Returns
        // true only when the check service was started; synchronized, so overlapping calls run one
        // at a time.
        RuntimeLog.logDebug("isAutoUpdate start");
        boolean flag3 = false;
        try {
            ConnectivityManager connectivitymanager = (ConnectivityManager)activity.getSystemService("connectivity");
            // Offline or paused returns false without touching preferences.
            if (!TrackingParams.isNetworkConnected(connectivitymanager)) {
                RuntimeLog.logDebug("isAutoUpdate Network connected false return");
                return flag3;
            }
        } catch (Exception exception) {
            RuntimeLog.logError((new StringBuilder("error:")).append(exception.toString()).toString());
            return flag3;
        }

        try {
            if (isPaused()) {
                return flag3;
            }
        } catch (Exception exception1) {
            RuntimeLog.logError((new StringBuilder("isPause error e:")).append(exception1.toString()).toString());
            return flag3;
        }

        try {
            String apkUpdateUrl = PrefsUtil.getString(activity, "apk_update_url", "uowi3ujlsadf43fj");
            // A stored APK update URL takes priority: it is cleared first so the prompt appears
            // once, then the version-up dialog offers to open it.
            if (apkUpdateUrl.length() > 0) {
                PrefsUtil.putString(activity, "apk_update_url", "", "uowi3ujlsadf43fj");

                OpenUrlClickListener openurlclicklistener = new OpenUrlClickListener(this, apkUpdateUrl);

                TrackerFacade.trackPageView("apk_update");

                (new UninstallConfirmDialog(activity, activity.getString(ResourceLookup.getInstance().getResourceId("string", "ggee_Main_versionup_msg"), activity.getString(ResourceLookup.getInstance().getResourceId("string", "ggee_application_game_name"))), openurlclicklistener, null)).show();
                RuntimeLog.logDebug("isAutoUpdate SharedPreferences APK confirm");

                return flag3;
            }
        } catch (Exception exception2) {
        }

        try {
            if (flag2) {
                RuntimeLog.logDebug("isRPKUpdate true draw update");
                stateListener.onAutoUpdate();
                return flag3;
            }

            String updateFlg = PrefsUtil.getString(activity, "update_flg", "uowi3ujlsadf43fj");
            // A pending RPK update, passed in or stored as update_flg "true", goes straight to
            // onAutoUpdate and returns false.
            if (updateFlg.length() > 0 && updateFlg.equals("true")) {
                stateListener.onAutoUpdate();
                return flag3;
            }
        } catch (Exception exception3) {
        }

        // Without flag1 the caller only wanted the pending-update checks above.
        if (!flag1) {
            return flag3;
        }

        long savedTime = 0L;
        // Daily mode: a stored update_date equal to today's yyyy/MM/dd skips the check; this
        // method itself does not write update_date.
        if (flag) {
            try {
                Date date = new Date();
                SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy/MM/dd");
                String currentTime = simpledateformat.format(Long.valueOf(date.getTime()));

                String updateDate = PrefsUtil.getString(activity, "update_date", "uowi3ujlsadf43fj");
                RuntimeLog.logDebug((new StringBuilder("save date:")).append(updateDate).toString());
                RuntimeLog.logDebug((new StringBuilder("now  date:")).append(currentTime).toString());
                if (currentTime.equals(updateDate)) {
                    RuntimeLog.logDebug("isAutoUpdate SharedPreferences date check retrun");
                    return flag3;
                }
            } catch (Exception exception4) {
                RuntimeLog.logDebug("check date error");
                return flag3;
            }
        }
        else {
            try {
                String currentTime;

                SimpleDateFormat simpledateformat2 = new SimpleDateFormat("yyyy/MM/dd/HH/mm/ss");
                currentTime = simpledateformat2.format(Long.valueOf((new Date()).getTime()));

                Calendar calendar = new GregorianCalendar();
                calendar.setTime(new Date());
                java.util.Date updateDate = calendar.getTime();
                long currentMillis = updateDate.getTime() / 1000L;

                try {
                    Calendar savedCalendar = new GregorianCalendar();
                    Date date1 = simpledateformat2.parse(PrefsUtil.getString(activity, "gamemenu_update_date", "uowi3ujlsadf43fj"));

                    savedCalendar.setTime(date1);
                    updateDate = savedCalendar.getTime();

                    // Missing or unparsable stored time leaves savedTime at 0, so the window test
                    // below fails and the check runs.
                    savedTime = updateDate.getTime() / 1000L;
                } catch (Exception exception5) {

                }

                RuntimeLog.logDebug((new StringBuilder("save date:")).append(savedTime).toString());
                RuntimeLog.logDebug((new StringBuilder("now  date:")).append(currentMillis).toString());
                // the game menu checks at most once per minute
                if (currentMillis < savedTime + 60L && currentMillis > savedTime) {
                    RuntimeLog.logDebug("isAutoUpdate SharedPreferences date check retrun");
                    return flag3;
                }
                // Reached outside the window; e.g. saved 10:00:00 and now 10:00:30 is 30 seconds
                // and returned early above, while 10:01:00 is 60 seconds and gets here and stores
                // the new time.
                PrefsUtil.putString(activity, "gamemenu_update_date", currentTime, "uowi3ujlsadf43fj");
            } catch (Exception exception6) {
                RuntimeLog.logDebug("check date error");
                return flag3;
            }
        }

        try
        {
            RuntimeLog.logDebug("start service");
            // Besides the app id, the intent carries the preference key names and the key argument
            // used by the reads above.
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.setClass(activity, GameDataRPKUpdateCheckService.class);
            intent.putExtra("appid", appId);
            intent.putExtra("data_key", "uowi3ujlsadf43fj");
            intent.putExtra("key_update_flg", "update_flg");
            intent.putExtra("key_apk_update_url", "apk_update_url");
            intent.putExtra("key_update_date", "update_date");
            activity.startService(intent);
            flag3 = true;
        } catch (Exception exception7) {
            flag3 = false;
            RuntimeLog.logError((new StringBuilder("startService error:")).append(exception7.toString()).toString());
        }
        return flag3;
    }

    /**
     * Assumes the activity is a TicketLoader; any other type throws ClassCastException, which
     * every caller here catches.
     */
    final boolean isPaused() {
        return ((TicketLoader)activity).isPaused();
    }

    /**
     * VersionCheckTask makes network calls, so it runs on a new thread.
     */
    final void startVersionCheck() {
        (new Thread(new VersionCheckTask(this))).start();
    }


    /**
     * Posts applicationId and deviceCheck=1 to appInfoUrl and copies application.versionCode into
     * buildNo and application.size into appSize. Returns false on a non-2xx status or any missing
     * key; buildNo may already be updated if a later key is missing.
     */
    final boolean fetchBuildInfo()
    {
        boolean flag1 = false;
        try
        {
            MyHttp myhttp;
            ByteArrayOutputStream bytearrayoutputstream;
            String s1 = appInfoUrl;
            myhttp = new MyHttp(0);
            myhttp.setUserPtr(-1);
            myhttp.setContext(activity);
            myhttp.init(s1, 0, 2, 0);
            myhttp.SetPostKey("applicationId");
            myhttp.SetPostValue(appId);
            myhttp.SetPostKey("deviceCheck");
            myhttp.SetPostValue("1");
            myhttp.connectRun();
            int j = myhttp.getResponseCode();

            // Integer division keeps only the status class, so 200 to 299 all give 2.
            if (j / 100 != 2)
            {
                RuntimeLog.logError("HTTP request error");
                return flag1;
            }

            bytearrayoutputstream = new ByteArrayOutputStream();

            // The body comes in chunks, each appended until a chunk size is 0 or getNextBody
            // returns non-zero.
            do {
                if(myhttp.getBodyDataSize() <= 0) {
                    break;
                }
                byte abyte2[] = myhttp.getBodyLocal();
                bytearrayoutputstream.write(abyte2, 0, myhttp.getBodyDataSize());

                int k = myhttp.getNextBody();
                if(k != 0) {
                    break;
                }
            } while(true);

            byte abyte1[] = bytearrayoutputstream.toByteArray();
            String s3 = new String(abyte1, "UTF-8");

            String s4 = (new StringBuilder("response:")).append(s3).toString();

            JSONObject jsonobject1 = new JSONObject(s3);
            String s5 = jsonobject1.getString("stat");

            jsonobject1 = jsonobject1.getJSONObject("application");
            String s6 = jsonobject1.getString("versionCode");
            buildNo = s6;

            int k1 = jsonobject1.getInt("availableDevice");
            int l1 = jsonobject1.getInt("size");
            appSize = l1;

            String s7 = (new StringBuilder("stat:")).append(s5).toString();
            s7 = (new StringBuilder("mBuildNo:")).append(buildNo).toString();
            s7 = (new StringBuilder("available:")).append(k1).toString();
            s7 = (new StringBuilder("mAppSize:")).append(appSize).toString();
            flag1 = true;
        }
        catch(Exception ex)
        {
            RuntimeLog.logError((new StringBuilder("getBuildNo e:")).append(ex.toString()).toString());
            return false;
        }
        return flag1;
    }

    /**
     * Decides whether the download should go ahead after fetchBuildInfo. Without pendingUpdate it
     * returns true. With it, the installed build from config.xml and buildNo are both divided by
     * majorIndex and compared. Any read or parse failure also returns true, so the download
     * proceeds.
     */
    final boolean isRequiredUpdate()
    {
        boolean flag1;
        try {
            if (pendingUpdate) {
                StringBuilder stringbuilder = new StringBuilder();
                stringbuilder.append(LocaleUrlResolver.resolveRootDir(activity));
                stringbuilder.append("/");
                stringbuilder.append(appId);
                stringbuilder.append("/");
                stringbuilder.append("config.xml");
                String rpkConfigFile = stringbuilder.toString();

                String currentBuildNo = FileUtils.readXmlAttribute(
                        rpkConfigFile,
                        "application",
                        "build");
                int currentBuild = Integer.parseInt(currentBuildNo);
                int pendingBuild = Integer.parseInt(buildNo);
                RuntimeLog.logDebug((new StringBuilder("mRequiredMajorIndex:")).append(majorIndex).toString());
                RuntimeLog.logDebug((new StringBuilder("raw nowBuildNo:")).append(currentBuild).append(" updateBuildNo:").append(pendingBuild).toString());
                // Example: majorIndex 100, installed 305 and server 399 give 3 and 3, so no
                // update; server 400 gives 4 > 3, so update.
                currentBuild /= majorIndex;
                pendingBuild /= majorIndex;
                RuntimeLog.logDebug((new StringBuilder("chk nowBuildNo:")).append(currentBuild).append(" updateBuildNo:").append(pendingBuild).toString());
                return pendingBuild > currentBuild;
            }

        } catch (Exception exception) {
            flag1 = true;
            RuntimeLog.logErrorWithThrowable("isRequiredUpdate error", exception);
            return flag1;
        }

        return true;
    }

    /**
     * Sends appId, the installed versionCode and the device id to the update URL. Returns true
     * only when stat is "ok" and application.updated is "true". Otherwise it posts 42 for HTTP,
     * parse or stat errors and 43 for no update; either message also closes UpdateCheckTask's wait
     * dialog.
     */
    final boolean checkForUpdate()
    {
        try {
            boolean flag1 = false;
            String jsondata;
            String updateUrl;
            MyHttp myhttp;
            JSONObject jsonobject1;
            AppInfo appinfo;

            String s2 = (new StringBuilder("isUpdate appid:")).append(appId).toString();
            updateUrl = ServiceFacade.getInstance().getGameDataUpdateUrl();

            appinfo = AppStore.getAppById(activity, appId);
            myhttp = new MyHttp(0);
            myhttp.setUserPtr(-1);
            myhttp.setContext(activity);
            myhttp.init(updateUrl, 0, 2, 0);
            myhttp.SetPostKey("applicationId");
            myhttp.SetPostValue(appId);
            myhttp.SetPostKey("versionCode");
            myhttp.SetPostValue(appinfo.versionCode);
            myhttp.SetPostKey("imei");
            myhttp.SetPostValue(DeviceId.getDeviceId(activity));
            myhttp.connectRun();
            int j = myhttp.getResponseCode();

            if (j / 100 != 2) {
                RuntimeLog.logError("HTTP request error");
                Message message3 = handler.obtainMessage(42, null);
                handler.sendMessage(message3);
                return flag1;
            }

            byte abyte1[] = myhttp.getBody();
            jsondata = new String(abyte1, "UTF-8");
            String s4 = (new StringBuilder("jsondata:")).append(jsondata).toString();

            JSONObject jsonobject = new JSONObject(jsondata);
            String s5 = jsonobject.getString("stat");
            s4 = (new StringBuilder("stat:")).append(s5).toString();

            if (!s5.equals("ok")) {
                Message message = handler.obtainMessage(42, null);
                handler.sendMessage(message);
                return flag1;
            }

            try {
                jsonobject1 = jsonobject.getJSONObject("application");
                String s6 = jsonobject1.getString("updated");

                flag1 = true;
                s4 = (new StringBuilder("available:")).append(s6).toString();

                // Any other updated value, or a missing application object, falls through to the
                // no-update message.
                if (s6.equals("true")) {
                    return flag1;
                }
            }
            catch (Exception exception) {

            }

            Message message1 = handler.obtainMessage(43, null);
            handler.sendMessage(message1);
        } catch(Exception ex) {
            RuntimeLog.logError((new StringBuilder("isUpdate e:")).append(ex.toString()).toString());
            Message message2 = handler.obtainMessage(42, null);
            handler.sendMessage(message2);
            return false;
        }

        return false;
    }

    @Override
    public final void onPause() {
        RuntimeLog.logDebug("pause");
        try {
            // After resetAccount, leaving the activity restarts it with its original intent and
            // then kills this process.
            if (accountReset) {
                RuntimeLog.logDebug("destroy restart intent");
                Intent intent = activity.getIntent();
                activity.startActivity(intent);

                int pid = android.os.Process.myPid();
                android.os.Process.killProcess(pid);
            }
        } catch(Exception ex) {
            RuntimeLog.logError((new StringBuilder("pause e:")).append(ex.toString()).toString());
            return;
        }
    }

    @Override
    public final void setGameStateListener(GameStateListener state) {
        stateListener = state;
    }

    @Override
    public final void setListeners(LoadUrlListener loadurl, ErrorCodeListener errorcode) {
        loadListener = loadurl;
        errorListener = errorcode;
    }

    @Override
    public final void autoUpdate(boolean flag) {
        // Reads requires_latest, the build and major_index from config.xml in the package folder.
        // If the strategy says that build needs an update, it starts one and returns. Otherwise a
        // requires_latest text of "true", or the ggee_required_update_gamedata meta-data, sets
        // requiredUpdate and disables Play. A config read failure skips straight to tryAutoUpdate.
        RuntimeLog.logDebug("autoUpdate start");
        try {

            String currentBuildNo;
            String majorIndex;

            String rpkConfigFile = LocaleUrlResolver.resolveRootDir(activity)
                    + "/" + appId + "/" + "config.xml";
            String s1 = FileUtils.readXmlText(
                    rpkConfigFile, "requires_latest");
            currentBuildNo =FileUtils.readXmlAttribute(
                    LocaleUrlResolver.resolveRootDir(activity) + "/"
                            + appId + "/config.xml",
                    "application",
                    "build");
            majorIndex = FileUtils.readXmlAttribute(
                    LocaleUrlResolver.resolveRootDir(activity) + "/"
                            + appId + "/config.xml",
                    "requires_latest",
                    "major_index");

            boolean needUpdate = installStrategy.isUpdateRequired(activity, currentBuildNo);
            if (needUpdate) {
                startUpdate();
                return;
            }

            try {
                // Values of 0 or less fall back to 1 so the division in isRequiredUpdate stays
                // defined; a non-number keeps the previous value.
                if (majorIndex != null && majorIndex.length() != 0) {
                    this.majorIndex = Integer.parseInt(majorIndex);
                    if (this.majorIndex <= 0) {
                        this.majorIndex = 1;
                    }
                }
            } catch (Exception exception1) {
                RuntimeLog.logErrorWithThrowable(
                        "major_index error:", exception1);
            }

            String requiredUpdateMeta = PackageUtils
                    .getMetaDataString(
                            activity,
                            "ggee_required_update_gamedata");
            // The meta-data forces the required check and resets majorIndex to 1, so every build
            // change counts.
            if (requiredUpdateMeta != null) {
                s1 = "true";
                this.majorIndex = 1;
            }

            if (s1 != null && s1.equals("true")) {
                requiredUpdate = true;
                requiredUpdatePending = requiredUpdate;
                stateListener.onPlayGameClickable(false);
                RuntimeLog.logDebug((new StringBuilder(
                        "mRequiredUpdateCheck:"))
                        .append(requiredUpdate)
                        .append(" mRequiredMajorIndex:")
                        .append(this.majorIndex)
                        .toString());
            }
        } catch (Exception exception) {
            RuntimeLog
                    .logErrorWithThrowable(
                            "autoUpdate tag check error",
                            exception);
        }

        // When no check service starts, requiredUpdatePending is cleared so a waiting canStartGame
        // can continue, and Play is enabled again.
        if (!tryAutoUpdate(flag, true, false)) {
            requiredUpdatePending = false;
            stateListener.onPlayGameClickable(true);
        }
    }

    @Override
    public final void onResume()
    {
        RuntimeLog.logDebug("resume");
    }

    @Override
    public final void onDestroy()
    {
        RuntimeLog.logDebug("destroy");
        try
        {
            // Pairs with the register call in the constructor.
            updateReceiver.unregister();
        }
        catch(Exception ex)
        {
            RuntimeLog.logError((new StringBuilder("destroy e:")).append(ex.toString()).toString());
        }
    }

    @Override
    public final void download() {
        try
        {
            // Not installed goes through the version check and download flow. Installed in trial
            // mode re-downloads as roupdate; otherwise page 1 loads directly.
            RuntimeLog.logDebug("download");
            boolean isInstalled = isInstalled();
            if (!isInstalled) {
                startVersionCheck();
                return;
            }

            RuntimeLog.logDebug("install ok");
            ServiceFacade facade = ServiceFacade.getInstance();
            boolean isRoTrial = facade.isRoTrial();
            if (isRoTrial) {
                installMode = "roupdate";
                startVersionCheck();
            } else {
                loadListener.onLoadType(1);
            }
        } catch (Exception exception) {
            RuntimeLog.logError((new StringBuilder("download error e:")).append(exception.toString()).toString());
        }
    }

    @Override
    public final boolean canStartGame() {
        // Returns true when Play may go ahead. With a required update it returns false while the
        // auto check is pending, showing the wait dialog and letting RequiredUpdateWaiter load
        // page 0 later. It also returns false while update_flg is "true", setting pendingUpdate
        // and starting the update. An exception lets the game start.
        boolean needsWait;

        if (!requiredUpdate) {
            return true;
        }
        try {

            if (requiredUpdatePending) {
                Message message = handler.obtainMessage(1, null);
                handler.sendMessage(message);
                (new Thread(new RequiredUpdateWaiter(this)))
                        .start();
                return false;
            }

            String updateFlg = PrefsUtil.getString(
                    activity, "update_flg",
                    "uowi3ujlsadf43fj");

            boolean hasUpdateFlg = updateFlg.length() > 0;

            if (hasUpdateFlg) {
                needsWait = updateFlg.equals("true");
                if (needsWait) {
                    pendingUpdate = true;
                    startUpdate();
                    return false;
                }
            }
        } catch (Exception exception1) {
        }
        return true;
    }

    @Override
    public final void trialGame() {
        try
        {
            // With a timeout extra on the launching intent, the activity finishes with result
            // 0x20005 and an empty MAIN intent. Otherwise an installed package loads page 0 and a
            // missing one goes through the version check.
            RuntimeLog.logDebug("trialgame start");
            Intent intent = activity.getIntent();
            boolean timeout = intent.hasExtra("timeout");
            if (timeout) {
                Intent intent1 = new Intent(
                        "android.intent.action.MAIN");
                activity.setResult(
                        0x20005, intent1);
                activity.finish();
            } else {
                boolean isInstalled = isInstalled();
                if (isInstalled) {
                    loadListener.onLoadType(0);
                } else {
                    startVersionCheck();
                }
            }
        } catch (Exception exception) {
            RuntimeLog.logDebug((new StringBuilder(
                    "trial game error e:"))
                    .append(exception.toString())
                    .toString());
        }
    }

    @Override
    public final void startUpdate()
    {
        RuntimeLog.logDebug("update start");
        // installMode "update" is passed to the strategy when message 56 builds the download text.
        installMode = "update";
        startVersionCheck();
    }

    @Override
    public final void finishGameUpdate() {
        try {
            // Cleared so a later isRequiredUpdate skips the build comparison, then page 0 loads.
            pendingUpdate = false;
            loadListener.onLoadType(0);
        } catch (Exception exception) {
            RuntimeLog.logErrorWithThrowable((new StringBuilder("finishGameUpdate error:")).append(exception.toString()).toString(), exception);
        }
    }

    @Override
    public final void uninstall()
    {
        try {
            // Shows the wait dialog first; UninstallTask deletes the package on another thread,
            // and its message 53 replaces the dialog with the completion notice.
            RuntimeLog.logDebug("uninstall start");
            Message message = handler.obtainMessage(1, null);
            handler.sendMessage(message);
            (new Thread(new UninstallTask(this))).start();
            return;

        } catch(Exception exception1) {
            RuntimeLog.logError((new StringBuilder("uninstall error:")).append(exception1.toString()).toString());
            return;
        }
    }

    @Override
    public final void resetAccount() {
        try
        {
            String databasesDir;
            String cacheDir;
            String runtimeDir;
            String prefsDir;

            // Sets accountReset first, which onPause and message 53 rely on. It then deletes
            // databases, cache, runtime and shared_prefs under the data dir, clears PrefsUtil and,
            // on API 19 and up, removes cookies. A failure partway skips the remaining steps, but
            // uninstall still runs.
            RuntimeLog.logDebug("resetAccount start");
            accountReset = true;
            ApplicationInfo appinfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0);

            StringBuilder stringbuilder = new StringBuilder();
            stringbuilder.append(appinfo.dataDir);
            stringbuilder.append(File.separator);
            stringbuilder.append("databases");
            stringbuilder.append(File.separator);
            databasesDir = stringbuilder.toString();
            File file = new File(databasesDir);
            FileUtils.deleteRecursively(file);

            stringbuilder = new StringBuilder();
            stringbuilder.append(appinfo.dataDir);
            stringbuilder.append(File.separator);
            stringbuilder.append("cache");
            stringbuilder.append(File.separator);
            cacheDir = stringbuilder.toString();
            file = new File(cacheDir);
            FileUtils.deleteRecursively(file);

            stringbuilder = new StringBuilder();
            stringbuilder.append(appinfo.dataDir);
            stringbuilder.append(File.separator);
            stringbuilder.append("runtime");
            stringbuilder.append(File.separator);
            runtimeDir = stringbuilder.toString();
            file = new File(runtimeDir);
            FileUtils.deleteRecursively(file);

            stringbuilder = new StringBuilder();
            stringbuilder.append(appinfo.dataDir);
            stringbuilder.append(File.separator);
            stringbuilder.append("shared_prefs");
            stringbuilder.append(File.separator);
            prefsDir = stringbuilder.toString();
            file = new File(prefsDir);
            FileUtils.deleteRecursively(file);
            PrefsUtil.clear(activity);

            int i = Build.VERSION.SDK_INT;
            if (i >= 19)
            {
                CookieManager.getInstance().removeSessionCookie();
                CookieManager.getInstance().removeAllCookie();
                CookieSyncManager.getInstance().sync();
            }
        }
        catch(Exception exception) {
            RuntimeLog.logDebug((new StringBuilder("resetAccount: ")).append(exception).toString());
        }

        uninstall();
    }

    @Override
    public final void updateCheck() {
        RuntimeLog.logDebug("updatecheck start");
        (new Thread(new UpdateCheckTask(this))).start();
    }

    @Override
    public final boolean isInstalled() {
        // If the app is registered but not executable under the app root, yet executable under the
        // apps dir with a config.xml there, the apps dir becomes the root. If the resolved root
        // equals the app root, an old copy in the apps dir is deleted on a thread. The result is
        // true only when the app is registered and executable under the resolved root and
        // config.xml exists there; an exception in the first block returns false.
        RuntimeLog.logDebug("isInstall start");
        String rootDir;
        String apkDir;
        try {
            boolean hasApp = AppStore.hasApp(activity, appId);
            if (hasApp) {

                String s2 = LocaleUrlResolver.getAppRootDir(activity);
                boolean ok = AppStore.checkAppExecutable(activity, appId, s2);
                if (!ok) {
                    String s3 = LocaleUrlResolver.getAppsDir();
                    boolean ok2 = AppStore.checkAppExecutable(activity, appId, s3);
                    if (ok2) {
                        try {
                            StringBuilder stringbuilder1 = new StringBuilder();
                            stringbuilder1.append(LocaleUrlResolver.getAppsDir());
                            stringbuilder1.append("/");
                            stringbuilder1.append(appId);
                            stringbuilder1.append("/");
                            stringbuilder1.append("config.xml");
                            String s4 = stringbuilder1.toString();
                            File file = new File(s4);
                            boolean flag1 = file.exists();
                            if (flag1)
                            {
                                s2 = LocaleUrlResolver.getAppsDir();
                                LocaleUrlResolver.setRootDir(s2);
                            }

                        } catch (Exception exception2) {
                        }
                    }
                }
            }

            rootDir = (new StringBuilder("rootdir:")).append(LocaleUrlResolver.resolveRootDir(activity)).toString();
            apkDir = (new StringBuilder("apkdir :")).append(LocaleUrlResolver.getAppRootDir(activity)).toString();

            rootDir = LocaleUrlResolver.resolveRootDir(activity);
            apkDir = LocaleUrlResolver.getAppRootDir(activity);
            boolean isSdvisu = rootDir.equals(apkDir);

            // An empty appId would make the path the whole apps dir, so deletion needs a non-empty
            // id.
            if (isSdvisu  && appId.length() != 0) {

                StringBuilder stringbuilder2 = new StringBuilder();
                stringbuilder2.append(LocaleUrlResolver.getAppsDir());
                stringbuilder2.append("/");
                stringbuilder2.append(appId);
                stringbuilder2.append("/");
                String s5 = stringbuilder2.toString();
                File file1 = new File(s5);
                RuntimeLog.logDebug((new StringBuilder("delete old dir :")).append(file1.getPath()).toString());
                boolean hasOld = file1.exists();
                if (hasOld) {
                    Thread thread = new Thread(new DeleteCacheTask(this));
                    thread.start();
                }
            }

            boolean md = AppStore.hasApp(activity, appId);
            if (md) {
                md = AppStore.checkAppExecutable(activity, appId, LocaleUrlResolver.resolveRootDir(activity));
            }
            if (!md) {
                RuntimeLog.logDebug("not install");
                return false;
            }
        } catch(Exception e) {
            RuntimeLog.logDebug("sdcard error");
            return false;
        }

        try {

            StringBuilder stringbuilder3 = new StringBuilder();
            stringbuilder3.append(LocaleUrlResolver.resolveRootDir(activity));
            stringbuilder3.append("/");
            stringbuilder3.append(appId);
            stringbuilder3.append("/");
            stringbuilder3.append("config.xml");
            String inner = stringbuilder3.toString();
            File file2 = new File(inner);
            boolean innerExists = file2.exists();
            if (!innerExists) {
                return false;
            }
        } catch(Exception exception3) {
        }

        RuntimeLog.logDebug("isInstall ok");
        return true;
    }

    @Override
    public final boolean isTrial()
    {
        RuntimeLog.logDebug("isTrial start");
        // Only the exact string "true" counts; DownloadTask writes t_game after a trial-mode
        // install.
        String trialFlag = PrefsUtil.getString(activity, "t_game", "uowi3ujlsadf43fj");
        boolean isTrial = trialFlag.equals("true");
        return isTrial;
    }

    @Override
    public final String getAppName()
    {
        return AppStore.getAppById(activity, appId).title;
    }

    @Override
    public final String getAppVersionName()
    {
        return AppStore.getAppById(activity, appId).versionName;
    }

    @Override
    public final int verifyRuntime()
    {
        // Runs LibraryInstaller with the resolved root, dataDir/runtime/, the APK source path and
        // appId, ignoring failures, then returns Runtime.verify's code for the same paths and an
        // empty last argument.
        try {
            String s = LocaleUrlResolver.resolveRootDir(activity);
            StringBuilder stringbuilder = new StringBuilder();
            stringbuilder.append(activity.getApplicationInfo().dataDir);
            stringbuilder.append("/runtime/");
            String s1 = stringbuilder.toString();
            String s2 = activity.getApplicationInfo().sourceDir;
            LibraryInstaller.installLibraries(s, s1, s2, appId);
        } catch(Exception exception) {
        }

        String appDataDir = activity.getApplicationInfo().dataDir;

        StringBuilder stringbuilder1 = new StringBuilder();
        stringbuilder1.append(appDataDir);
        stringbuilder1.append("/runtime/");
        String s3 = stringbuilder1.toString();
        String s4 = activity.getApplicationInfo().sourceDir;
        String s5 = LocaleUrlResolver.resolveRootDir(activity);

        String s6 = "";
        int val = com.galsanix.vividruntime.launcher.Runtime.verify(s3, s4, s5, appId, s6);

        return val;
    }

    @Override
    public final boolean isSettingEnabled()
    {
        return installStrategy.isEnabled();
    }
}

/*
 * Handles the message codes posted by the worker threads, on the looper GameDataRPK was built on.
 * Every message first dismisses and forgets the current progress dialog, so any code, even 0,
 * closes it. Code 1 shows a wait spinner and 41, 42, 43, 53, 80 and 81 show result dialogs. Code
 * 50 decides whether a download needs confirmation, 56 builds the download dialog and starts
 * DownloadTask, and 70 and 71 hand control back to trialGame or page 0.
 */
package com.norratro.ticket.rpkdata;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.galsanix.vividruntime.ticketloader.TicketLoader;
import com.norratro.config.ResourceLookup;
import com.norratro.config.ServiceFacade;
import com.norratro.ticket.support.LocaleUrlResolver;
import com.norratro.utils.android.ErrorDialogs;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackerFacade;

final class MessageHandler extends Handler {
    private final GameDataRPK owner;

    MessageHandler(GameDataRPK gamedatarpk) {
        owner = gamedatarpk;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        int w;
        w = msg.what;
        RuntimeLog.logDebug((new StringBuilder("handleMessage what:")).append(w).toString());
        try
        {
            // If dismiss throws, the field keeps the old dialog.
            if(owner.progressDialog != null)
            {
                owner.progressDialog.dismiss();
                owner.progressDialog = null;
            }
        }
        catch(Exception exception) {
        }

        try
        {

            switch (msg.what) {
                case 1:
                {
                    // The wait dialog cannot be cancelled, so it stays until the next message
                    // arrives.
                    owner.progressDialog = new WaitProgressDialog(this, owner.activity);
                    owner.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    owner.progressDialog.setMessage(owner.activity.getString(ResourceLookup.getInstance().getResourceId("string", "ggee_ticket_wait_message")));
                    owner.progressDialog.setCancelable(false);
                    owner.progressDialog.show();
                    break;
                }

                // VersionCheckTask hands 41 to LicenseChecker; here a market search URL built from
                // the base plus this package name backs the APK error dialog.
                case 41:
                    TrackerFacade.trackPageView("apk_error");

                    StringBuilder stringbuilder = new StringBuilder();
                    ServiceFacade instance = ServiceFacade.getInstance();
                    String s3 = instance.getMarketSearchBase();
                    stringbuilder.append(s3);
                    String s4 = owner.activity.getPackageName();
                    stringbuilder.append(s4);
                    String url = stringbuilder.toString();

                    Intent intent = new Intent("android.intent.action.VIEW",
                            Uri.parse(url));

                    ResourceLookup lookup = ResourceLookup.getInstance();

                    int id = lookup.getResourceId("string", "ggee_ticket_apk_error");
                    String error = owner.activity.getString(id);
                    ErrorDialogs.showMessageDialog(owner.activity, owner.activity, error, true, intent);
                    break;

                // Posted by checkForUpdate on HTTP, parse or stat failure.
                case 42:
                    TrackerFacade.trackPageView("network_error");


                    ErrorDialogs.showMessageDialog(null, owner.activity,
                            owner.activity
                                    .getString(ResourceLookup
                                            .getInstance()
                                            .getResourceId(
                                                    "string",
                                                    "ggee_ticket_network_error")),
                            false, null);
                    break;

                // Posted by checkForUpdate when no newer version exists.
                case 43:
                    boolean showFinTag = false;
                    ErrorDialogs.showMessageDialog(null, owner.activity,
                            owner.activity
                                    .getString(ResourceLookup
                                            .getInstance()
                                            .getResourceId("string",
                                                    "ggee_ticket_noupdate")),
                            showFinTag, null);
                    break;

                // Pre-download check. It stops if the activity is finishing and re-posts itself
                // every 500 ms while paused. Below 102400 or on Wi-Fi it starts at once via 56;
                // e.g. appSize 50000 goes straight to 56, while 200000 on mobile data reaches the
                // strategy test.
                case 50:
                    RuntimeLog.logDebug((new StringBuilder("mAppSize:"))
                            .append(owner.appSize).toString());

                    RuntimeLog.logDebug("RPK_MAX_POPUP_SIZE:102400");

                    try {
                        boolean fin = owner.activity.isFinishing();
                        if (fin) {
                            return;
                        }

                        boolean pause = owner.isPaused();
                        if (pause) {
                            Message message2 = owner.handler.obtainMessage(50, null);
                            // The decision waits until the activity resumes.
                            owner.handler.sendMessageDelayed(message2, 500L);
                            return;
                        }


                    } catch (Exception exception1) {
                    }

                    if (102400 > owner.appSize) {
                        Message retry2 = owner.handler.obtainMessage(56, null);
                        owner.handler.sendMessage(retry2);
                        return;
                    }

                    // large downloads start without asking when on Wi-Fi
                    try
                    {
                        // A null active network throws here; the catch treats it as not Wi-Fi and
                        // moves on to the strategy test.
                        ConnectivityManager connectivitymanager = (ConnectivityManager) owner.activity
                                .getSystemService("connectivity");
                        NetworkInfo networkinfo = connectivitymanager
                                .getActiveNetworkInfo();

                        boolean connected = networkinfo.isConnected();
                        if (connected) {
                            int i = networkinfo.getType();
                            int j = 1;
                            if (i == j) {
                                Message retry2 = owner.handler.obtainMessage(56, null);
                                owner.handler.sendMessage(retry2);

                                return;
                            }
                        }
                    } catch (Exception exception2) {
                    }


                    boolean isEnabled = owner.installStrategy.isPartialDownloadAllowed();

                    // Without partial download allowed, the download starts without asking.
                    if (!isEnabled) {


                        Message message3 = owner.handler.obtainMessage(56, null);
                        owner.handler.sendMessage(message3);
                    }
                    else {
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    owner.activity);

                            ErrorDialogs.applyKeyBlock(builder);

                            int dialog_title = ResourceLookup
                                    .getInstance().getResourceId(
                                            "string",
                                            "ggee_application_game_name");
                            builder.setTitle(dialog_title);
                            builder.setCancelable(false);

                            String dialog_msg;

                            // is_restricted
                            if (GameDataRPK.isRestricted) {
                                // Restricted builds show a finish-only text; otherwise the confirm
                                // text gets appSize/1024, e.g. 204800 gives 200.
                                int norpk = ResourceLookup
                                        .getInstance()
                                        .getResourceId(
                                                "string",
                                                "ggee_ticket_rpk_size_error_finish");

                                dialog_msg = owner.activity
                                        .getString(norpk);
                            }
                            // not is_restricted
                            else {
                                int intro = ResourceLookup
                                        .getInstance()
                                        .getResourceId(
                                                "string",
                                                "ggee_ticket_rpk_size_error_confirm");

                                dialog_msg = owner.activity
                                        .getString(intro,
                                                (owner.appSize / 1024));
                            }

                            builder.setMessage(dialog_msg);

                            // not is_restricted
                            if (!GameDataRPK.isRestricted) {
                                // Continue (posts 56) appears only when not restricted; the Finish
                                // button closes the activity.
                                builder.setPositiveButton(
                                        owner.activity.getString(ResourceLookup
                                                .getInstance()
                                                .getResourceId(
                                                        "string",
                                                        "ggee_Main_Continue")),
                                        new ContinueClickListener(owner));
                            }


                            builder.setNegativeButton(owner.activity.getString(ResourceLookup
                                            .getInstance()
                                            .getResourceId("string",
                                                    "ggee_MainFinish_OKButton")),
                                    new FinishClickListener(owner));


                            TrackerFacade.trackPageView("install_confirm");
                            builder.show();

                        } catch (Exception exception7) {
                            RuntimeLog.logError((new StringBuilder("uninstall error:")).append(exception7.toString()).toString());
                        }
                    }
                    break;

                // Posted by UninstallTask after deleting the package; the text differs when the
                // uninstall came from resetAccount.
                case 53:
                    String s6;
                    if(owner.accountReset)
                        s6 = owner.activity.getString(ResourceLookup.getInstance().getResourceId("string", "ggee_ticket_rpk_all_uninstall_complete"));
                    else
                        s6 = owner.activity.getString(ResourceLookup.getInstance().getResourceId("string", "ggee_ticket_rpk_uninstall_complete"));
                    boolean flag3 = true;
                    ErrorDialogs.showMessageDialog(owner.activity, owner.activity, s6, flag3, null);
                    break;


                case 56:
                    // Starts the download with a new DownloadServiceUtil for the resolved root, a
                    // bar dialog whose max is appSize, and DownloadTask. cancelled is reset here
                    // so an earlier cancel does not stop this run.
                    try {
                        RuntimeLog.logDebug("install start");
                        String infoUrl  = TicketLoader.cookieUrl;
                        owner.downloader = new DownloadServiceUtil(owner.activity, LocaleUrlResolver.resolveRootDir(owner.activity), infoUrl);
                        owner.progressDialog = new NoSearchProgressDialog(owner, owner.activity);
                        int resId = ResourceLookup.getInstance().getResourceId("string", "ggee_application_game_name");
                        owner.progressDialog.setTitle(resId);

                        // Size for the message is rounded to whole units: appSize 1536 gives 1.5,
                        // which rounds to 2.
                        int dlsize = Math.round(owner.appSize / 1024F);
                        String downloadMessage = owner.installStrategy.getDownloadMessage(owner.activity, owner.installMode, dlsize);
                        owner.progressDialog.setMessage(downloadMessage);
                        // The strategy rewrites buildNo before DownloadTask sends it and later
                        // compares it; isInstalled here can also move the root directory and start
                        // DeleteCacheTask.
                        owner.buildNo = owner.installStrategy.formatBuildNo(owner.activity, owner.buildNo, owner.isInstalled());

                        owner.progressDialog.setIndeterminate(false);
                        int bar_style = ProgressDialog.STYLE_HORIZONTAL;
                        owner.progressDialog.setProgressStyle(bar_style);
                        owner.progressDialog.setMax(owner.appSize);
                        owner.progressDialog.setCancelable(false);
                        owner.cancelled = false;

                        // The cancel button is added only when the service configuration allows
                        // cancelling.
                        if (ServiceFacade.getInstance().isCancelRpkDownload()) {
                            String canceltxt = owner.activity.getString(ResourceLookup.getInstance().getResourceId("string", "ggee_ticket_rpk_cancel"));

                            owner.progressDialog.setButton(
                                    ProgressDialog.BUTTON_POSITIVE, canceltxt,
                                    new CancelDownloadListener(owner));
                        }
                        RuntimeLog.logDebug("mProgress show");
                        String s10 = "roupdate";

                        boolean isupdate = owner.installMode.equals(s10);
                        // roupdate shows a spinner and sets appSize to -1, which DownloadTask
                        // clamps progress to, so no bar updates are posted.
                        if (isupdate) {
                            owner.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            owner.appSize = -1;
                            TrackerFacade.trackPageView("install_ro");
                        } else {
                            TrackerFacade.trackPageView("download");
                        }
                        owner.progressDialog.show();


                        Thread thread = new Thread(new DownloadTask(owner));
                        thread.start();

                    } catch (Exception exception4) {
                        // On failure the dialog is dismissed via 0 and the error page (2) loads.
                        RuntimeLog.logError((new StringBuilder("install error:")).append(exception4.toString()).toString());
                        Message message1 = owner.handler.obtainMessage(0, null);
                        owner.handler.sendMessage(message1);
                        owner.loadListener.onLoadType(2);
                    }
                    break;

                case 70:
                    // Posted by DownloadTask after a roupdate from a timeout intent; trialGame
                    // then finishes the activity with its result code.
                    owner.trialGame();
                    break;

                case 71:
                    // Posted by RequiredUpdateWaiter once the required update check is no longer
                    // pending.
                    owner.loadListener.onLoadType(0);
                    break;

                case 80:

                    // Posted by DownloadTask for one error code: a mandatory version-up dialog
                    // whose intent opens the market search for this package.
                    StringBuilder stringbuilder6 = new StringBuilder();
                    ServiceFacade service = ServiceFacade.getInstance();
                    String marketUrl = service.getMarketSearchBase();
                    stringbuilder6.append(marketUrl);

                    marketUrl = owner.activity.getPackageName();
                    stringbuilder6.append(marketUrl);
                    marketUrl = stringbuilder6.toString();

                    Intent intent1 = new Intent("android.intent.action.VIEW", Uri.parse(marketUrl));
                    intent1.setFlags(0x10000000);
                    boolean flag5 = false;

                    String mandatoryUpdate = owner.activity.getString(ResourceLookup.getInstance().getResourceId("string", "ggee_Main_versionup_mandatory_msg"));
                    ErrorDialogs.showMessageDialog(owner.activity, owner.activity, mandatoryUpdate, flag5, intent1);
                    break;

                case 81:
                    // msg.obj carries the error code as an Integer; any other object type throws
                    // and is logged.
                    ErrorDialogs.showErrorDialog(owner.activity, owner.activity, ((Integer) msg.obj).intValue());
                    break;

                // 0 needs nothing beyond the dismissal done at the top.
                case 0:
                default:
                    return;
            }
        }
        catch(Exception exception3) {
            RuntimeLog.logError((new StringBuilder("handler error e:")).append(exception3.toString()).toString());
        }
    }
}

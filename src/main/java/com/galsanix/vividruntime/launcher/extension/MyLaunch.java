/*
 * Opens a URL string given by native code, choosing the action by its prefix. An optional
 * "GameCenter:" prefix is stripped and changes the return value of some branches to -1. The
 * recognised forms are an SMS with a body, the market, the runtime, a "ggee:" link run through
 * UrlLauncher, a YouTube link, and an APK-spread app. Anything unmatched, or a failed SMS or
 * YouTube launch, falls back to a browser view intent. Any exception returns -17.
 */
package com.galsanix.vividruntime.launcher.extension;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.galsanix.vividruntime.app.AppInstallIntents;
import com.galsanix.vividruntime.launcher.APKOverspreadReceiver;
import com.galsanix.vividruntime.launcher.AppStore;
import com.galsanix.vividruntime.launcher.StringIds;
import com.norratro.config.ServiceFacade;
import com.norratro.utils.android.ErrorDialogs;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.android.LoginWaiter;
import com.norratro.utils.service.UrlLauncher;

import java.io.File;

/**
 * Class that implements Launch.
 * 
 */
public class MyLaunch extends AbstractMyExtension {

    /**
     * Controller.
     * 
     * @param parent
     *            Manager for controlling this.
     */
    public MyLaunch(ExtensionManager parent) {
        super(parent);
    }

    /**
     * Launches the given URL.
     * 
     * @return ret Results of processing. 0 or -1:Handled, -17: Error
     */
    public int launch(String url) {
        // return value 0 or -1:handled -17:error
        int ret = 0;
        // open the URL in the browser when no other handling applies
        boolean useBrowser = false;
        RuntimeLog.logDebug("launch:" + url);
        try {
            Intent intent = null;
            // select the start of the game store or Market launch
            boolean launchGameCenter = false;

            // URL scheme analysis
            if (url.length() >= 11
                    && url.substring(0, 11).equalsIgnoreCase("GameCenter:")) {
                url = url.substring(11, url.length());
                launchGameCenter = true;
            }
            // result of the launches below that do not return early
            int launchResult = launchGameCenter ? -1 : 0;
            if (url.length() >= 3
                    && url.substring(0, 3).equalsIgnoreCase("sms")) {

                // For "sms:123?body=hi", the split on "?" gives "sms:123" and "body=hi", and the
                // split on "=" gives "body" and "hi". A body containing "?" or "=" yields more
                // parts and falls back to the browser.
                String split[] = url.split("\\?");
                if (split.length == 2) {
                    String bodysplit[] = split[1].split("=");
                    if (bodysplit.length == 2
                            && bodysplit[0].equalsIgnoreCase("body")) {
                        // Write an SMS intent issued
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(split[0]));
                        intent.putExtra("sms_body", bodysplit[1]);
                        getContext().startActivity(intent);
                    } else {
                        useBrowser = true;
                    }
                } else {
                    useBrowser = true;
                }
                // Even when the SMS form falls back to the browser, this returns -1 if the
                // GameCenter prefix was present.
                ret = launchResult;
            } else if (url.length() >= 5
                    && url.substring(0, 5).equalsIgnoreCase("store")) {
                // open the market
                String split[] = url.split(":");
                // "store:abc" opens the market for "abc" and "store" alone passes an empty id.
                // With more colons nothing is launched. This branch leaves ret at 0 even after the
                // GameCenter prefix.
                if (split.length == 2) {
                    com.galsanix.vividruntime.launcher.Runtime
                            .launchMarket(split[1]);
                } else if (split.length == 1) {
                    com.galsanix.vividruntime.launcher.Runtime.launchMarket("");
                }
            } else if (url.length() >= 5
                    && url.substring(0, 3).equalsIgnoreCase("app")) {
                // launch the runtime
                String split[] = url.split(":");
                // Same split rule as the store branch: one value after the colon is passed on, no
                // colon passes an empty string, and more colons launch nothing.
                if (split.length == 2) {

                    com.galsanix.vividruntime.launcher.Runtime
                            .launchRuntime(split[1]);

                } else if (split.length == 1) {
                    com.galsanix.vividruntime.launcher.Runtime.launchRuntime("");
                }
                ret = launchResult;
            } else if (url.length() >= 5
                    && url.substring(0, 5).equalsIgnoreCase("ggee:")) {
                // LaunchShell
                final String componentName = url;

                // The launch is posted to the handler's thread, so this method returns 0 without
                // waiting for UrlLauncher to run.
                Runnable r = new Runnable() {
                    @Override
                    public final void run() {
                        Context context = getContext();
                        getAppID();
                        new UrlLauncher(context, 1).launch(componentName);
                    }
                };

                handler.post(r);

            } else if (url.length() >= 15
                    && url.indexOf("www.youtube.com") != -1) {
                // youtube playback

                boolean usedefault = true;

                // Tries the YouTube app package first. If startActivity throws, for example
                // because no activity matches, usedefault stays true and the URL goes to the
                // browser.
                try {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setPackage("com.google.android.youtube");
                    getContext().startActivity(intent);
                    usedefault = false;
                } catch (Exception e) {
                    // do nothing
                }

                if (usedefault == true) {
                    useBrowser = true;
                }
                ret = launchResult;
            } else if (ServiceFacade.getInstance().isApkOverspread()
                    && url.length() >= 8
                    && url.substring(0, 8).equalsIgnoreCase("ggee_apk")) {

                // The field after the first colon is what startGame receives when no APK file is
                // present.
                String split[] = url.split(":");

                String appId = getAppID();
                String appRoot = getRootDir();
                String apkPath = APKOverspreadReceiver.getApkPath(appRoot, appId);

                // The APK path is built from the root directory and the app id; if a file is
                // there, the install intent is started.
                if (new File(apkPath).isFile()) {
                    // the APK is already there, install it

                    RuntimeLog.logDebug("installAPKIntent :" + apkPath);
                    AppInstallIntents.installApk(getContext(), apkPath);

                    ret = -1;

                } else {

                    // try to start the installed game
                    boolean launched = APKOverspreadReceiver.startGame(
                            getContext(),
                            split[1]);

                    // When the game cannot be started, the app's record is deleted and a dialog is
                    // posted to the handler. waiter.await then holds launch until the open-market
                    // button signals. The dialog cannot be cancelled, so that button is its only
                    // exit.
                    if (!launched) {

                        // remove the app from the database
                        RuntimeLog.logDebug("uninstalldatabase appid:" + getAppID());
                        AppStore.deleteApp(getContext(), getAppID());

                        // Alert
                        final LoginWaiter waiter = new LoginWaiter();
                        Runnable r = new Runnable() {
                            @Override
                            public final void run() {
                                // We will create and display an alert dialog
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        getContext());
                                // prepare the dialog builder
                                ErrorDialogs.applyKeyBlock(builder);

                                builder
                                        .setMessage(StringIds.reinstallMessage);
                                builder.setPositiveButton(getContext().getString(
                                        StringIds.openMarket),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(
                                                    final DialogInterface dialog,
                                                    final int id) {
                                                // Start Market

                                                com.galsanix.vividruntime.launcher.Runtime
                                                        .launchMarket(getAppID());
                                                waiter.signal(true);
                                            }
                                        });
                                // no cancel
                                builder.setCancelable(false);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        };

                        handler.post(r);
                        waiter.await();

                    }
                    // The APK branch returns -1 whether the game started or the reinstall dialog
                    // was shown.
                    ret = -1;
                }
            } else {
                useBrowser = true;
                ret = launchResult;
            }
            // Reached by a malformed SMS URL, a failed YouTube launch or an unmatched scheme.
            if (useBrowser) {
                // normal browser call
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                getContext().startActivity(intent);
            }
        } catch (Exception e) {
            RuntimeLog.logErrorWithThrowable("launch error : "
                    + e.toString(), e);
            // Covers exceptions from every branch, including the browser start and the await in
            // the APK branch.
            ret = -17;

        }
        return ret;
    }

    @Override
    public void stop() {

    }

    /**
     * Created without a Looper argument, so posted runnables run on the thread that constructed
     * this object.
     */
    private final Handler handler = new Handler();

    /**
     * Only logs the given value.
     * 
     * @param behavior
     *            Value that is ignored.
     * @return Results of processing has always been 0.
     */
    public int setLaunchBehavior(final int behavior) {
        RuntimeLog.logDebug("setLaunchBehavior:" + behavior);
        return 0;
    }
}

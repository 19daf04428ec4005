/*
 * Worker thread that carries one download from start to final outcome. It waits for the download
 * service binding and starts the fetch unless cancelled. It then polls every 500 ms, posting
 * progress and, at status 100, the install dialog to the UI handler, until the service reports -1.
 * Afterwards it reports the last error code, unbinds and clears the downloader, dismisses dialogs
 * via message 0 and clears notifications. Last, it checks the installed build against buildNo and
 * tells loadListener which page to load, or schedules message 70.
 */
package com.norratro.ticket.rpkdata;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Message;

import com.galsanix.vividruntime.launcher.AppInfo;
import com.galsanix.vividruntime.launcher.AppStore;
import com.galsanix.vividruntime.ticketloader.TicketLoader;
import com.norratro.config.ResourceLookup;
import com.norratro.config.ServiceFacade;
import com.norratro.ticket.support.LocaleUrlResolver;
import com.norratro.utils.android.PrefsUtil;
import com.norratro.utils.android.RuntimeLog;

final class DownloadTask implements Runnable
{
    /**
     * Package-visible so the posted ProgressUpdateTask and InstallDialogTask can reach the
     * GameDataRPK through it.
     */
    final GameDataRPK owner;

    DownloadTask(GameDataRPK gamedatarpk)
    {
        owner = gamedatarpk;
    }

    @Override
    public final void run()
    {
        int errorCode;
        boolean installDialogShown;

        // errorCode stays 0 if reading the service's last error fails, so neither special error
        // branch fires.
        errorCode = 0;
        installDialogShown = false;

        try
        {
            // wait up to five seconds for the download service to be bound
            for(int i = 0; i < 10; i++)
            {
                try
                {
                    Thread.sleep(500L);
                }
                catch(Exception exception) { }
                boolean flag = owner.downloader.isServiceInterface();
                if(flag)
                {
                    // After ten tries without a binding the code still goes on; a failure in the
                    // calls below lands in the outer catch.
                    break;
                }
            }

            // A cancel pressed before the request skips it, but polling and all cleanup below
            // still run.
            if(!owner.cancelled)
            {
                DownloadServiceUtil downloadserviceutil = owner.downloader;
                String s = GameDataRPK.downloadUrl;
                String s1 = owner.buildNo;
                int j = ResourceLookup.getInstance().getResourceId("string", "ggee_application_game_name");
                String s2 = owner.activity.getString(j);
                String s3 = owner.appId;
                String s4 = owner.appId;
                int l = owner.appSize;
                String s5 = owner.installMode;
                downloadserviceutil.applicationDownload(s, s3, s1, s2, s4, l, s5);
            }

            String s6 = "applicationDownload start";
            RuntimeLog.logDebug(s6);

            do
            {
                try
                {
                    Thread.sleep(500L);
                }
                catch(Exception exception1) { }

                DownloadServiceUtil downloadserviceutil1 = owner.downloader;
                String appid1 = owner.appId;
                // k is the service status as this loop reads it: -1 ends polling, values below 100
                // mean still downloading, and 100 triggers the install dialog.
                int k = downloadserviceutil1.getDownloadApplicationInfoFromId(appid1);
                DownloadServiceUtil downloadserviceutil2 = owner.downloader;
                String appid2 = owner.appId;
                // Bytes become KB so they match appSize; e.g. 5,242,880 bytes gives 5120, then it
                // is clamped to 0..appSize.
                int now_size = downloadserviceutil2.getDownloadedSizeApplicationInfoFromId(appid2) / 1024;
                if(now_size < 0)
                    now_size = 0;
                // In roupdate mode appSize is -1, so now_size is forced to -1 and the progress
                // branch below never fires, matching the spinner dialog.
                if(now_size > owner.appSize)
                    now_size = owner.appSize;

                if(k == -1)
                {
                    break;
                }

                if(k < 100 && now_size < owner.appSize)
                {
                    ProgressUpdateTask progressupdatetask = new ProgressUpdateTask(this, now_size);
                    owner.handler.post(progressupdatetask);
                }

                // installDialogShown keeps the install dialog to one showing; while the activity
                // is paused it waits for a later poll.
                if(k == 100 && !installDialogShown && !owner.isPaused())
                {
                    InstallDialogTask installdialogtask = new InstallDialogTask(this);
                    owner.handler.post(installdialogtask);
                    installDialogShown = true;
                }
            } while(true);
        }
        catch(Exception exception2)
        {
            // Any exception, including one from applicationDownload, ends polling here and falls
            // through to the same cleanup.
            RuntimeLog.logError((new StringBuilder("download error :")).append(exception2.toString()).toString());
        }

        try
        {
            // Read before unbinding, because the downloader is set to null right after.
            errorCode = owner.downloader.getDownloadApplicationGetLastErrorCode();
            owner.errorListener.onErrorCode(errorCode);
        }
        catch(Exception exception3)
        {
        }

        if(owner.downloader != null)
        {
            owner.downloader.unBindDLService();
        }

        owner.downloader = null;

        // Message 0 only dismisses the current progress dialog, because MessageHandler dismisses
        // first and then returns for 0.
        Message message = owner.handler.obtainMessage(0, null);
        owner.handler.sendMessage(message);

        try
        {
            String s7 = "notification";
            Object obj1 = owner.activity.getSystemService(s7);
            NotificationManager notificationmanager = (NotificationManager)obj1;
            notificationmanager.cancelAll();
        }
        catch(Exception exception4)
        {
        }

        // Both codes mark the run as cancelled, so a failed app check below reports page 3; 80
        // shows the mandatory update dialog, 81 the error dialog carrying the code.
        if(errorCode == 0x201600)
        {
            owner.cancelled = true;
            Message retry = owner.handler.obtainMessage(80, null);
            owner.handler.sendMessage(retry);
        }
        else if(errorCode == 0x201700)
        {
            owner.cancelled = true;
            Message retry = owner.handler.obtainMessage(81, Integer.valueOf(errorCode));
            owner.handler.sendMessage(retry);
        }

        try
        {
            // Success needs the app registered, executable under the resolved root, and its
            // versionCode equal to buildNo; only then is update_flg cleared and the early return
            // taken.
            boolean hasApp = AppStore.hasApp(owner.activity,owner.appId);
            if(hasApp) {

                String rootdir = LocaleUrlResolver.resolveRootDir(owner.activity);
                boolean checkAppExecutable = AppStore.checkAppExecutable(owner.activity, owner.appId, rootdir);
                if(checkAppExecutable)
                {
                    AppInfo appinfo = AppStore.getAppById(owner.activity, owner.appId);
                    String s23 = owner.buildNo;
                    String build = appinfo.versionCode;
                    boolean equals = s23.equals(build);
                    if(equals)
                    {
                        // Cleared so tryAutoUpdate and canStartGame stop treating an update as
                        // pending.
                        PrefsUtil.putString(owner.activity, "update_flg", "false", "uowi3ujlsadf43fj");

                        // In trial mode t_game records whether the user was logged out when the
                        // install finished; isTrial reads it back.
                        boolean isRoTrial = ServiceFacade.getInstance().isRoTrial();
                        if(isRoTrial) {

                            String url = TicketLoader.cookieUrl;
                            boolean cookieResult = LocaleUrlResolver.isLogin(owner.activity, url);
                            if (!cookieResult) {
                                PrefsUtil.putString(owner.activity, "t_game", "true", "uowi3ujlsadf43fj");
                            } else {
                                PrefsUtil.putString(owner.activity, "t_game", "false", "uowi3ujlsadf43fj");
                            }
                        }

                        String url1 = TicketLoader.cookieUrl;
                        boolean cookieResult1 = LocaleUrlResolver.isLogin(owner.activity, url1);
                        // Logged out loads page 0. Logged in loads page 1, unless this roupdate
                        // came from a timeout intent, which re-enters trialGame through message 70
                        // after 500 ms.
                        if(!cookieResult1)
                        {
                            owner.loadListener.onLoadType(0);
                        }
                        else
                        {
                            String installMode = owner.installMode;
                            String roupdate = "roupdate";
                            boolean install = installMode.equals(roupdate);
                            if(install && owner.activity.getIntent().hasExtra("timeout"))
                            {
                                Message message2 = owner.handler.obtainMessage(70, null);
                                owner.handler.sendMessageDelayed(message2, 500L);
                            }
                            else
                            {
                                owner.loadListener.onLoadType(1);
                            }
                        }


                        return;
                    }
                }
            }

            // Reached when the build does not match or the app is missing: 3 reports a cancelled
            // download, 2 a failed one.
            boolean cancelled = owner.cancelled;
            if(cancelled) {
                owner.loadListener.onLoadType(3);
            }
            else {
                owner.loadListener.onLoadType(2);
            }
        }
        catch(Exception exception5)
        {
            RuntimeLog.logError((new StringBuilder("load error page e:")).append(exception5.toString()).toString());
            if(owner.loadListener != null)
            {
                owner.loadListener.onLoadType(2);
            }
        }

        return;
    }
}

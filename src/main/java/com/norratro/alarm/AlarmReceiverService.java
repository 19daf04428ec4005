/*
 * Turns a fired alarm intent into a status-bar notification or a dialog screen, working in the
 * background. runInService takes a shared partial wake lock and redirects the intent to this
 * service. onHandleIntent then chooses the path by the intent's action and releases the lock in a
 * finally block. A banner notification is shown only when isNotification accepts it. Its tap
 * target opens either the launcher or a trial screen, depending on whether the alarm's app id is
 * this app's own.
 */
package com.norratro.alarm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.norratro.config.ServiceFacade;
import com.norratro.utils.android.LauncherInfo;
import com.norratro.utils.android.NotificationHelper;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackerFacade;

/**
 * アラームで指定された時間以降に通知を出すサービス
 */
public class AlarmReceiverService extends IntentService {

    /**
     * The lock is created once and shared by every call. A wake lock counts acquires by default,
     * so each acquire in runInService needs one release in onHandleIntent before the CPU can sleep
     * again.
     */
    protected static PowerManager.WakeLock wakeLock;

    /**
     * コンストラクタ。
     */
    public AlarmReceiverService() {
        super("");
        RuntimeLog.logDebug("********** AlarmReceiverService create");
    }

    @Override
    public void onStart(Intent intent, int startid) {
        super.onStart(intent, startid);
    }

    /**
     * インテントをサービスで実行する。
     * 
     * @param context
     *            アプリケーションコンテキスト
     * @param intent
     *            実行するインテント
     */
    public static void runInService(Context context, Intent intent) {
        RuntimeLog.logDebug("runIntentInService start");
        
        if (wakeLock == null){
            PowerManager manager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);        
            wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ALARM_LIB");
        }
        
        // The lock is held from here until onHandleIntent finishes, so the device does not sleep
        // between the end of the broadcast and the start of the service.
        wakeLock.acquire();

        // Retargets the same broadcast intent at this service, keeping its action and extras, so
        // onHandleIntent sees exactly what setAlarmImpl packed.
        intent.setClassName(context, AlarmReceiverService.class.getName());
        context.startService(intent);        
    }

    /**
     * Decides whether a banner alarm belongs to this app. It passes when the alarm's appid equals
     * the current app id. Failing that, it passes when the file named after the alarm id, written
     * by setAlarmBanner, holds the current app id. For example, id 120003 reads
     * banner_alarm/120003 and compares its text. A missing file or any exception gives false.
     */
    private static boolean isNotification(Intent intent)
    {
        try {
            String appid = intent.getStringExtra("appid");
            int id = intent.getIntExtra("id", 0);
            
            // リモートプレイの場合は無条件に許可
            if (ServiceFacade.getInstance().getAppId().equals(appid))
            {
                return true;
            }
            
            // リモートプレイじゃない場合は自分が登録したIDか否かをチェック
            String globalid = AlarmScheduler.readGlobalAlarmId(String.valueOf(id));
            RuntimeLog.logDebug("appid:" + appid);
            RuntimeLog.logDebug("globalId:" + globalid);
            if (ServiceFacade.getInstance().getAppId().equals(globalid))
            {
                return true;
            }
        } catch (Exception e) {
            RuntimeLog.logErrorWithThrowable("isNotification error", e);
        }
        
        RuntimeLog.logDebug("isNotification false");
        return false;
    }

    /**
     * Shows the banner notification and records a page view for it. All of this happens only when
     * the intent has an appid. The alarm is marked as trial when that appid is not the current
     * one. The notification uses the alarm id, so a later alarm with the same id replaces it.
     */
    private void setBannerNotification(Context context, Intent intent) {
        boolean isTrial = false;
        
        try
        {   
            // Notificationを表示する
            Context appcontext = context.getApplicationContext();
    
            String title = intent.getStringExtra("title");
            String msg = intent.getStringExtra("msg");
            String banner = intent.getStringExtra("banner");
            String appid =  intent.getStringExtra("appid");
            int id = intent.getIntExtra("id", 0);
    
            if(appid != null)
            {
                // リモートプレイじゃない場合は体験版
                if (!ServiceFacade.getInstance().getAppId().equals(appid))
                isTrial = true;
    
            Notification notification = NotificationHelper.createBannerNotification(appcontext, title, msg, banner, isTrial, createPendingIntent(context, intent));
            ((NotificationManager)appcontext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
    
            long time = System.currentTimeMillis();

            // The tracker calls are bracketed by lock and unlock with this class name, so the
            // setup and the page view are grouped under one holder.
            TrackerFacade.lock(getClass().getSimpleName());
            TrackerFacade.setContext(context.getApplicationContext());
            TrackerFacade.setRootTag(ServiceFacade.getInstance().getAppId());
            // The page path is the appid, then alarm_banner, then the alarm id. For example, appid
            // 12 and id 120003 give 12/alarm_banner/120003.
            TrackerFacade.trackPageView(appid + "/alarm_banner/" + id);        
            TrackerFacade.unlock(getClass().getSimpleName());
            }
        } catch (Exception e) {
            RuntimeLog.logErrorWithThrowable("setBannerNotification error", e);
        }    
    }

    /**
     * Builds the tap action for a banner. When the appid matches the current app, it opens the
     * launcher straight into play, using request code id so each alarm has its own pending intent.
     * Otherwise it opens the trial activity with request code 0, so all trial banners share one
     * pending intent and FLAG_UPDATE_CURRENT gives it the newest extras. Returns null on any
     * exception, for example when the trial class cannot be loaded.
     */
    private static PendingIntent createPendingIntent(Context context, Intent intent)
    {
        PendingIntent ret = null;
        
        try
        {
            Context appcontext = context.getApplicationContext();
    
            String appid =  intent.getStringExtra("appid");
            int id = intent.getIntExtra("id", 0);
    
            boolean isRemote = false;
            // リモートプレイじゃない場合は体験版
            if (ServiceFacade.getInstance().getAppId().equals(appid))
            {
                isRemote = true;
            }
    
            Intent actintent = null;
    
            // リモートプレイ時の処理
            if (isRemote)
            {
                actintent = new Intent(Intent.ACTION_MAIN);
                actintent.setClassName(context, LauncherInfo.getLauncherActivity(context));
                actintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                actintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                actintent.putExtra("appid", appid);
                actintent.putExtra("playtype", "direct");
                ret = PendingIntent.getActivity(appcontext, id, actintent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else
            {
                // 体験版（ログアウト中＝通常はAppIdがない）の処理
                actintent = new Intent(Intent.ACTION_MAIN);
                Class<?> c = Class.forName("com.norratro.webgame.TrialActivity");
                actintent.setClass(context, c);
                actintent.putExtra("appid", appid);
                actintent.putExtra("alarm", true);
                actintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                ret = PendingIntent.getActivity(appcontext, 0, actintent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        } catch (Exception e) {
            RuntimeLog.logErrorWithThrowable("getIntent error", e);
        }
        
        return ret;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, handling one intent at a time. The two action
     * checks are independent and match actions[0] and actions[1] of AlarmScheduler.
     */
    @Override
    public final void onHandleIntent(Intent intent) {

        // The try block covers all the work, so the finally block releases the lock taken in
        // runInService even when handling throws.
        try {
            // アプリケーションコンテキストを取得する
            Context appcontext = getApplicationContext();

            // 通常通知
            if (intent.getAction().equals("intent.action.notification"))
            {
                RuntimeLog.logDebug("setNotification");
                // The banner extra is present only when the alarm was set with both a title and a
                // banner.
                if (intent.hasExtra("banner"))
                {
                    // 配信元がuriの場合、自分が登録したIDのみ表示
                    if (isNotification(intent)){
                        setBannerNotification(appcontext, intent);
                    }
                }
                else{
                    RuntimeLog.logDebug("setNormalNotification");

                    // Notificationを表示する
                    Context context = appcontext.getApplicationContext();

                    String msg = intent.getStringExtra("msg");
                    // The alarm id serves as both the notification id and the pending-intent
                    // request code, so alarms with different ids get separate notifications and
                    // tap targets.
                    int id = intent.getIntExtra("id", 0);
                    int ltype = intent.getIntExtra("ltype", 0);
                    String appid =  intent.getStringExtra("appid");

                    NotificationManager service = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

                    Intent actintent = new Intent(Intent.ACTION_MAIN);
                    actintent.setClassName(appcontext, LauncherInfo.getLauncherActivity(appcontext));

                    actintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    actintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (appid != null)
                        actintent.putExtra("appid", appid);
                    if (ltype == 1)
                    {
                        // 直接プレイの指定があった場合
                        actintent.putExtra("playtype", "direct");
                    }
                    PendingIntent pintent = PendingIntent.getActivity (context, id, actintent, Intent.FLAG_ACTIVITY_NEW_TASK);

                    service.notify(id, NotificationHelper.createLargeIconNotification(context, id, msg, System.currentTimeMillis(), pintent));
                }
            }

            // ポップアップダイアログ表示
            if (intent.getAction().equals("intent.action.dialog"))
            {
                // The dialog screen gets every extra of the alarm, so msg, ltype and appid reach
                // AlarmActivity. NEW_TASK is required to start an activity from a service context.
                Intent alart = new Intent(appcontext, AlarmActivity.class);
                alart.putExtras(intent.getExtras());
                alart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(alart);
            }
        }
        finally
        {
            // WakeLock解除
            wakeLock.release();
        }
    }

}

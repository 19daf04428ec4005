/*
 * Accepts version-2 push payloads and turns them into a status-bar notification. isPossible checks
 * the extras. execute then builds a notification whose tap broadcasts to
 * NotificationBroadcastReceiver, and picks sound, vibration or silence from the "r" flag, a marker
 * file's modification time and the time since boot. It posts the notification under the numeric
 * "id", rebroadcasts the extras and, for id 0 with the screen off, hands a copy to
 * C2DMScreenService. An intent carrying "screen_on" takes a shorter path: the notification with
 * that id is cancelled and posted again, with no rebroadcast or service start.
 */
package com.norratro.c2dm.handler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.norratro.c2dm.C2DMScreenService;
import com.norratro.c2dm.NotificationBroadcastReceiver;
import com.norratro.config.ClientConstants;
import com.norratro.config.PushActions;
import com.norratro.utils.android.NotificationHelper;
import com.norratro.utils.android.RuntimeLog;

import java.io.File;

public final class VersionTwoMessageHandler extends MessageHandler {
    /*
     * Constructor
     */
    public VersionTwoMessageHandler(final Context context, final Handler handler) {
        super(context, handler);
    }
    
    /*
     * Override
     */
    protected final boolean isPossible(final Intent intent) {
        boolean ret = false;
        Bundle data = intent.getExtras();
        
        // 必要項目があるか確認
        do {
            // The do/while(false) lets each failed check break out with ret still false. Accepted
            // example: v="2", m, b, id="12" and u. Rejected: the same without both u and g, or
            // with id="12a".
            if (data == null) {
                break;
            }
            
            // バージョン、伝言のメッセージ、フィードのメッセージ、ユーザーの伝言ID
            if (data.containsKey("v") == false
                    || data.containsKey("m") == false
                    || data.containsKey("b") == false
                    || data.containsKey("id") == false
                    || (data.containsKey("u") == false
                            && data.containsKey("g") == false)) {
                RuntimeLog.logDebug("isPossible: required key error");
                break;
            }
            
            // バージョン
            if (data.getString("v").equals("2") == false) {
                RuntimeLog.logDebug("isPossible: version error");
                break;
            }
            
            // ユーザーの伝言ID
            try {
                // Only parseability matters here; execute parses id again and uses it as the
                // notification id, so "007" passes and becomes 7.
                Integer.parseInt(data.getString("id"));
            } catch(Exception ex) {
                RuntimeLog.logDebug("isPossible: number error");
                break;
            }
            
            ret = true;
        } while(false);
        
        return ret;
    }
    
    /*
     * 内部メソッド
     */
    protected final void execute(final Intent intent) {
        RuntimeLog.logDebug("C2DMMessegeVersion_2 execute: " + intent);
        
        Bundle data = intent.getExtras();
        
        // m becomes the notification text, and b is copied into the tap intent.
        String m = data.getString("m");

        String b = data.getString("b");

        String u = null;
        // u and g stay null when absent, so only the keys that were sent reach the tap intent.
        if (data.containsKey("u")) {
            u = data.getString("u");
        }

        String g = null;
        if (data.containsKey("g")) {
            g = data.getString("g");
        }
        
        // 通知ID
        int id = 0;
        try {
            id = Integer.parseInt(data.getString("id"));
        } catch(Exception ex) {
        }
        
        // バイブ or サイレント
        String r = "0"; // 0:サイレントにならない 1:サイレントにする
        // Only the exact string "1" forces silence later; any other value, or no key, leaves the
        // choice to the marker file and the uptime.
        if (data.containsKey("r")) {
            r = data.getString("r");
        }

        try {
            final Context context = this.context.getApplicationContext();

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            
            // ユニークなIDを生成
            int uniqueId = id + 0;
            
            Intent receiverIntent = new Intent(context, NotificationBroadcastReceiver.class);
            receiverIntent.putExtra("b", b);
            if (u != null) {
                receiverIntent.putExtra("u", u);
            }
            if (g != null) {
                receiverIntent.putExtra("g", g);
            }
            receiverIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // The timestamp defaults to now; a long "receive_time" extra replaces it, and the log
            // prints the default before the override.
            long when = System.currentTimeMillis();
            if (data.containsKey("receive_time")) {
                RuntimeLog.logDebug("set when:" + when);
                when = data.getLong("receive_time");
            }
            // uniqueId serves as both notification id and PendingIntent request code, so each id
            // keeps its own tap intent. FLAG_CANCEL_CURRENT replaces an earlier one for the same
            // id, so its extras are current.
            Notification note = NotificationHelper.createLargeIconNotification(context, uniqueId, m, when,
                    PendingIntent.getBroadcast(context, uniqueId, receiverIntent, PendingIntent.FLAG_CANCEL_CURRENT));

            boolean isSound = true;
            
            // マナーモード
            AudioManager audio = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);

            int volume = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

            // 起動後の時間
            long boottime = SystemClock.elapsedRealtime();
            RuntimeLog.logDebug("boottime:" + boottime);
           
            //スクリーンオンの段階で前の通知をキャンセル
            if (data.containsKey("screen_on")) {
                // On screen_on the defaults stay as the helper built them, and the existing
                // notification is cancelled so the notify below posts it afresh.
                notificationManager.cancel(uniqueId);
            } else if (r.compareTo("1") == 0) {
                // サイレント
                
                // サウンド無し
                note.defaults &= ~Notification.DEFAULT_SOUND;
                // バイブ無し
                note.defaults &= ~Notification.DEFAULT_VIBRATE;
            } else{
                // The file's modification time records the last push that reached this branch;
                // deleting and recreating it sets that time to now.
                try {

                    // サイレントを判断するファイルがあるかを、調べる
                    File f = new File(ClientConstants.baseDir + "last_modified_push_time");
                    if (f.isFile()) {
                        // ある場合、前回のプッシュ受信時間とサイレント時間と比較する
                        long lastModified = f.lastModified();
                        long nowTime = System.currentTimeMillis();
                        RuntimeLog.logDebug("nowTime:" + nowTime + " lastPushTime:" + lastModified);

                        // Silent only when the last push was strictly within the past 5000 ms:
                        // with now 100000 and lastModified 97000 sound is off. With 94000, or a
                        // time not before now, the file is renewed and sound stays on.
                        if (!((nowTime - 5000) < lastModified && (nowTime > lastModified))) {
                            // ファイルを削除して、作成しなおす
                            f.delete();
                            f.createNewFile();
                        } else {
                            // サイレント
                            isSound = false;
                        }
                    } else {
                        // ない場合、新規ファイルを作成
                        f.createNewFile();
                    }
                } catch (Exception e) {
                    RuntimeLog.logErrorWithThrowable("isSound error", e);
                }

                // Sound or vibration is added only after more than 600000 ms (10 minutes) of
                // uptime; a zero notification volume turns sound into vibration.
                if (boottime > 10 * 60 * 1000 && isSound) {
                    if (volume > 0) {
                        // サウンド
                        note.defaults |= Notification.DEFAULT_SOUND;
                    } else {
                        // バイブ
                        note.defaults |= Notification.DEFAULT_VIBRATE;
                    }
                }
            }

            // 通知開始
            notificationManager.notify(uniqueId, note);
            
            // ブロードキャストを投げる
            if (!data.containsKey("screen_on")) {
                Intent intentInjection = new Intent(PushActions.getAction());
                intentInjection.putExtras(intent.getExtras());
                RuntimeLog.logDebug("broadcast intent:" + intentInjection);
                context.sendBroadcast(intentInjection);
            }
            
            // 自身のメッセージの場合、通知したスクリーン状態を確認して、OFFの場合だけ取得と通知する
            // サービス経由で取得と通知をするだけ
            if (uniqueId == 0 && !data.containsKey("screen_on")) {
            
                // Defaults to true, so without a screen_status extra no service is started.
                boolean screen = intent.getBooleanExtra("screen_status", true);
                RuntimeLog.logDebug("screen status:" + screen);

                // The copy keeps every original extra, is addressed to C2DMScreenService by class
                // name and gains the current time as receive_time.
                if (!screen) {
                    // スクリーンOFF
                    // Intent作成
                    Intent intent2 = new Intent(intent);
                    // サービスのClass名格納
                    intent2.setClassName(context, C2DMScreenService.class.getName());
                    // プッシュ受信時間をつける
                    intent2.putExtra("receive_time", System.currentTimeMillis());
                    // サービス起動
                    context.startService(intent2);
                }
            }


        } catch (Exception ex) {}
    }
}

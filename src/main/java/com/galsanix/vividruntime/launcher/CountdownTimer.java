/*
 * Counts seconds of use only while the activity window has focus, and once the count reaches the
 * limit it posts the listener's onLimitReached to the handler. start shows a toast giving the
 * limit in minutes and seconds, then begins ticking. stopTimer cancels the tick thread, and
 * restart starts a new one without resetting elapsedSeconds, so the count carries on from where it
 * stopped. The listener is read only when the limit fires, so it may be set after start.
 */
package com.galsanix.vividruntime.launcher;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * ユーザーの操作時間をカウントして
 * 一定時間の操作を強制的に終了させる。
 * <p>
 * ウィンドウのフォーカスを使用してポーズ中の時間を除外する。
 */
public final class CountdownTimer {

    /** タイマーの実態 */
    private Timer timer;
    
    /** 親アクティビティ */
    Activity activity;
    
    /** ハンドラ */
    Handler handler;
    
    /** 経過秒数 */
    int elapsedSeconds = 0;
    
    /** 制限秒数 */
    int limitSeconds = 0;
    
    /** 限界に到達したカウント数 */
    private int limitCount = 0;
    
    /** 限界に到達した時のリスナー */
    TimeoutListener listener = null;
    
    /**
     * コンストラクタ
     * @param activity
     * @param handler
     * @param limitSeconds 制限時間を秒で指定
     */
    CountdownTimer(Activity activity, Handler handler, int limitSeconds, int limitCount) {
        this.activity = activity;
        this.handler = handler;
        this.limitSeconds = limitSeconds;
        this.limitCount = 0;
        
        String limitTimeStr = "mLimitTime:" + this.limitSeconds;
        String limitCountStr = "mLimitCount:" + this.limitCount;
    }
    
    
    /**
     * タイマー開始
     * フォーカス中の経過時間がlimitSeconds秒に達するとリスナーを呼ぶ
     */
    private void startTimer() {
    
        // スレッドを開始
        timer = new Timer(true);
        // Ticks once a second after a one-second delay; a tick while the window lacks focus adds
        // nothing, so paused time is left out.
        timer.schedule(new TimerTask() {
            public final void run() {
                if (activity.hasWindowFocus()) {
                    elapsedSeconds++;
                    if (limitSeconds <= elapsedSeconds) {
                        // Cancels this task so the limit fires once, and hands the listener to the
                        // handler's thread instead of running it on the timer thread.
                        cancel();
                        handler.post(new Runnable() {
                            public final void run() {
                                if (listener != null) {
                                    listener.onLimitReached();
                                }
                            }
                        });
                    }
                }
            }
        }, 1000, 1000);
    }
    
    
    /**
     * カウントを停止
     */
    public final void stopTimer() {
        // Before any start the timer is null, and the exception this raises is absorbed by the
        // empty catch.
        try {
            timer.cancel();
        } catch (Exception e) {
        }
    }
    
    
    /**
     * リスナー設定
     */
    public final void setListener(TimeoutListener listener) {
        this.listener = listener;
    }
    
    
    /**
     * カウントをリスタート
     */
    public final void restart() {
        stopTimer();
        startTimer();
    }
    
    
    /**
     * カウント開始
     */
    public final void start() {
        handler.post(new Runnable() {
            public final void run() {
                String timeStr = "";
                // Example: limitSeconds 150 gives a minutes part of 2 and a seconds part of 30;
                // 120 gives only the minutes part and 45 only the seconds part.
                if (limitSeconds / 60 > 0) {
                    timeStr += activity.getString(StringIds.MINUTES_TEXT,
                           (limitSeconds / 60));
                }
                if (limitSeconds % 60 != 0) {
                    timeStr += activity.getString(StringIds.SECONDS_TEXT,
                            (limitSeconds % 60));
                }
                
                Toast.makeText(activity, activity.getString(StringIds.LIMIT_MESSAGE, timeStr), Toast.LENGTH_LONG).show();
            }
        });
        startTimer();
    }

}

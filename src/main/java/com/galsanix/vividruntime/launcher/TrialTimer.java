/*
 * Singleton that limits trial use time. attach must be called first, because startTrial reads the
 * stored activity and handler. It uses them to build a CountdownTimer and to register a receiver
 * for clock and time-zone changes, which restarts the count. startTrial acts once, and later calls
 * are ignored while the timer exists. At the limit a short toast is shown and the ticket loader
 * activity is started for a result with a timeout extra; pauseTimer stops the ticking and
 * unregisterTimeReceiver removes the receiver.
 */
package com.galsanix.vividruntime.launcher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.widget.Toast;

/**************************************
 * クラス TrialTimer
 * 利用時間の制限を行うクラス
 **************************************/
public final class TrialTimer {
  
    
    /** Handler */
    private Handler handler = null;
    
    /** CountdownTimer */
    CountdownTimer timer = null;
    
    /** Activity */
    Activity activity = null;
	
    private BroadcastReceiver timeReceiver;
	
    /** singleton instance */
	private static TrialTimer instance = new TrialTimer();
	
	/**
	 * コンストラクタ
	 */
	private TrialTimer() {
	}
	
	/**
	 * シングルトンの取得
	 * @return
	 */
	public static TrialTimer getInstance() {
		return instance;
	}
	
	
	/**
	 * トライアルを開始する
	 * @param sec
	 */
	public final void startTrial(int sec) {
		
	    String str = "trialSetTime sec:" + sec;
	    
	    // カウントダウンタイマーを開始
	    if (timer == null) {
            timer = new CountdownTimer(activity, handler, sec, 0);
            TimeoutListener lisntener = new TimeoutListener() {
                
                public final void onLimitReached() {
                    // 試用期間の終了を通知し、TicketLoaderを起動
                    try {
                        // Each step has its own catch, so a failed toast still lets the activity
                        // start.
                        Toast.makeText(activity, activity.getString(StringIds.TIMEOUT_MESSAGE), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                    try {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.setClassName(activity.getPackageName(), 
                                "com.galsanix.vividruntime.ticketloader.TicketLoader");
                        intent.putExtra("timeout", true);
                        // The activity receives the ticket loader's result under request code
                        // 65540.
                        activity.startActivityForResult(intent,
                                65540);                         
                    } catch (Exception e) {
                    }
                }
            };
            timer.setListener(lisntener);
            
            timer.start();
	    
	        // 時刻設定したことを取得
            timeReceiver = new TimeChangeReceiver();
            
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
            intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            // The receiver is registered on the attached activity, so unregisterTimeReceiver must
            // run while that same activity is attached.
            activity.registerReceiver(timeReceiver, intentFilter);
	    }
	}
	
	
	
	/**
	 * アタッチ
	 */
	public final void attach(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}
	
	   
	/**
	 * タイマー停止
	 */
	public final void pauseTimer() {
        try {
            // Before startTrial the timer is still null, so this does nothing.
            if (this.timer != null) {
                this.timer.stopTimer();
            }
        } catch (Exception e) {
        }
    }
	
	
	/**
	 * 時刻変更の受信を解除
	 */
	public final void unregisterTimeReceiver() {
        try {
            if (this.timeReceiver != null) {
                this.activity.unregisterReceiver(this.timeReceiver);
                // Clearing the field makes a second call do nothing instead of unregistering
                // twice.
                this.timeReceiver = null;
            }
        } catch (Exception e) {
        }
        
    }

	/**
	 * A clock or time zone change: the count's timer is scheduled by the clock, so it is started
	 * again from the seconds already counted.
	 */
	final class TimeChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (timer != null) {
				timer.restart();
			}
		}
	}
}

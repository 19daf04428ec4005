/*
 * Keeps the most recent start intent and, through a dynamically registered screen-on receiver,
 * lets ScreenOnTask replay it to the service listener when the screen next turns on. The receiver
 * is registered once per service instance and removed in onDestroy.
 */
package com.norratro.c2dm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.norratro.utils.android.RuntimeLog;

/**
 * スクリーンOFF対応のC2DMの受信を行うService.<br>
 */
public class C2DMScreenService extends Service {

	private BroadcastReceiver screenReceiver = null;
	private IntentFilter     screenFilter   = null;
	
    @Override
    public IBinder onBind(Intent intent) {
    	return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        RuntimeLog.logDebug("onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
        	if (this.screenReceiver != null) {
        		this.unregisterReceiver(this.screenReceiver);
        	}
			this.lastIntent = null;
        }
        catch (Exception e) {
        	RuntimeLog.logDebugWithThrowable("onDestroy error", e);
        }
    }

    /**
     * Holds a copy of the latest start intent with screen_on set to true; it is read from the
     * ScreenOnTask thread.
     */
    Intent lastIntent = null;
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
    	RuntimeLog.logDebug("onStartCommand intent:" + intent + " flags:" + flags + "startId:" + startId);
    	// Prevents a second receiver from being registered when the service is started again.
    	if (this.screenReceiver == null || this.screenFilter == null) {
    		this.screenReceiver = new C2DMScreenReceiver(this);
    		this.screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    		try {
    			this.registerReceiver(screenReceiver, screenFilter);
    		}
    		catch (Exception e) {
    			RuntimeLog.logErrorWithThrowable("updateNotification error", e);
    		}
    	}
    	// Copied so that adding screen_on leaves the delivered intent unchanged.
    	this.lastIntent = new Intent(intent);
    	this.lastIntent.putExtra("screen_on", true);
		// START_REDELIVER_INTENT makes the system restart the service with this intent if its
		// process is killed before the service stops itself.
		return Service.START_REDELIVER_INTENT;
    }
}

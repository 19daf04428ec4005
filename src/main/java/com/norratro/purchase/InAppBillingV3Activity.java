/*
 * Runs one in-app purchase on a progress screen and waits for the billing result. onCreate checks
 * how the screen was launched, picks the social or console progress layout and creates a
 * PurchaseManager for the product name; runPurchase then calls it on a worker thread.
 * onActivityResult hands each result to that manager and, when the manager takes it, schedules an
 * ActivityFinishTask after 60 seconds. The timer, the manager and the main-thread handler are
 * shared by these methods. Every finishing path stops the timer, and onDestroy releases the
 * manager.
 */
package com.norratro.purchase;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galsanix.vividruntime.launcher.LayoutIds;
import com.galsanix.vividruntime.launcher.ViewIds;
import com.norratro.purchase.billing.PurchaseManager;
import com.norratro.config.RegionUrls;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.SessionCookies;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * InAppBilling Version3のアクティビティクラス.
 *
 */
public final class InAppBillingV3Activity extends PurchaseActivityBase {

    /**
     * Set once the 60-second task is scheduled and cleared by stopResponseTimer, so further
     * results in the same wait keep the first deadline instead of restarting it.
     */
    boolean responseTimerActive = false;
    /**
     * Read back from saved state under "keyIsFirst", defaulting to true; runPurchase reads it to
     * decide whether a social purchase closes straight away.
     */
    boolean isFirst = true;
    PurchaseManager purchaseManager;
    /**
     * Created with the activity, so it posts to the thread that built the screen; runPurchase uses
     * it to move dialog and finish calls off its worker thread.
     */
    Handler handler = new Handler();
    /**
     * Holds the last non-null dialog returned by onCreateDialog.
     */
    Dialog dialog = null;
    /**
     * Taken from the "isSocial" intent extra; it picks the layout, the session-based extraction in
     * handleBillingIntent, and whether the progress text is shown.
     */
    boolean isSocial;
    private ScheduledExecutorService responseTimer;
    
    /**
     * Can be called repeatedly: a missing or already shut-down executor is skipped, and
     * shutdownNow cancels a task that has not fired yet.
     */
    final void stopResponseTimer() {
        if(null != responseTimer && !responseTimer.isShutdown()) {
            responseTimer.shutdownNow();
        }
        responseTimerActive = false;
    }
    
    /**
     * The purchase call runs on a new thread so it does not block the screen; anything touching
     * views is posted through handler.
     */
    protected final void runPurchase() {
        RuntimeLog.logVerbose("runPurchase()");
        
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // In social mode after the first run, clearing the session and closing with result
                // 0 are posted to the main thread, while this thread continues into runPurchase2.
                if(isSocial && !isFirst) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                        	InAppBillingV3Activity.clearSession();
                        	finishWithResultCode(0);
                        }
                    });
                }
                
                // A RuntimeException from the purchase call becomes an EXTRA_INVALD error code
                // that is reported, then dialog 1006 is shown from the main thread.
                try {
					purchaseManager.runPurchase2(InAppBillingV3Activity.this);
                }
                catch(RuntimeException ex) {
                	final int code = ErrorHelper.create(ErrorType.EXTRA_INVALD);
        			ErrorHelper.report(code);
                	
                	handler.post(new Runnable() {
                        @Override
                        public final void run() {
                        	showDialog(1006);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Ends the purchase: no more waiting for Google Play, and the billing is disconnected. The
     * screen closes too unless it is to show an error first.
     */
    final void finishBilling(boolean finishActivity) {
        // The timer stops first so its finish task cannot fire after billing has ended.
        stopResponseTimer();
        // An IllegalStateException from disconnecting is ignored, so the screen can still close.
        try {
            if(null != purchaseManager) {
                purchaseManager.finish();
            }
        }
        catch(IllegalStateException ex) {
        }
        if(finishActivity) {
            finish();
        }
    }

    /**
     * Same as finishBilling(true): stop waiting, disconnect and close.
     */
    final void finishBilling() {
        finishBilling(true);
    }

    @Override
    public final void finishWithResultCode(int resultCode) {
        // Cancels the pending timeout before the base class sets the result and closes, so the
        // timer task does not act on a finished screen.
        stopResponseTimer();
        super.finishWithResultCode(resultCode);
    }
    
    @Override
    public final void finishWithResult(int resultCode, Intent intent) {
        // Same reason as finishWithResultCode: the timeout is cancelled before the result is
        // delivered.
        stopResponseTimer();
        super.finishWithResult(resultCode, intent);
    }
    
    /**
     * Returns whatever the manager's extraction reports, so purchaseManager must have been created
     * in onCreate. Social mode passes the session key for the store URL at index 2 plus "game/";
     * console mode passes only the intent.
     */
    protected final boolean handleBillingIntent(Intent data, boolean isSocial) {
        boolean result = false;
        
        if(isSocial) {
            SessionCookies.initCookieSync(getApplicationContext());
            // Cookie sync is started just before the key lookup.
            final String session = SessionCookies.getKey(getApplicationContext(), RegionUrls.getInstance().getStoreUrl(2) + "game/", true, true);
            result = purchaseManager.extractDataSocial(data, session);
        }
        else {
        	result = purchaseManager.extractDataConsole(data);
        }
        
        return result;
    }

    protected final void hideProgress() {
        ((ProgressBar)findViewById(ViewIds.progressBar)).setVisibility(View.INVISIBLE);
        // The progress text is touched only outside social mode, the same as in onActivityResult.
        if(!isSocial) {
        	((TextView)findViewById(ViewIds.progressText)).setVisibility(View.INVISIBLE);	
        }
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Consumes every key event, so Back and other keys do nothing on this screen.
        return true;
    }

    @Override
    public final String getPageName() {
        return "purchase/in_app_billing";
    }

    
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The progress views are shown again first, because a billing result means more work
        // follows.
        RuntimeLog.logVerbose("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        
        // ローディング表示を行う
        ((ProgressBar)findViewById(ViewIds.progressBar)).setVisibility(View.VISIBLE);
        if(!isSocial) {
        	((TextView)findViewById(ViewIds.progressText)).setVisibility(View.VISIBLE);
        }
        
        // Pass on the activity result to the helper for handling
        if(null != purchaseManager && !purchaseManager.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            // If purchaseManager is null the condition above is false, so this branch runs too.
            // Example: results at 0 s and 30 s start a single timer that fires at 60 s; the second
            // result finds responseTimerActive already true.
            if(!responseTimerActive) {
                responseTimerActive = true;
                if(null != responseTimer && !responseTimer.isShutdown()) {
                    responseTimer.shutdownNow();
                }
                
                // Fired after 60 seconds.
                try {
                    RuntimeLog.logVerbose("Start response timer.");
                    
                    // A new executor is made each time because one that has been shut down cannot
                    // schedule again.
                    responseTimer = Executors.newSingleThreadScheduledExecutor();
                    responseTimer.schedule(new ActivityFinishTask(this, (byte) 0), 60, TimeUnit.SECONDS);
                }
                catch(Exception ex) {
                    RuntimeLog.logDebugWithThrowable("fial ", ex);
                }
            }
            
            RuntimeLog.logVerbose("onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceSate) {
        super.onCreate(savedInstanceSate);
        // Launch rules: the launch must pass isValidLaunch and the screen must have been started
        // for a result. It is closable unless ChargeCoinActivity started it, and a closable launch
        // clears ErrorHelper.
        RuntimeLog.logVerbose("onCreate()");
        
        // 起動チェック
        if(!isValidLaunch(savedInstanceSate)) {
            RuntimeLog.logWarning("onCreate() FATAL ERROR OCCURRED! -> finish()");
            finish();
        }
        else {
            // 初回フラグ復元
            if(null != savedInstanceSate) {
                // Saved state exists only after the system recreates the screen; a fresh launch
                // keeps the true default.
                isFirst = savedInstanceSate.getBoolean("keyIsFirst", true);
            }

            // 直接起動か否かの判断
            final ComponentName callingActivity = getCallingActivity();
            if(null != callingActivity) {
                RuntimeLog.logVerbose("onCreate() getCallingActivity():" + callingActivity);
                setClosable(!ChargeCoinActivity.class.getName().equals(callingActivity.getClassName()));
                RuntimeLog.logVerbose("onCreate() isDirectStarted():" + isClosable());
                
                if(isClosable()) {
                	ErrorHelper.clear();
                }
                
                // 起動モード(Social, Console)を取得
                isSocial = getIntent().getBooleanExtra("isSocial", false);
                if(isSocial) {
					RuntimeLog.logVerbose("setContentView : Social");
        			setContentView(LayoutIds.progressSocial);
        		}
        		else {
    				RuntimeLog.logVerbose("setContentView : Console");
    				setContentView(LayoutIds.progress);
        		}
                
                // App ID 設定取得
                if(getProductName() == null || getProductName().length() == 0) {
                    final String appIdExtra = getIntent().getStringExtra("appId");
                    if(null == appIdExtra) {
                        finish();
                        return;
                    }
                    setProductName(appIdExtra);                    
                }
                
                try {
                    // If creation throws, the error is logged and the screen finishes with
                    // purchaseManager still null, which the later null checks allow for.
                    purchaseManager = PurchaseManager.create(getApplicationContext(), getProductName(), new BillingCallback(this, (byte) 0));
                } catch (Exception e) {
                    RuntimeLog.logErrorWithThrowable("InAppBilling Initialize fail:", e);
                    finish();
                }
            }
            else {
                RuntimeLog.logWarning("onCreate() FATAL ERROR OCCURRED! -> finish()");
                finish();
            }
        }
    }

    @Override
    public final Dialog onCreateDialog(int id) {
        // Only a non-null dialog replaces the stored one, so an unknown id keeps the previous
        // reference.
        final Dialog tempDialog = super.onCreateDialog(id);
        if(null != tempDialog) {
            dialog = tempDialog;
        }
        return tempDialog;
    }

    @Override
    public final void onDestroy() {
        RuntimeLog.logVerbose("onDestroy()");
        super.onDestroy();
        // destroy purchase manager.
        try {
            // Disconnect errors of type IllegalStateException are ignored, and the finally block
            // always drops the reference so later callbacks see null.
            if(null != purchaseManager) {
                purchaseManager.finish();
            }
        }
        catch(IllegalStateException ex) {
        }
        finally {
            purchaseManager = null;
        }
    }

    @Override
    public final void onRestart() {
        RuntimeLog.logVerbose("onRestart()");
        super.onRestart();
    }

    @Override
    public final void onResume() {
        RuntimeLog.logVerbose("onResume()");
        super.onResume();
    }

}

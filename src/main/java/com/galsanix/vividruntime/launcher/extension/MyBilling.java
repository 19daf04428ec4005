/*
 * Runs a blocking in-app purchase flow and looks up the user number for billing. start() runs on a
 * caller thread: it checks its arguments, stores the request in fields, and posts message 0 so the
 * handler opens BillingActivity. It then blocks on waiter until result() or stop() releases it.
 * The activity result comes back through extActivityResult() into result(), which stores status
 * and paymentId before signalling. start() may then wait briefly for the view to show, and maps
 * status to its return code. getUserId() reads a stored user number or fetches it as JSON over
 * HTTP and caches it.
 */
package com.galsanix.vividruntime.launcher.extension;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.galsanix.vividruntime.launcher.BillingActivity;
import com.galsanix.vividruntime.launcher.StringIds;
import com.norratro.config.RegionUrls;
import com.norratro.config.ServiceUrls;
import com.norratro.utils.android.ErrorDialogs;
import com.norratro.utils.android.LoginWaiter;
import com.norratro.utils.android.PrefsUtil;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.SessionCookies;

import java.io.ByteArrayOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MyBilling extends AbstractMyExtension {
	/**
	 * Set by stop(); once true, start() skips the wait for the view to be shown.
	 */
	private boolean stopped = false;
    /**
     * Non-null only while a start() call is in progress, so a second concurrent start() returns
     * -8; released with true by an OK result and with false on failure, cancel or stop.
     */
    private LoginWaiter waiter = null;
    /**
     * Used after the purchase returns to wait for the view; released by focusChanged(true), the
     * 500 ms timer in start() or stop().
     */
    LoginWaiter argViewWaiter = null;
    /**
     * Holds the "status" extra from the billing result, or -1 until one arrives; start() maps it
     * to its return code.
     */
    private int status = -1;
    private String paymentId = "";
    /**
     * 0 or 1, checked in start(); selects which purchase page startWebView() opens.
     */
    private int type = 0;
    private String accessToken = "";
    private final String userIdKey = "userid";
    private final String defaultUserId = "YOUR_PREFS_KEY";
    private final Handler handler;
    public MyBilling(ExtensionManager owner) {
		super(owner);
    	
        // A no-argument Handler binds to the Looper of the thread that constructs this object, so
        // startWebView() runs on that thread and not on the blocked start() caller.
        handler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                switch (msg.what) {
                case 0:
                    startWebView();
                    break;
                }
            }
        };
	}

    /**
     * Builds the page URL from type, adds the token and payment id as extras, and launches
     * BillingActivity for a result; on any exception it releases waiter with false so start()
     * returns -29 instead of blocking forever.
     */
    final void startWebView() {
        try {
            Intent it = new Intent(getContext(), BillingActivity.class);
            String url = "";
            RuntimeLog.logDebug("startWebView start");
            switch (type) {
            case 0:
                // Only the type 0 page gets the session cookies copied from the view path to
                // getCookieURL().
                url = RegionUrls.getInstance().getMarketUrl(2) + "app/1.0.0/view/coin/purchaseTop.html";
                SessionCookies.copyKey(RegionUrls.getInstance().getMarketUrl(2) + "app/1.0.0/view/",getCookieURL());
                break;
            case 1:
                url = RegionUrls.getInstance().getStoreUrl(2) + "game/1.0.0/view/item/purchaseConfirm.html";
                break;
            }
            it.putExtra("billing_url", url);
            it.putExtra("access_token", accessToken);
            it.putExtra("payment_id", paymentId);
            // This request code must match the check in extActivityResult(), or the result never
            // reaches result().
            getActivity().startActivityForResult(it, 65538);
            RuntimeLog.logDebug("startActivityForResult");
        } catch (Exception e) {
            RuntimeLog.logDebug("startWebView e:" + e.toString());
            if (waiter != null) {
                waiter.signal(false);
            }
        }
    }
	@Override
	public void extActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code are ignored.
        if(requestCode == 65538) {
            result(resultCode, data);
        }
	}

	@Override
	public void focusChanged(boolean isFocus) {
        // Regaining focus ends the post-purchase wait in start() early.
        if (isFocus && argViewWaiter != null) {
            argViewWaiter.signal(false);
        }
	}
	
	/**
	 * Returns the stored user number, fetching it only when the stored value is empty; every
	 * failure path returns "" and only a non-empty number with stat "ok" is saved.
	 */
	public String getUserId() {
        String userId = "";
        try {
            userId = PrefsUtil.loadString(getContext(), userIdKey, defaultUserId);
            if (userId.length() == 0) {
                String url = ServiceUrls.getUserNoUrl();
                SessionCookies.copyKey(ServiceUrls.getApiBaseUrl(),
                        getCookieURL());
                MyHttp http = new MyHttp(0);
                http.setUserPtr(-1);
                http.setContext(getContext());
                http.init(url, 0, 2, 0);
                http.connectRun();

                int responseCode = http.getResponseCode();
                // Any 2xx code is accepted, e.g. 204 / 100 == 2.
                if (responseCode / 100 == 2) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Collects the body chunk by chunk until no data remains or getNextBody()
                    // returns nonzero.
                    while (http.getBodyDataSize() > 0) {
                        baos.write(http.getBodyLocal());
                        if (http.getNextBody() != 0) {
                            break;
                        }
                    }

                    String jsonString = new String(baos.toByteArray(), "UTF-8");
                    RuntimeLog.logDebug("jsondata:" + jsonString);

                    JSONObject json = new JSONObject(jsonString);
                    // getString throws when "stat" or "userNo" is missing, which lands in the
                    // catch and shows the error dialog.
                    String stat = json.getString("stat");
                    userId = json.getString("userNo");
                    RuntimeLog.logDebug("stat:" + stat);
                    RuntimeLog.logDebug("userNo:" + userId);
                    // A non-ok stat posts the error dialog, while an ok stat with an empty number
                    // only logs.
                    if (!stat.equals("ok")) {
                        RuntimeLog.logDebug("stat error");
                        ErrorDialogs.postUninstallDialog(handler, getContext(),
                                StringIds.userInfoError, null);
                        userId = "";
                    } else if (userId.length() != 0) {
                        PrefsUtil.saveString(getContext(), userIdKey, userId,
                                defaultUserId);
                    } else {
                        RuntimeLog.logDebug("userNo error");
                        userId = "";
                    }
                } else {
                    RuntimeLog.logError("getUserId HTTP request error");
                    userId = "";
                }
            }
        } catch (Exception e) {
            RuntimeLog.logError("getUserId e:" + e.toString());
            ErrorDialogs.postUninstallDialog(handler, getContext(),
                    StringIds.userInfoError, null);
            userId = "";
        }
        return userId;
    }

    /**
     * An OK result reads the status and payment id extras and signals success; any other result
     * code signals failure.
     */
    public void result(int resultCode, Intent data) {
        try {
            RuntimeLog.logDebug("result resultCode:" + resultCode +
                    " it:" + data);
            switch (resultCode) {
            case
                    Activity.RESULT_OK:
                status = data.getIntExtra("status", -1);
                paymentId = data.getStringExtra("paymentid");

                if (waiter != null) {
                    waiter.signal(true);
                }
                break;
            default:
                if (waiter != null) {
                    waiter.signal(false);
                }
                RuntimeLog.logDebug("result: result not ok");
                break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns -27 on SDK level 4 or lower, -17 for a type other than 0 or 1, and -8 if a call is
     * already waiting; otherwise it blocks until the purchase ends and returns 0, -1, -29 or -18.
     * Example: the user backs out, resultCode is not OK, waiter gets false, status becomes 2, and
     * the call returns -29.
     */
    public int start(int type, String accessToken, String paymentId) {
        int ret = -1;
        // Cleared first so values from an earlier call are never reported for this one.
        status = -1;
        this.paymentId = "";
        RuntimeLog.logDebug("type:" + type +
                " accessToken:***" + " paymentId:" + paymentId);
        if (0x04 >= android.os.Build.VERSION.SDK_INT) {
        	RuntimeLog.logError("donut is not support billing");
            return -27;
        }
        switch (type) {
        case 0:
        case 1:
            break;
        default:
            RuntimeLog.logError("type error");
            return -17;
        }
        if (waiter != null) {
            return -8;
        }
        waiter = new LoginWaiter();
        this.type = type;
        this.accessToken = accessToken;
        this.paymentId = paymentId;
        // start blocks on await, so the activity launch is posted to the handler's thread;
        // launching here would run it on the blocked caller's thread.
        handler.sendMessage(handler.obtainMessage(0, null));

        // Blocks until result(), the exception path in startWebView() or stop() signals.
        boolean result = waiter.await();
        waiter = null;
        RuntimeLog.logDebug("start mStatus:" + status);
        RuntimeLog.logDebug("start mPaymentId:" + this.paymentId);
        
        try{
        	RuntimeLog.logDebug("mView.isShown:" + getView().isShown());
        // If the view is not yet shown after the activity closes, waits until focus returns or 500
        // ms pass.
        if (!stopped && !getView().isShown()) {
            RuntimeLog.logDebug("Activicy is displayed wait");
            // A daemon timer fires once after 500 ms to release the wait if focus never comes
            // back.
            new Timer(true).schedule(new TimerTask() {
                @Override
                public final void run() {
                    RuntimeLog.logDebug("Timer start");
                    if (argViewWaiter != null) {
                        RuntimeLog.logDebug("timer mArgView.signal");
                        argViewWaiter.signal(false);
                    }
                }
            }, 500);

            RuntimeLog.logDebug("mArgView argument");
            argViewWaiter = new LoginWaiter();
            argViewWaiter.await();
            RuntimeLog.logDebug("mArgView wait end");
            argViewWaiter = null;
        }
        }catch(Exception e){
        	
        }
        // A failed wait overrides any received status, so cancel, launch failure and stop all end
        // as -29.
        if (!result) {
            status = 2;
            RuntimeLog.logDebug("ret == false");
        }
        RuntimeLog.logDebug("mStatus:" + status);

        // Status 0 maps to success and 1 to -1; 99 and every unknown value map to -18.
        switch (status) {
        case 0:
            ret = 0;
            break;
        case 1:
            ret = -1;
            break;
        case 2:
            ret = -29;
            break;
        case 99:
            ret = -18;
            break;
        default:
            ret = -18;
            break;
        }
        return ret;
    }

	@Override
	public void stop() {
        // Releases both waiters so a blocked start() returns at once.
        stopped = true;
        if (waiter != null) {
            waiter.signal(false);
        }
        if (argViewWaiter != null) {
            argViewWaiter.signal(false);
        }
	}

}

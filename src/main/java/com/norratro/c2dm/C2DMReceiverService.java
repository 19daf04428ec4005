/*
 * Handles C2DM intents on the IntentService worker thread. startIntentService takes a shared
 * partial wake lock, redirects the incoming broadcast intent to this service with the screen state
 * attached, and onHandleIntent releases that lock after dispatching. dispatchIntent sorts intents
 * by action: registration results update the stored registration ID and notify the listener,
 * received messages go to the listener's onMessage, retries request a new registration, and
 * anything else goes to handleIntent. Every listener call is wrapped in try/catch, so a listener
 * missing from C2DMManager is skipped without error.
 */
package com.norratro.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.norratro.utils.android.PrefsUtil;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.SessionCookies;

/**
 * C2DM受信サービス.<br>
 * AndroidManifest.xmlのサービス宣言に使用されています。<br>
 * C2DMServiceListenerへ即時ディスパッチします。
 */
public class C2DMReceiverService extends IntentService {
	
	/**
	 * One lock object is shared by all starts; each acquire in startIntentService is balanced by
	 * one release in onHandleIntent, since wake locks are reference counted by default.
	 */
	protected static PowerManager.WakeLock wakeLock = null;

	public C2DMReceiverService() {
		// IntentService uses this string only to name its worker thread.
		super("");
		RuntimeLog.logDebug("********** C2DMReceiverService create");
	}

	private static void notifyUnregistered(final Context context) {
		try {
			C2DMManager.getInstance().getServiceInterface().onUnregistered(context);
		} catch (Exception e) {
		}
	}
	
	public static void startIntentService(final Context context, final Intent intent) {
		RuntimeLog.logDebug("runIntentInService start");
	    final PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
	    if(wakeLock == null){
	        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "C2DM_LIB");
	    }
	    // Acquired before startService so the device cannot sleep between the broadcast returning
	    // and the worker thread picking up the intent.
	    wakeLock.acquire();
	    // Reuses the broadcast intent as an explicit service intent; its action and extras are
	    // kept for dispatchIntent.
	    intent.setClassName(context, C2DMReceiverService.class.getName());
	    final boolean screen_status = pm.isScreenOn() ? true : false;
	    intent.putExtra("screen_status", screen_status);
	    context.startService(intent);
	}

	private static void notifyRegistered(final Context context, final String regId) {
		try {
			C2DMManager.getInstance().getServiceInterface().onRegistered(context, regId);
		} catch (Exception e) {
		}
	}
	
	private static void notifyError(final Context context, final String error) {
		try {
			C2DMManager.getInstance().getServiceInterface().onError(error);
		} catch (Exception e) {
		}
	}

	private boolean dispatchIntent(final Context context, final Intent intent) {
		boolean ret = true;
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			final String registrationId = intent.getStringExtra("registration_id");
			final String error = intent.getStringExtra("error");
			final String unregistered = intent.getStringExtra("unregistered");

			RuntimeLog.logDebug("dmControl: registrationId = " + registrationId + ", error = " + error + ", removed = " + unregistered);

			// Checked in the order unregistered, error, then success, so an intent carrying both
			// unregistered and error is treated as an unregistration.
			if (unregistered != null) {
				// clear previous registration ID
				C2DMRegistrationUtil.clearRegistrationId(context);
				// notify control manager
				notifyUnregistered(context);
			} else if (error != null) {
				// clear previous registration ID
				C2DMRegistrationUtil.clearRegistrationId(context);
				// notify control manager
				RuntimeLog.logError("Registration error " + error);
				notifyError(context, error);
				if ("SERVICE_NOT_AVAILABLE".equals(error)) {
				}
			}
			// check for normal registration ID
			else {
				// got new registration ID from the C2DM servers
				try {
					// An empty ID stores nothing and notifies no one; the write is read back
					// through C2DMRegistrationUtil, and only a non-empty read-back triggers
					// onRegistered.
					if (registrationId.length() != 0) {
						// store ID
						PrefsUtil.putString(context, "registration_dm", registrationId, "YOUR_PREFS_SALT");
						// verify that ID was stored
						String id = C2DMRegistrationUtil.getRegistrationId(context);
						if ((id != null) && (id.length() > 0)) {
							notifyRegistered(context, registrationId);
						} else {
							// Thrown only to reach the catch below, which logs the failed write.
							throw new Exception("registrationId write failed");
						}
					}
					
				}
				catch (Exception e)
				{
					RuntimeLog.logError("Registration error " + e.getMessage());
				}
			}

		}
		else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			// send intent data to service interface
			try{
				C2DMManager.getInstance().getServiceInterface().onMessage(context, intent);
			} catch (Exception e)
			{
			}
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.RETRY")) {
		    // got GCM retry
			final String sender_id = C2DMRegistrationUtil.getSenderId();
			// Re-sends the registration request with the configured sender id; the result arrives
			// later as a new REGISTRATION intent.
			C2DMRegistrationUtil.requestRegistration(context, sender_id);
		} else {
			try {
				C2DMManager.getInstance().getServiceInterface().handleIntent();
			} catch (Exception e) {
			}
			// false marks an action this service does not recognise; onHandleIntent ignores the
			// return value.
			ret = false;
		}
		return ret;
	}
	
	@Override
	public void onDestroy() {
		try {
			C2DMManager.getInstance().getServiceInterface().onDestroy();
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public final void onHandleIntent(final Intent intent) {
		try {
			final Context context = getApplicationContext();
			// Runs before dispatchIntent, so any listener call made during dispatch happens after
			// cookie sync is initialised.
			SessionCookies.initCookieSync(getApplicationContext());
			dispatchIntent(context, intent);
		} finally {
	        // Placed in finally so the lock taken in startIntentService is released even when
	        // dispatch throws.
	        wakeLock.release();
		}
	}
	
	@Override
	public void onStart(final Intent intent, final int startId)
	{
		try {
        	// Notifies the listener before super.onStart queues the intent for the worker thread.
        	C2DMManager.getInstance().getServiceInterface().onStart();
        } catch (Exception e) {
        }
        super.onStart(intent, startId);
    }

}

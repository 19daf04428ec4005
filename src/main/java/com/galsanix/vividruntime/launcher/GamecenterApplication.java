/*
 * Sets up shared services when the application process starts. It gives the resource lookup the
 * application context, fixes the service app id to "gamecenter" and registers a Facebook error
 * callback. It also installs the registration check, service and notification handlers that the
 * push manager calls.
 */
package com.galsanix.vividruntime.launcher;

import android.app.Application;

import com.norratro.c2dm.C2DMManager;
import com.norratro.config.ResourceLookup;
import com.norratro.config.ServiceFacade;
import com.norratro.facebook.FacebookApiError;
import com.norratro.facebook.FacebookManager;
import com.norratro.ticket.gcm.RegistrationChecker;
import com.norratro.ticket.gcm.TicketC2dmNotification;
import com.norratro.ticket.gcm.TicketC2dmService;
import com.norratro.utils.android.RuntimeLog;

public class GamecenterApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		
		RuntimeLog.logDebug("********** GamecenterApplication onCreate");
		
		// Context
		ResourceLookup.getInstance().setContext(getApplicationContext());

		// App ID = "gamecenter"
		ServiceFacade.getInstance().setAppId("gamecenter");
		
        // Facebookのコールバック
        FacebookManager.getInstance().setCallback(new FacebookApiError());

        // プッシュ(C2DM)の登録・受信・通知選択
        C2DMManager.getInstance().setExternalInterface(new RegistrationChecker());
        // The three push handlers are set on the same singleton, each replacing any earlier one.
        C2DMManager.getInstance().setServiceInterface(new TicketC2dmService());
        C2DMManager.getInstance().setNotificationInterface(new TicketC2dmNotification());
	}
}

package com.galsanix.vividruntime.stubserver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Google's push service (C2DM/GCM), the server that commands devices. On a device
 * it answers the app's REGISTER request (a service intent with the extras "app", a PendingIntent
 * of the app, and "sender") with a REGISTRATION broadcast carrying a registration id, and hands
 * on each message as a RECEIVE broadcast. Here the start command and the tests pass it the
 * request that the app started, and the messages to deliver.
 */
public final class PushService {

	public static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";

	private PushService() {
	}

	/**
	 * Answers a REGISTER request: the registration id is made from the app's package and the
	 * sender, so the same app and sender always get the same id; a request without a sender is
	 * answered with the error "INVALID_SENDER". Returns the id, or null after an error reply.
	 */
	public static String register(Context context, Intent request) {
		final PendingIntent app = request.getParcelableExtra("app");
		final String sender = request.getStringExtra("sender");
		final String appPackage = app.getCreatorPackage();
		final Intent reply = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		reply.setPackage(appPackage);
		reply.addCategory(appPackage);
		String id = null;
		if (sender == null || sender.length() == 0) {
			reply.putExtra("error", "INVALID_SENDER");
		} else {
			id = "stub-" + Integer.toHexString((appPackage + ":" + sender).hashCode());
			reply.putExtra("registration_id", id);
		}
		context.sendBroadcast(reply);
		return id;
	}

	/** Delivers a message to the app of the package, with the message's data as extras. */
	public static void send(Context context, String appPackage, Bundle data) {
		final Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		message.setPackage(appPackage);
		message.addCategory(appPackage);
		// Only the bundle's own entries become extras; Google's service also adds the sender id
		// under "from", and "collapse_key" when one is set, which this stub leaves out unless the
		// bundle holds them.
		message.putExtras(data);
		context.sendBroadcast(message);
	}
}

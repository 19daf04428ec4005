/*
 * Listens for the ticket loader update broadcast on behalf of a GameDataRPK and retries the
 * automatic update on the owner's handler. If tryAutoUpdate returns false, it clears the pending
 * flag and makes the play button clickable again. register and unregister act on
 * owner.updateReceiver and owner.activity rather than on this instance directly.
 */
package com.norratro.ticket.rpkdata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.norratro.utils.android.RuntimeLog;

final class RpkUpdateReceiver extends BroadcastReceiver {

	final GameDataRPK owner;

	private RpkUpdateReceiver(GameDataRPK gameDataRpk) {
		owner = gameDataRpk;
	}

	RpkUpdateReceiver(GameDataRPK gameDataRpk, byte marker) {
		this(gameDataRpk);
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		RuntimeLog.logDebug((new StringBuilder("ApplicationsIntentReceiver:"))
				.append(intent).toString());
		// The extra is read before posting, so the runnable captures it as a final local instead
		// of touching the intent later.
		final boolean rpk_update = intent.hasExtra("rpk_update");
		if (intent.getAction().equals("android.intent.action.ggee.ticketloader.update.1551")) {
			// The work runs on the owner's handler, not inside onReceive, so the owner's state is
			// changed on that handler's thread.
			owner.handler.post(new Runnable() {

				@Override
				public final void run() {
					if (!owner.tryAutoUpdate(true, false, rpk_update)) {
						owner.requiredUpdatePending = false;
						owner.stateListener.onPlayGameClickable(true);
					}
				}
			});
		}
	}

	public final void register() {
		try {
			android.content.IntentFilter intentfilter = new android.content.IntentFilter(
					"android.intent.action.ggee.ticketloader.update.1551");
			owner.activity.registerReceiver(
					owner.updateReceiver, intentfilter);
		} catch (Exception exception) {
			RuntimeLog.logError((new StringBuilder(
					"ApplicationsIntentReceiver init e:")).append(
					exception.toString()).toString());
		}
	}

	public final void unregister() {
		try {
			owner.activity.unregisterReceiver(
					owner.updateReceiver);
		} catch (Exception exception) {
			RuntimeLog.logError((new StringBuilder(
					"ApplicationsIntentReceiver destroy e:")).append(
					exception.toString()).toString());
		}
	}
}

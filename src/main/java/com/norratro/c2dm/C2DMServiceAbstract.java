/*
 * Base listener for C2DMReceiverService that makes the lifecycle callbacks log-only and turns
 * registration changes into a server update. onRegistered and onUnregistered both require the
 * external interface's isCheckRegister to pass, then call the subclass's updateServerRegistration
 * with "1" or "0". They clear the retry flag only when that call reports success, so a failed
 * update leaves the retry pending for the next setStatus. Subclasses supply onMessage and
 * updateServerRegistration.
 */
package com.norratro.c2dm;

import android.content.Context;
import android.os.Handler;

import com.norratro.utils.android.RuntimeLog;

/**
 * C2DM受信抽象化.<br>
 * C2DMReceiverService経由での実行。<br>
 * プッシュ通信メッセージの受信を同期状態で受けます。<br>
 * C2DMServiceListenerを継承します。<br>
 */
public abstract class C2DMServiceAbstract implements C2DMServiceListener {

	/**
	 * Created when the listener is constructed, so it binds to that thread's Looper; constructing
	 * the listener on a thread without a Looper throws.
	 */
	protected Handler handler = new Handler();

	@Override
	public final void onStart() {
		RuntimeLog.logDebug("********** " + this.getClass().getSimpleName() + " onStart");
	}

	/**
	 * C2DM登録解除通知.
	 * 
	 * @param context コンテキスト
	 */
	@Override
	public final void onUnregistered(final Context context) {
		RuntimeLog.logDebug("********** " + this.getClass().getSimpleName()
				+ " onRegistered onUnregistered");

		// Stays false when no external interface is set, because the call then throws and the
		// exception is caught.
		boolean canRegister = false;
		try {
			canRegister = C2DMManager.getInstance().getExternalInterface()
					.isCheckRegister(context);
		} catch (Exception e) {
		}

		if (canRegister) {
			final boolean result = this.updateServerRegistration(context,
					"0");
			if (result) {
				RuntimeLog.logDebug("unregisterServer ok");
				C2DMRegistrationUtil.clearRetry(context);
			}
		}
	}

	/**
	 * C2DM登録通知.
	 * 
	 * @param context コンテキスト
	 * @param registrationId C2DMから発行されたregistrationID
	 */
	@Override
	public final void onRegistered(final Context context, final String registrationId) {
		RuntimeLog.logDebug("********** " + this.getClass().getSimpleName()
				+ " onRegistered registration:" + registrationId);

		boolean canRegister = false;
		try {
			canRegister = C2DMManager.getInstance().getExternalInterface()
					.isCheckRegister(context);
		} catch (Exception e) {
		}

		if (canRegister) {
			boolean result = this.updateServerRegistration(context,
					"1");
			if (result) {
				RuntimeLog.logDebug("registerServer ok");
				C2DMRegistrationUtil.clearRetry(context);
			}
		}
	}
	
	@Override
	public final void onError(final String error) {
		RuntimeLog.logDebug("********** " + this.getClass().getSimpleName() + " onError:" + error);
	}

	@Override
	public final boolean handleIntent() {
		RuntimeLog.logDebug("********** " + this.getClass().getSimpleName() + " handleIntent");
		// Always returns true; C2DMReceiverService ignores the value.
		return true;
	}

	@Override
	public final void onDestroy() {
		RuntimeLog.logDebug("********** " + this.getClass().getSimpleName() + " onDestroy");
	}
}

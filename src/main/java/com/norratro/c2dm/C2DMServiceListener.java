package com.norratro.c2dm;

import android.content.Context;
import android.content.Intent;

/**
 * C2DMからの通知（C2DMReceiverService)を受け取るリスナーインターフェース.<br>
 * プッシュ通信メッセージの受信を同期状態で受けます。<br>
 */
public interface C2DMServiceListener {

	public abstract void onStart();

	/**
	 * C2DM登録解除通知.
	 * @param context コンテキスト
	 */
	public abstract void onUnregistered(Context context);

	/**
	 * C2DM受信.
	 * @param context コンテキスト
	 * @param intent 受信Intent
	 */
	public abstract void onMessage(Context context, Intent intent);

	/**
	 * C2DM登録通知.
	 * @param context コンテキスト
	 * @param registrationId C2DMが発行した登録ID
	 */
	public abstract void onRegistered(Context context, String registrationId);

	/**
	 * Called after the stored registration ID has been cleared.
	 */
	public abstract void onError(String error);

	/**
	 * Called for intents whose action is not one of the three C2DM actions.
	 */
	public abstract boolean handleIntent();

	/**
	 * <br>C2DM登録結果を取得しserverへ報告します。
	 * @param context コンテキスト
	 * @param onOff サーバへのC2DM登録on/off
	 * @return 成功したかどうか
	 */
	public abstract boolean updateServerRegistration(Context context, String onOff);

	/**
	 * Called from C2DMReceiverService.onDestroy.
	 */
	public abstract void onDestroy();

}

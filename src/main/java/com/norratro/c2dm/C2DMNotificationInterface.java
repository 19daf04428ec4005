package com.norratro.c2dm;

import android.content.Context;
import android.content.Intent;

/**
 * Notificationからのプッシュ通信メッセージを受け取るインターフェース.<br>
 * NotificationBroadcastReceiverから呼ばれます。C2DMNotificationAbstractが実装します。
 */
public interface C2DMNotificationInterface {

	/**
	 * Notification選択時の処理.
	 * @param context コンテキスト
	 * @param intent Notificationに設定されたIntent
	 */
	public abstract void handleNotification(Context context, Intent intent);

}

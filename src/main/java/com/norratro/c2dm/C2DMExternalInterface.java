package com.norratro.c2dm;

import android.content.Context;
import android.content.Intent;

/**
 * C2DM外部インターフェース.<br>
 * アプリ側からのC2DM登録と、プッシュ通知から起動されたIntentの判定を行います。<br>
 * C2DMRegistrationStatusが実装し、C2DMManagerに設定されます。
 */
public interface C2DMExternalInterface {

	/**
	 * 状態設定処理.
	 * @param context コンテキスト
	 * @param status 状態
	 * @return 設定結果
	 */
	public abstract int setStatus(Context context, int status);

	/**
	 * 登録確認.
	 * @param context コンテキスト
	 * @return 登録できる場合はtrue
	 */
	public abstract boolean isCheckRegister(Context context);

	/**
	 * Intentにc2dm情報が含まれているかの判定.
	 * @param intent Intent
	 * @return 判定結果
	 */
	public abstract boolean isC2dmIntent(Intent intent);

	/**
	 * インテントからクエリ文字列を生成する.
	 * @param intent インテント
	 * @return クエリ文字列
	 */
	public abstract String buildTargetPageQuery(Intent intent);

}

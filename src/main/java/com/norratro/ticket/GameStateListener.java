package com.norratro.ticket;

/**
 * ゲームメニュー状態変化リスナー.
 */
public interface GameStateListener {
	/**
	 * 「PlayGame」ボタンクリック可否をセットするアクション.
	 * @param b 可、不可true,false
	 */
	void onPlayGameClickable(boolean b);

	/**
	 * 「自動更新」開始アクション.
	 */
	void onAutoUpdate();
}

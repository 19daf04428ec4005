package com.norratro.ticket;

/**
 * ゲーム起動クラス.
 */
public interface LaunchHandler {
	/**
	 * アバタープラットフォーム起動.
	 */
	void launchAvatarPlatform();

	/**
	 * チケットプラットフォーム起動.
	 * @param appId app id
	 * @param params start parameters
	 */
	void launchDirectMarket(String appId, String[] params);

	/**
	 * ゲームアプリ起動.
	 * @param appId app id
	 * @param params start parameters
	 */
	void launchDirectRuntime(String appId, String[] params);

	/**
	 * ゲーム起動.
	 * @param appId app id
	 * @param params start parameters
	 */
	void launchGame(String appId, String[] params);

	/**
	 * Playable flag.
	 * @param playBol true - playable
	 */
	void setPlayable(boolean playBol);
}

/*
 * The operations a ticket menu calls on the game data behind it. Results come back only through
 * the listeners registered with setGameStateListener and setListeners: the play-button state, the
 * page to load and the download error code. The query methods report install, trial and version
 * state, whether the installed data verifies (0 when intact) and whether its version is new
 * enough. The activity forwards its pause, resume and destroy to the controller.
 */
package com.norratro.ticket;

/**
 * The game data behind a ticket menu (GameDataRPK): install state, download, update, trial and
 * reset, driven by the menu and the loader activity.
 */
public interface GameController {
	/** Activity lifecycle. */
	void onPause();

	void onResume();

	void onDestroy();

	/**
	 * @param state receives the play-button state and the auto update notice
	 */
	void setGameStateListener(GameStateListener state);

	/**
	 * @param loadUrl receives the page to load after a download or check
	 * @param errorCode receives the download error code
	 */
	void setListeners(LoadUrlListener loadUrl, ErrorCodeListener errorCode);

	/**
	 * Checks the required update and starts the background update check.
	 * @param daily true - once a day, false - once a minute
	 */
	void autoUpdate(boolean daily);

	/** Installs the game data when missing, otherwise goes on to the menu. */
	void download();

	/** @return false when an update must run first */
	boolean canStartGame();

	void trialGame();

	void startUpdate();

	void finishGameUpdate();

	void uninstall();

	void resetAccount();

	void updateCheck();

	boolean isInstalled();

	boolean isTrial();

	String getAppName();

	String getAppVersionName();

	/** @return 0 when the installed game data is intact */
	int verifyRuntime();

	/** @return false when the installed data is older than the app requires */
	boolean isSettingEnabled();
}

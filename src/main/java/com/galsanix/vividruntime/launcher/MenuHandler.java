/*
 * Bridges SnsGameHost callbacks to GameMenuActivity. attach starts the host through initGame with
 * the activity's app id, the API base URL, and the app's title and version from AppStore; after
 * that, each host callback forwards to one activity method. The callbacks act on the activity
 * given to the constructor, while attach reads its values from its argument. checkRuntimeVersion
 * stands apart from that flow and leaves the check to RequirementsUtil.
 */
package com.galsanix.vividruntime.launcher;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.galsanix.vividruntime.app.RequirementsUtil;
import com.norratro.config.ServiceUrls;
import com.norratro.sns.SnsGameHost;

/**
 * The menu before a game: hosts the app's web menu in GameMenuActivity and turns the menu's
 * requests into the activity's starts: this game, another app's game, the market or the sign-in.
 * Events the menu of this screen does not use are left as empty bodies.
 */
final class MenuHandler extends SnsGameHost {

	final GameMenuActivity activity;

	MenuHandler(GameMenuActivity activity) {
		this.activity = activity;
	}

	/** Opens the menu of the activity's app (a registered one), in the activity's layout. */
	void attach(GameMenuActivity menuActivity) {
		AppInfo app = AppStore.getAppById(menuActivity, menuActivity.mAppId);
		initGame(menuActivity, menuActivity.mAppId, ServiceUrls.getApiBaseUrl(), app.title, app.versionName, true,
				menuActivity.mLayoutID, false);
	}

	/**
	 * Whether the game may start: a game that needs a newer runtime does not, and a dialog says
	 * so; its button opens the runtime's download, as the game screen's does.
	 */
	boolean checkRuntimeVersion(Activity menuActivity, String appId) {
		// The download action is built before checkVersion runs, whether or not its dialog is
		// shown.
		return RequirementsUtil.getInstance().checkVersion(menuActivity, appId, LaunchGameManager.runtimeDownload(menuActivity));
	}

	@Override
	public void onGameReady() {
		activity.startGame();
	}

	@Override
	public void onUrlMessage(String appId) {
		activity.launchDirectMarket(appId);
	}

	@Override
	public void onPageUrl(String appId) {
		activity.launchDirectRuntime(appId);
	}

	@Override
	public void onRestart() {
		activity.launchDirectMarketLogin();
	}

	/** The avatar platform that this package holds, which hands back its start (65545). */
	@Override
	public void onAvatarStart() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setComponent(new ComponentName(activity, "com.norratro.ticket.avatar.InstallActivity"));
		// An absent parameter list is sent as an empty array, so the extra is never null. The
		// parameters are then cleared so that a later start does not send them again.
		intent.putExtra("arguments", getParameters() == null ? new String[0] : getParameters());
		clearParameters();
		// The result comes back to the activity's onActivityResult under request code 65545.
		activity.startActivityForResult(intent, 65545);
	}

	@Override
	public void onSettingsOpen() {
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onOpenPurchaseView(String paymentId, String appId, String price) {
	}

	@Override
	public void onBack() {
	}

	@Override
	public void onAvatarReset() {
	}
}

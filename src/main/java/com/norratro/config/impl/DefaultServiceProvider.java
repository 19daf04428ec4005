/*
 * Reads every id, flag and address from Settings; a few methods build a value from the setting
 * plus their argument.
 */
package com.norratro.config.impl;

import android.content.Context;
import android.content.Intent;

import com.norratro.config.ClientConstants;
import com.norratro.config.ServiceProvider;

/**
 * The service's ids, flags and addresses, read from the shipped settings.
 */
public class DefaultServiceProvider implements ServiceProvider {

	/** The address of an outside service that the code names, from the settings. */
	public static String getOutsideUrl(String name) {
		// The name is used directly as the settings key, so an unknown name gives an empty string.
		return Settings.get(name);
	}

	@Override
	public int getServiceId() {
		// Integer.parseInt throws NumberFormatException when serviceId is missing or not a number.
		return Integer.parseInt(Settings.get("serviceId"));
	}

	/** The launcher's start activity, asked to open the given app. */
	@Override
	public Intent getLaunchIntent(String appId) {
		// Targets the launcher's activity by explicit package and class from the settings, passing
		// the app id as the "appid" extra.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName(Settings.get("launcherPackage"), Settings.get("launcherActivity"));
		intent.putExtra("appid", appId);
		// FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that is not an
		// Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	@Override
	public String getShareUrl(Context context, String appId) {
		// The app id is appended with no separator, so shareUrl must already end where the id
		// belongs; the context is not used.
		return Settings.get("shareUrl") + appId;
	}

	/** The service adds nothing to the ticket menu's post data. */
	@Override
	public String getTicketAddPostData(Intent intent, String dataPath) {
		return "";
	}

	@Override
	public String getFindMoreGameUrl(String packageName, String appId) {
		// Only appId is appended; packageName is ignored.
		return Settings.get("findMoreGameUrl") + appId;
	}

	@Override
	public String getMarketSearchBase() {
		return Settings.get("marketSearchBase");
	}

	@Override
	public String getCommonAppDir(String name) {
		// Builds a directory path under ClientConstants.baseDir; for the name "foo" it is baseDir
		// + "foo/".
		return ClientConstants.baseDir + name + "/";
	}

	@Override
	public String getC2dmSenderId() {
		return Settings.get("c2dmSenderId");
	}

	@Override
	public boolean isJacket() {
		// Like every flag here, only the text "true" in any letter case turns it on; anything
		// else, including a missing key, is false.
		return Settings.getFlag("jacket");
	}

	@Override
	public boolean isPaypal() {
		return Settings.getFlag("paypal");
	}

	@Override
	public boolean isBillingCoinCtn() {
		return Settings.getFlag("billingCoinCtn");
	}

	@Override
	public boolean isApkOverspread() {
		return Settings.getFlag("apkOverspread");
	}

	@Override
	public boolean isSingleFinish() {
		return Settings.getFlag("singleFinish");
	}

	@Override
	public String getMarketName() {
		return Settings.get("marketName");
	}

	@Override
	public String[] getOldCookieUrls() {
		// The setting holds the addresses separated by single spaces.
		return Settings.get("oldCookieUrls").split(" ");
	}

	@Override
	public String getAddDefaultQuery() {
		return Settings.get("addDefaultQuery");
	}

	@Override
	public String getServerAddress() {
		return Settings.get("serverAddress");
	}

	@Override
	public String getLoginUrl() {
		return Settings.get("loginUrl");
	}

	@Override
	public String getAccountUrl() {
		return Settings.get("accountUrl");
	}

	@Override
	public String getTicketDataDirectory() {
		return Settings.get("ticketDataDirectory");
	}

	@Override
	public String getFindMoreGamePackage() {
		return Settings.get("findMoreGamePackage");
	}

	@Override
	public String getScheme() {
		return Settings.get("scheme");
	}

	@Override
	public boolean isEnableForegroundService() {
		return Settings.getFlag("foregroundService");
	}

	@Override
	public String getGameDataUpdateUrl() {
		return Settings.get("gameDataUpdateUrl");
	}

	@Override
	public boolean isCancelRpkDownload() {
		return Settings.getFlag("cancelRpkDownload");
	}

	@Override
	public boolean isFinishRpkSizeOver() {
		return Settings.getFlag("finishRpkSizeOver");
	}

	@Override
	public boolean isRoTrial() {
		return Settings.getFlag("roTrial");
	}

	@Override
	public boolean isApkUpdateCheck() {
		return Settings.getFlag("apkUpdateCheck");
	}
}

/*
 * Ids, feature flags, launch and share helpers, and addresses for one build;
 * DefaultServiceProvider reads them from Settings. The boolean methods switch features on or off
 * for the build, and the methods that take an app id, package name or intent build values for that
 * input.
 */
package com.norratro.config;

import android.content.Context;
import android.content.Intent;

/**
 * The service settings of one build: ids, flags and the platform addresses that are not plain
 * hosts. ServiceFacade wraps one provider and turns its exceptions into default values.
 */
public interface ServiceProvider {

	int getServiceId();

	Intent getLaunchIntent(String appId);

	String getShareUrl(Context context, String appId);

	String getTicketAddPostData(Intent intent, String dataPath);

	String getFindMoreGameUrl(String packageName, String appId);

	String getMarketSearchBase();

	String getCommonAppDir(String name);

	String getC2dmSenderId();

	boolean isJacket();

	boolean isPaypal();

	boolean isBillingCoinCtn();

	boolean isApkOverspread();

	boolean isSingleFinish();

	String getMarketName();

	String[] getOldCookieUrls();

	String getAddDefaultQuery();

	String getServerAddress();

	String getLoginUrl();

	String getAccountUrl();

	String getTicketDataDirectory();

	String getFindMoreGamePackage();

	String getScheme();

	boolean isEnableForegroundService();

	String getGameDataUpdateUrl();

	boolean isCancelRpkDownload();

	boolean isFinishRpkSizeOver();

	boolean isRoTrial();

	boolean isApkUpdateCheck();
}

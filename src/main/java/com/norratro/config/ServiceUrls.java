/*
 * Composes fixed service URLs by appending paths to base URLs from RegionUrls, and adds the app id
 * held in ServiceFacade where a URL is app-specific.
 */
package com.norratro.config;

final public class ServiceUrls {

	public static String getSocialGameAppUrl() {
		final String appId = ServiceFacade.getInstance().getAppId();
		return RegionUrls.getInstance().getSocialGameUrl(1) + appId;
	}

	public static String getApiBaseUrl() {
		// Type 2 forces https, and if the market lookup fails the base is empty, so only the
		// relative path comes back.
		return RegionUrls.getInstance().getMarketUrl(2) + "app/1.0.0/api/";
	}

	public static String getUserNoUrl() {
		return RegionUrls.getInstance().getMarketUrl(2) + "app/1.0.0/api/user.getUserNo";
	}

	public static String getRedirectToSocialUrl() {
		return RegionUrls.getInstance().getJacketUrl(2) + "jacket/1.0.0/view/jacket/redirectToSocial.html";
	}

	/**
	 * コミュニティトップのURLを取得します。
	 *
	 * @return コミュニティトップのURL
	 */
	public static String getCircleTopUrl() {
		final String appId = ServiceFacade.getInstance().getAppId();
		// The app id is empty until setAppId runs, which leaves app_id= with no value.
		return RegionUrls.getInstance().getJacketUrl(2) + "jacket/circle/top?app_id=" + appId;
	}

	/**
	 * メール受信設定URLを取得します。
	 *
	 * @return メール受信設定のURL
	 */
	public static String getMailSettingUrl() {
		return RegionUrls.getInstance().getJacketUrl(2) + "jacket/mailSetting";
	}
}

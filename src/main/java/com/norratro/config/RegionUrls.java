package com.norratro.config;

import com.norratro.utils.android.RuntimeLog;

/**
 * Every URL getter except getSocialGameUrl swallows exceptions and returns an empty string rather
 * than failing.
 */
public final class RegionUrls {
	private static RegionUrls instance = new RegionUrls();

	private RegionProvider service = null;

	private RegionUrls() {

		// regionId is only logged; the provider is always DefaultRegionProvider regardless of its
		// value.
		final int regionId = 2;

		RuntimeLog.logDebug("set region:" + regionId);
		service = new com.norratro.config.impl.DefaultRegionProvider();

	}

	public static RegionUrls getInstance() {
		return instance;
	}

	/***
	 * build url
	 * @param inT : prot type ( 0:"", 1:http, 2:https )
	 * @param inSub : host
	 * @return the URL 
	 */
	private String buildUrl(int inT, int inServicsId, String inSub) {
		// inServicsId is not used in building the URL; only inT and inSub matter.
		String ret = "";
		switch (inT) {
		// Type 0 returns the bare host with no scheme and no trailing slash, so callers appending
		// a path must use 1 or 2.
		case 0: {
			ret = inSub;
			break;
		}
		case 1: {
			ret = "http://" + inSub + "/";
		}break;
		case 2: {
			ret = "https://" + inSub + "/";
		}break;
		// Any type other than 0, 1 or 2 gives an empty string.
		default: {
			ret = "";
		}break;
		}
		return ret;
	}
	/***
	 * return old marketurl
	 * @param inT : prot type ( 0:"", 1:http, 2:https )
	 * @return the URL
	 */
	public final String getOldMarketUrl(int inT) {

		String ret = "";
		try {
			ret = buildUrl(inT , 5, service.getOldMarketHost());
			RuntimeLog.logDebug("getOldMarket:" + ret);
		} catch (Exception e) {
			// 例外発生時
		}
		return ret;
	}
	/***
	 * return region id
	 * @param empty
	 * @return the region id
	 */
	public final int getRegionId() {
		// Always returns 0, independent of the provider and of regionId.
		return 0;
	}
	/***
	 * return origin market url
	 * @param inT : prot type ( 0:"", 1:http, 2:https )
	 * @return the URL
	 */
	public final String getOriginalMarketUrl(int inT) {
		String ret = "";
		try {
			// The protocol is fixed to https here; the inT argument is ignored.
			ret = buildUrl( 2 , 5, service.getOriginalMarketHost());
			RuntimeLog.logDebug("getOriginalMarket:" + ret);
		} catch (Exception e) {
			// 例外発生時
		}
		return ret;
	}
	/***
	 * return support email address
	 * @param empty
	 * @return email address
	 */
	public final String getSupportEmailAddress() {
		// Unlike most getters this one has no try/catch, so a provider exception reaches the
		// caller.
		String ret = service.getSupportEmailAddress();
		RuntimeLog.logDebug("getSupportEmailAddress:" + ret);
		return ret;
	}
	/***
	 * return marketurl
	 * @param inT : prot type ( 0:"", 1:http, 2:https )
	 * @return the URL
	 */
	public final String getMarketUrl(int inT) {
		String ret = "";
		try {
			ret = buildUrl(inT , 5, service.getMarketHost());
			RuntimeLog.logDebug("getMarket:" + ret);
		} catch (Exception e) {
			// 例外発生時
		}
		return ret;
	}
	/***
	 * return payment error url
	 * @param empty
	 * @return the URL
	 */
	public final String getPaymentErrorUrl() {
		String ret = service.getPaymentErrorUrl();
		RuntimeLog.logDebug("getPaymentErrorUrl:" + ret);
		return ret;
	}
	/***
	 * return storeurl
	 * @param inT : prot type ( 0:"", 1:http, 2:https )
	 * @return the URL
	 */
	public final String getStoreUrl(int inT) {
		String ret = "";
		try {
			ret = buildUrl(inT , 1, service.getStoreHost());
			RuntimeLog.logDebug("getStore:" + ret);
		} catch (Exception e) {
			// 例外発生時
		}
		return ret;
	}
	/***
	 * return region string
	 * @param empty
	 * @return region
	 */
	public final String getRegionString() {
		String ret = "";
		try {
			ret = service.getRegionString();
			RuntimeLog.logDebug("getRegionString:" + ret);
		} catch (Exception e) {
			RuntimeLog.logError(e.toString());
		}
		return ret;
	}
	/***
	 * return jacket url
	 * @param inT : prot type ( 0:"", 1:http, 2:https )
	 * @return the URL
	 */
	public final String getJacketUrl(int inT) {
		String ret = "";
		try {
			ret = buildUrl( inT, 2 ,service.getJacketHost());
			RuntimeLog.logDebug("getJacket:" + ret);
		} catch (Exception e) {
			// 例外発生時
		}
		return ret;
	}
	/***
	 * return Avatar Package
	 * @param empty
	 * @return the avatar package
	 */
	public final String getAvatarPackage() {
		String ret = "";
		try {
			ret = service.getAvatarPackage();
			RuntimeLog.logDebug("getAvatarPackage:" + ret);
		} catch (Exception e) {
			// 例外発生時
			RuntimeLog.logError(e.toString());
		}
		return ret;
	}
	/***
	 * return game web url
	 * @param inT : prot type ( 0:"", 1:http, 2:https )
	 * @return the URL
     */
	public final String getGameWebUrl(int inT) {
		String ret = "";
		try {
			ret = buildUrl( inT , 0 ,service.getGameWebHost());
			RuntimeLog.logDebug("getGameWeb:" + ret);
		} catch (Exception e) {
			// 例外発生時
		}
		return ret;
	}
	/***
	 * return AvatarPlatformAppId
	 * @param empty
	 * @return AvatarPlatformAppId
	 */
	public final String getAvatarPlatformAppId() {
		String ret = "";
		try {
			ret = service.getAvatarPlatformAppId();
			RuntimeLog.logDebug("getAvatarPlatformAppID:" + ret);
		} catch (Exception e) {
			// 例外発生時
			RuntimeLog.logError(e.toString());
		}
		return ret;
	}
	/***
	 * return social url
	 * @param inT : prot type ( 0:"", 1:http, 2:https )
	 * @return the URL
	 */
	public final String getSocialUrl(int inT) {
		String ret = "";
		try {
			ret = buildUrl( inT, 3 ,service.getSocialHost());
			RuntimeLog.logDebug("getSocial:" + ret);
		} catch (Exception e) {
			// 例外発生時
		}
		return ret;
	}
	/***
	 * return social game url
	 * @param inT : prot type ( 0:"", 1:http, 2:https )
	 * @return the URL
	 */
	public final String getSocialGameUrl(int inT) {
		String ret = "";
		// Not wrapped in try/catch and not routed through buildUrl, so a provider exception
		// propagates; the switch mirrors buildUrl's rules.
		String tail = service.getSocialGameHost();
		switch (inT) {
		case 0: {
			ret = tail;
		}
			break;
		case 1: {
			ret = "http://" + tail + "/";
		}
			break;
		case 2:
			ret = "https://" + tail + "/";
			break;
		default:
			ret = "";
			break;
		}
		RuntimeLog.logDebug("getSocialGame:" + ret);
		return ret;
	}
	/***
	 * return social game api url
	 * @param inT : prot type ( 0:"", 1:http, 2:https )
	 * @return the URL
	 */
	public final String getSocialGameApiUrl(int inT) {
		String ret = "";
		try {
			ret = buildUrl(inT, 4, service.getSocialGameApiHost());
			RuntimeLog.logDebug("getSocialGameApi:" + ret);
		} catch (Exception e) {
			// 例外発生時
		}
		return ret;
	}
}

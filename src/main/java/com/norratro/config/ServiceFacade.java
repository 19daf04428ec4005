package com.norratro.config;

import android.content.Context;
import android.content.Intent;

import com.norratro.utils.android.RuntimeLog;

/**
 * Wraps a single provider and turns every provider exception into a logged error plus a default
 * value, so callers never see those exceptions.
 */
public final class ServiceFacade implements ServiceProvider {
	private static ServiceFacade instance = new ServiceFacade();

	private ServiceProvider service = null;
	
	private String appId = "";

	private ServiceFacade() {
		// serviceId is only logged; the provider is always DefaultServiceProvider.
		final int serviceId = 2;

		RuntimeLog.logDebug("set service:" + serviceId);
		service = new com.norratro.config.impl.DefaultServiceProvider();
		
	}

	/**
	 * Vividrurtime以外のアプリケーションから起動されたかの判定を行う
	 * @param context
	 * @return Vividrurtime以外のアプリケーションから起動 true <br>
	 *         Vividrurtime 以外のアプリケーションから起動されていない false
	 */
	public static boolean isNotVividLauncher(Context context) {

		final String vividApp = "com.galsanix.vividruntime.launcher";

		// Any exception, including a null context, counts as not launched from that package and
		// returns true.
		try {
			if (context.getPackageName().equals(vividApp)) {
				// Vividruntime から起動
				return false;
			}

		} catch (Exception e) {
			// ignored
		}
		// Vividruntime から起動されていない
		return true;
	}

    /***
     * ServiceFacade instance
     */
	public static ServiceFacade getInstance() {
		return instance;
	}

	/***
	 * ServiceId
	 * @param empty
	 * @return service id
	 */
	@Override
	public final int getServiceId() {
		// Returns 0 if the provider throws; PushActions then builds its action from "0_".
		int ret = 0;
		try {
			ret = service.getServiceId();
			RuntimeLog.logDebug("getServiceId:" + ret);
		} catch (Exception e) {
			// 例外発生時
			RuntimeLog.logError(e.toString());
		}
		return ret;
	}
	/***
	 * lauch Intent
	 * @return Intent
	 */
	@Override
	public final Intent getLaunchIntent(String s) {
		// May return null, both when the provider fails and when it returns null, so callers must
		// check before starting an activity.
		Intent ret = null;
		try {
			ret = service.getLaunchIntent(s);
			RuntimeLog.logDebug("getLaunchIntent:" + ret);
		} catch (Exception e) {
			// 例外発生時
			RuntimeLog.logError(e.toString());
		}
		return ret;
	}
	
	/***
	 * share Url
	 * @return Url
	 */
	@Override
	public final String getShareUrl(Context context, String s) {
		String ret = "";
		try {
			ret = service.getShareUrl(context, s);
			RuntimeLog.logDebug("getShareUrl:" + ret);
		} catch (Exception e) {
			// 例外発生時
			RuntimeLog.logError(e.toString());
		}
		return ret;
	}
	/***
	 * getTicketAddPostData
	 * @return TicketAddPostData
	 */
	@Override
	public final String getTicketAddPostData(Intent intent, String s) {
		String ret = "";
		try {
			ret = service.getTicketAddPostData(intent,s);
			RuntimeLog.logDebug("getTicketAddPostData:" + ret);
		} catch (Exception e) {
			// 例外発生時
			RuntimeLog.logError(e.toString());
		}
		return ret;
	}
	/***
	 * getFindMoreGameUrl
	 * @return FindMoreGameUrl
	 */
	@Override
	public final String getFindMoreGameUrl(String packageName, String s) {
		String ret = "";
		try {
			ret = service.getFindMoreGameUrl(packageName, s);
			RuntimeLog.logDebug("getFindMoreGameUrl:" + ret);
		} catch (Exception e) {
			// 例外発生時
			RuntimeLog.logError(e.toString());
		}
		return ret;
	}
    /***
     * getMarketSearchBase
     * @param empty
     * @return MarketSearchBase
     */
	@Override
	public final String getMarketSearchBase() {
		String ret = "";
		try {
			ret = service.getMarketSearchBase();
			RuntimeLog.logDebug("getMarketSearchBase:" + ret);
		} catch (Exception e) {
			// 例外発生時
			RuntimeLog.logError(e.toString());
		}
		return ret;
	}
	/***
	 * getCommonAppDir
	 * @return CommonAppDir
	 */
	@Override
	public final String getCommonAppDir(String str) {
		String ret = "";
		try {
			ret = service.getCommonAppDir(str);
			RuntimeLog.logDebug("getCommonAppDir:" + ret);
		} catch (Exception e) {
			// 例外発生時
			RuntimeLog.logError(e.toString());
		}
		return ret;
	}
	/***
	 * getC2dmSenderId
	 * @param empty
	 * @return C2dm Sender ID
	 */
	@Override
	public final String getC2dmSenderId() {
		String ret = "";
		try {
			ret = service.getC2dmSenderId();
			RuntimeLog.logDebug("getC2dmSenderId:" + ret);
		} catch (Exception e) {
			// 例外発生時
			RuntimeLog.logError(e.toString());
		}
		return ret;
	}
	/***
	 * set App id
	 * @param String : App id
	 * @return empty
	 */
	public final void setAppId(String appid)
	{
		RuntimeLog.logDebug("setAppid:" + appid);
		// Stored without validation; getAppId returns "" until this is called, and several URLs
		// and the push action embed it directly.
		appId = appid;
	}
	/***
	 * check jacket flag
	 * @param empty
	 * @return true : jacket
	 */
	@Override
	public final boolean isJacket() {
		boolean ret = false;
		try {
			ret = service.isJacket();
			RuntimeLog.logDebug("isjacket:" + ret);
		} catch (Exception e) {
			// 例外発生時
			RuntimeLog.logError(e.toString());
		}
		return ret;
	}
	/***
	 * check paypal flag
	 * @param empty
	 * @return true : paypal
	 */
	@Override
	public final boolean isPaypal() {
		boolean ret = false;
		try {
			ret = (Boolean) service.isPaypal();
			RuntimeLog.logDebug("isPaypal:" + ret);
		} catch (Exception e) {
			// 例外発生時
			RuntimeLog.logError(e.toString());
		}
		return ret;
	}
	/***
	 * check isbillingcoinctn flag
	 * @param empty
	 * @return true : coin
	 */
	@Override
	public final boolean isBillingCoinCtn() {
		boolean ret = false;
		try {
			ret = (Boolean) service.isBillingCoinCtn();
			RuntimeLog.logDebug("isBillingCoinCtn:" + ret);
		} catch (Exception e) {
			// 例外発生時
			RuntimeLog.logError(e.toString());
		}
		return ret;
	}

	/***
	 * Flag check if APK is spread
	 * @param empty
	 * @return true : Apk is spread
	 */
	@Override
	public final boolean isApkOverspread() {
		boolean ret = false;
		try {
			ret = service.isApkOverspread();
			RuntimeLog.logDebug("isAPKOverspread:" + ret);
		} catch (Exception e) {
			// 例外発生時
			RuntimeLog.logError(e.toString());
		}
		return ret;
	}

	/***
	 * Flag check single finish
	 * @param empty
	 * @return true : single finish
	 */
	@Override
	public final boolean isSingleFinish() {
		boolean ret = false;
		try {
			ret = service.isSingleFinish();
			RuntimeLog.logDebug("isSingleFinish:" + ret);
		} catch (Exception e) {
			// 例外発生時
			RuntimeLog.logError(e.toString());
		}
		return ret;
	}
	/***
	 * get MarketName
	 * @param empty
	 * @return other get MarketName
	 */
	@Override
	public final String getMarketName() {
		String ret = "";
		try {
			ret = service.getMarketName();
			RuntimeLog.logDebug("getMarketName:" + ret);
		} catch (Exception e) {
			// 例外発生時
			RuntimeLog.logError(e.toString());
		}
		return ret;
	}
	/***
	 * getOldCookieUrls
	 * @param empty
	 * @return OldCookieUrls
	 */
	@Override
	public final String[] getOldCookieUrls() {
		// Stays null if the provider throws, and a null array from the provider makes ret.length
		// throw, so callers must handle a null return.
		String[] ret = null;
		try {
			ret = service.getOldCookieUrls();
			int length = ret.length;
			for (int i = 0; i < length; i++) {
				RuntimeLog.logDebug("getOldCookieUrl:" + ret[i]);
			}
		} catch (Exception e) {
			// 例外発生時
			RuntimeLog.logError(e.toString());
		}
		return ret;
	}
	/***
	 * getAddDefaultQuery
	 * @param empty
	 * @return AddDefaultQuery
	 */
	@Override
	public final String getAddDefaultQuery() {
		String ret = "";
		try {
			ret = service.getAddDefaultQuery();
			RuntimeLog.logDebug("getAddDefaultQuery:" + ret);
		} catch (Exception e) {
			// 例外発生時
			RuntimeLog.logError(e.toString());
		}
		return ret;
	}
	/***
	 * getServerAddress
	 * @param empty
	 * @return ServerAddress
	 */
	@Override
	public final String getServerAddress() {
		String ret = "";
		try {
			ret = service.getServerAddress();
			RuntimeLog.logDebug("getServerAddress:" + ret);
		} catch (Exception e) {
			// 例外発生時
			RuntimeLog.logError(e.toString());
		}
		return ret;
	}
	/***
	 * getLoginUrl
	 * @param empty
	 * @return LoginUrl
	 */
	@Override
	public final String getLoginUrl() {
		String ret = "";
		try {
			ret = service.getLoginUrl();
			RuntimeLog.logDebug("getLoginUrl:" + ret);
		} catch (Exception e) {
			// 例外発生時
			RuntimeLog.logError(e.toString());
		}
		return ret;
	}
	/***
	 * getAccountUrl
	 * @param empty
	 * @return AccountUrl
	 */
	@Override
	public final String getAccountUrl() {
		String ret = "";
		try {
			ret = service.getAccountUrl();
			RuntimeLog.logDebug("getAccountUrl:" + ret);
		} catch (Exception e) {
			// 例外発生時
			RuntimeLog.logError(e.toString());
		}
		return ret;
	}	
	/***
	 * getTicketDataDirectory
	 * @param empty
	 * @return TicketDataDirectory
	 */
	@Override
	public final String getTicketDataDirectory() {
		String ret = "";
		try {
			ret = service.getTicketDataDirectory();
			RuntimeLog.logDebug("getTicketDataDirectory:" + ret);
		} catch (Exception e) {
			// 例外発生時
			RuntimeLog.logError(e.toString());
		}
		return ret;
	}
	/***
	 * getFindMoreGamePackage
	 * @param empty
	 * @return FindMoreGamePackage
	 */
	@Override
	public final String getFindMoreGamePackage() {
		String ret = "";
		try {
			ret = service.getFindMoreGamePackage();
			RuntimeLog.logDebug("getFindMoreGamePackage:" + ret);
		} catch (Exception e) {
			// 例外発生時
			RuntimeLog.logError(e.toString());
		}
		return ret;
	}
	/***
	 * getScheme
	 * @param empty
	 * @return Scheme
	 */
	@Override
	public final String getScheme() {
		String ret = "";
		try {
			ret = service.getScheme();
			RuntimeLog.logDebug("getScheme:" + ret);
		} catch (Exception e) {
			// 例外発生時
			RuntimeLog.logError(e.toString());
		}
		return ret;
	}
	/***
	 * getEnableForegroundService
	 * @param empty
	 * @return  true:foreground, false:other
	 */
	@Override
	public final boolean isEnableForegroundService() {
		// Unlike the other flags this one defaults to true when the provider fails.
		boolean ret = true;
		try {
			ret = service.isEnableForegroundService();
			RuntimeLog.logDebug("getEnableForegroundService:" + ret);
		} catch (Exception e) {
			// 例外発生時
			RuntimeLog.logError(e.toString());
		}
		return ret;
	}
	/***
	 * getGameDataUpdateUrl
	 * @param empty
	 * @return GameDataUpdateUrl
	 */
	@Override
	public final String getGameDataUpdateUrl() {
		String ret = "";
		try {
			ret = service.getGameDataUpdateUrl();
			RuntimeLog.logDebug("getGameDataUpdateUrl:" + ret);
		} catch (Exception e) {
			// 例外発生時
			RuntimeLog.logError(e.toString());
		}
		return ret;

	}
	/***
	 * getIsCancelRPKDownload
	 * @param empty
	 * @return true:Can Cancal download, false:Can not Cancal download
	 */
	@Override
	public final boolean isCancelRpkDownload() {
		// Failure here means downloads cannot be cancelled, since the default is false.
		boolean ret = false;
		try {
			ret = service.isCancelRpkDownload();
			RuntimeLog.logDebug("getIsCancelRPKDownload:" + ret);
		} catch (Exception e) {
			// 例外発生時
			RuntimeLog.logError(e.toString());
		}
		return ret;
	}
	/***
	 * getIsFinishRPKSizeOver
	 * @param empty
	 * @return true:memorysize over, false:memory size ok
	 */
	@Override
	public final boolean isFinishRpkSizeOver() {
		boolean ret = false;
		try {
			ret = service.isFinishRpkSizeOver();
			RuntimeLog.logDebug("getIsFinishRPKSizeOver:" + ret);
		} catch (Exception e) {
			// 例外発生時
			RuntimeLog.logError(e.toString());
		}
		return ret;
	}
	/***
	 * getIsRoTrial
	 * @param empty
	 * @return true:Trial false:not Trial
	 */
	@Override
	public final boolean isRoTrial() {
		boolean ret = false;
		try {
			ret = (Boolean) service.isRoTrial();
			RuntimeLog.logDebug("getIsRoTrial:" + ret);
		} catch (Exception e) {
			// 例外発生時
			RuntimeLog.logError(e.toString());
		}
		return ret;
	}
	/***
	 * getIsApkUpdateCheck
	 * @param empty
	 * @return true:UpdataCheck false:not try
	 */
	@Override
	public final boolean isApkUpdateCheck() {
		boolean ret = false;
		try {
			ret = service.isApkUpdateCheck();
			RuntimeLog.logDebug("getIsApkUpdateCheck:" + ret);
		} catch (Exception e) {
			// 例外発生時
			RuntimeLog.logError(e.toString());
		}
		return ret;
	}
	/***
	 * appid
	 * @param empty
	 * @return app id
	 */
	public final String getAppId() {
		// Returns "" until setAppId is called.
		return appId;
	}
}

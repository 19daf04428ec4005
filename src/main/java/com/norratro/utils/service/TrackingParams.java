/*
 * Builds and caches, in static fields, the request query string, the user agent and short hashed
 * device identifiers. initQuery computes all of them from the package info, telephony data,
 * locale, time zone and ServiceFacade settings. The getters return empty strings and zero until
 * initQuery runs, and the fallback values after it fails. The remaining helpers are independent:
 * parameter encoding, a version-keyed WebView cache clear, a connectivity check, locale
 * substitution in URLs and a market URL comparison.
 */
package com.norratro.utils.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.webkit.WebView;

import com.norratro.config.ClientConstants;
import com.norratro.config.RegionUrls;
import com.norratro.config.ServiceFacade;
import com.norratro.utils.android.PrefsUtil;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.zip.CRC32;

public final class TrackingParams {
	/**
	 * Hold the hashes with their "he=" and "hs=" prefixes, for example "he=1a2b3c4d". After a
	 * failed initQuery they hold the bare "00000000" instead.
	 */
	private static String hashedImei = "";
	private static String hashedImsi = "";
	private static String query = "";
	private static int versionCode = 0;

	private static String userAgent = "";
    /**
     * Placeholders in the user-agent template from ClientConstants. replaceAll treats each one as
     * a regex, in which % has no special meaning.
     */
    private static final String REPLACE_PART1 = "%HASH_IMEI%";
    private static final String REPLACE_PART2 = "%HASH_IMSI%";
    private static final String REPLACE_PART3 = "%VERSION_CODE%";
    private static final String REPLACE_PART4 = "%SERVICE_ID%";
    private static final String REPLACE_PART5 = "%VERSION_NAME%";
    private static final String REPLACE_PART6 = "%GAME_VERSION_CODE%";
    private static final String REPLACE_PART7 = "%APPID%";

	/**
	 * Placeholders in the query template that initQuery builds.
	 */
	private static final String REPLACE_LANG = "%LANG%";
	private static final String REPLACE_REV = "%RV%";
	private static final String REPLACE_SEV = "%SV%";
	private static final String REPLACE_TEV = "%TV%";
	private static final String REPLACE_HNI = "%HNI%";
	private static final String SUFFIX_PARAM1 = "he=";
	private static final String SUFFIX_PARAM2 = "hs=";
	private static final String REPLACE_SERVICEID = "%SERVICEID%";
	private static final String REPLACE_ZONEOFFSET_SECONDS = "%ZONEOFFSET%";

	public static String getUserAgent() {
		return userAgent;
	}

	/**
	 * URL-encodes each key and value of an a=b&c=d string, and encodes any '=' inside a value as
	 * %3D. Example: "a=b c=d&e" gives "a=b+c%3Dd&", because the pair e has no '=' and is dropped
	 * while its separator stays. On any exception, such as a null input, the input is returned
	 * unchanged.
	 */
	public static String encodeParams(String paramString0) {

		try {
			String paramString1 = "";
			String params[] = paramString0.split("&");
			for (int step=0;step < params.length;step++) {
				if (step != 0) {
					paramString1 += "&";
				} 
					String paramKeyValue[] = params[step].split("=");
					if (paramKeyValue.length > 1) {
						paramString1 += java.net.URLEncoder.encode(paramKeyValue[0], "UTF-8");
						paramString1 += "=";
						for (int stepKV=0;stepKV < paramKeyValue.length - 1;stepKV++) {
							if (stepKV != 0) {
								paramString1 += java.net.URLEncoder.encode("=", "UTF-8");
							}
							paramString1 += java.net.URLEncoder.encode(paramKeyValue[stepKV + 1], "UTF-8");
						}
					}
			}
			paramString0 = paramString1;
		} catch (Exception e) {

		}
		return paramString0;
	}

	/**
	 * Each device lookup has its own fallback, so a missing IMSI or device ID yields placeholders
	 * instead of aborting. Only the outer catch swaps in all the defaults, and it leaves
	 * versionCode at its previous value.
	 */
	public static void initQuery(Context context) {
		try {
			// get application version
			PackageManager packageManager = context.getPackageManager();
			int vCode = 0;
			// A failure here leaves vCode at 0, which then fills the runtime, store and ticket
			// version placeholders.
			try {
				PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				vCode = packageInfo.versionCode;
			} catch (Exception e) {
				String strLog = "makeDefaultQuery error:" + e.toString();
			}
			// get telephony manager
			TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			String defaultQuery = "";
			// The two templates differ only in their tail. When the launcher check returns false
			// they end with runtimeVersion and storeVersion, and otherwise with ticketAppVersion;
			// all three take vCode.
			if (!ServiceFacade.isNotVividLauncher(context)) {
				defaultQuery = "lang=" + REPLACE_LANG +
							   "&hni=" + REPLACE_HNI +
							   "&serviceId=" + REPLACE_SERVICEID +
							   "&zoneOffset=" + REPLACE_ZONEOFFSET_SECONDS +
							   "&runtimeVersion=" + REPLACE_REV +
							   "&storeVersion=" + REPLACE_SEV;
			}
			else {
				defaultQuery = "lang=" + REPLACE_LANG +
						       "&hni=" + REPLACE_HNI +
						       "&serviceId=" + REPLACE_SERVICEID +
						       "&zoneOffset=" + REPLACE_ZONEOFFSET_SECONDS +
						       "&ticketAppVersion=" + REPLACE_TEV;
			}
			// A non-empty extra query from ServiceFacade is appended verbatim after '&' and is not
			// encoded here.
			if(ServiceFacade.getInstance().getAddDefaultQuery().length() != 0){
				defaultQuery += "&" + ServiceFacade.getInstance().getAddDefaultQuery();
			}
			String hashedImsiParam;
			try{
				String strDeviceId = DeviceId.getImsi(telMan);
				// The placeholder IMSI string, or any failure, gives the fixed "00000000" instead
				// of a CRC.
				if(strDeviceId.equals("000000000000000")){
					 hashedImsiParam = "00000000";
				}else{
					 hashedImsiParam = crc32(strDeviceId);
				}
			}catch(Exception e){
				 hashedImsiParam = "00000000";
			}
			String hasediDeviceParam;
			try{
				hasediDeviceParam = crc32(DeviceId.getDeviceId(context));
			}catch(Exception e){
				hasediDeviceParam = "00000000";
			}
			String imsiParam = "";
			try{
				// hni takes the first six IMSI characters. A null or shorter IMSI throws and falls
				// back to "000000".
				imsiParam = DeviceId.getImsi(telMan).substring(0, 6);
			}catch(Exception e){
				imsiParam = "000000";
			}
			
			// Each replaceAll just appends the hash to its prefix, so "he=" plus "9f3c21" gives
			// "he=9f3c21".
			hashedImei = (SUFFIX_PARAM1 + REPLACE_PART1).replaceAll(REPLACE_PART1, hasediDeviceParam);
			hashedImsi = (SUFFIX_PARAM2 + REPLACE_PART2).replaceAll(REPLACE_PART2, hashedImsiParam);		
			
			// get locale language
			String locale = "";
			try
			{
				// Keeps the language part, so "ja_JP" becomes "ja". A locale string shorter than
				// two characters throws and falls back to "en".
				locale = context.getResources().getConfiguration().locale.toString().substring(0,2);
			}catch(Exception e){
				locale = "en";
			}

			// get time zone name
			final Calendar calender = Calendar.getInstance(TimeZone.getDefault());

			// The zone abbreviation from pattern "z" is URL-encoded before substitution, so a form
			// such as "GMT+09:00" has its '+' and ':' escaped.
			String zoneName = (String) DateFormat.format("z", calender);
			String strLog = "timeoffset:" + zoneName;
			defaultQuery = defaultQuery.replaceAll(REPLACE_LANG, locale)
					       .replaceAll(REPLACE_REV, Integer.toString(vCode))
					       .replaceAll(REPLACE_SEV, Integer.toString(vCode))
					       .replaceAll(REPLACE_TEV, Integer.toString(vCode))
					       .replaceAll(REPLACE_HNI, imsiParam)
						   .replaceAll(REPLACE_SERVICEID, "" + ServiceFacade.getInstance().getServiceId())
					       .replaceAll(REPLACE_ZONEOFFSET_SECONDS, java.net.URLEncoder.encode(zoneName, "UTF-8"));
			query = defaultQuery;

			strLog = "query:" + defaultQuery;

			versionCode = vCode;
			strLog = "mVersionCode:" + versionCode;
			
			String versionName = "";
			// get application version
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			versionName = packageInfo.versionName;
			String gameVerCode = Integer.toString(packageInfo.versionCode);

			String defaultAgent = ClientConstants.gameUserAgent;
			// The template receives the already prefixed hashedImei and hashedImsi, not the bare
			// hashes.
			defaultAgent = defaultAgent.replaceAll(REPLACE_PART1, hashedImei)
					       .replaceAll(REPLACE_PART2, hashedImsi)
					       .replaceAll(REPLACE_PART3, Integer.toString(vCode))
					       .replaceAll(REPLACE_PART4, "" + ServiceFacade.getInstance().getServiceId())
					       .replaceAll(REPLACE_PART5, versionName)
					       .replaceAll(REPLACE_PART6, gameVerCode)
					       .replaceAll(REPLACE_PART7, ServiceFacade.getInstance().getAppId());

			userAgent = defaultAgent;
			strLog = "mUserAgent:" + userAgent;
		} catch (Exception e) {
			// Defaults used after any uncaught failure; these hashes carry no he= or hs= prefix.
			hashedImei = "00000000";
			hashedImsi = "00000000";
			query = "";
			userAgent = ClientConstants.userAgent;
		}
	}

	/**
	 * Clears the WebView cache, disk files included, once per app version. When the stored version
	 * differs or none is stored, the current version code is written before the cache is cleared,
	 * so a failed clear is not retried for that version. The secret is passed through to
	 * PrefsUtil, and all errors are swallowed.
	 */
	public static void clearWebCache(Context context, String secret) {
		try {
			PackageManager mPackgeManager = context.getPackageManager();
			String mPackageName = context.getPackageName();
			PackageInfo mPackageInfo = null;
			int iVersionCode = 0;
			mPackageInfo = mPackgeManager.getPackageInfo(mPackageName, PackageManager.GET_META_DATA);
			iVersionCode = mPackageInfo.versionCode;

			String currentVersionCode = Integer.toString(iVersionCode);
			String savedVersionCode = PrefsUtil.readString(context, "webcache_version", secret);
			
			String strLog = "save date:" + savedVersionCode;
			strLog = "now  date:" + currentVersionCode;

			if (currentVersionCode.equals(savedVersionCode) == false) {
			    PrefsUtil.writeString(context, "webcache_version", currentVersionCode, secret);
				WebView webview = new WebView(context);
				webview.clearCache(true);
			}
		} catch (Exception e) {
			String strLog = "clearWebCache error e:" + e.toString();
		}
	}

	/**
	 * Returns false when there is no active network or the lookup throws.
	 */
	public static boolean isNetworkConnected(ConnectivityManager connManager) {
		boolean isConnect = false;
		try {
			NetworkInfo info = connManager.getActiveNetworkInfo();
			if (info != null) {
				isConnect = info.isConnected();
			}
		} catch (Exception localException) {
		}
		return isConnect;
	}

	public static String getHashedImei() {
		return hashedImei;
	}

	/**
	 * Handles only the "%locale%" marker. "ja" is tested before "ko" anywhere in the locale
	 * string, so "ko_KR" gives "ko" and "fr_FR" gives "en".
	 */
	public static String replaceLocale(Context context, String urlLocal) {
		if(urlLocal.indexOf("%locale%") != -1){
			String locale = context.getResources().getConfiguration().locale.toString();
			if (locale.indexOf("ja") != -1) {
				return urlLocal.replaceAll("%locale%", "ja");
			} else if (locale.indexOf("ko") != -1) {
				return urlLocal.replaceAll("%locale%", "ko");
			} else {
				return urlLocal.replaceAll("%locale%", "en");
			}
		}else{
			return urlLocal;
		}
	}

	/**
	 * Returns the hex CRC-32 of the string's bytes in the platform default charset, without
	 * leading zeros. For example, a value of 0x00ab12cd prints as "ab12cd", so results can be
	 * shorter than eight characters.
	 */
	private static String crc32(String str) {
		byte[] bytes = str.getBytes();
		CRC32 crc32 = new CRC32();
		crc32.reset();
		crc32.update(bytes);
		return Long.toHexString(crc32.getValue());
	}

	public static String getHashedImsi() {
		return hashedImsi;
	}

	public static String getQuery() {
		return query;
	}

	public static int getVersionCode() {
		return versionCode;
	}

	public static boolean isConfigUnchanged() {
		String marketUrlConfiged = RegionUrls.getInstance().getMarketUrl(2);
		String marketUrlIni = RegionUrls.getInstance().getOriginalMarketUrl(2);
		return marketUrlConfiged.equals(marketUrlIni);
	}
}

/*
 * Moves the cookie named ryoma_app_store_session_key between the WebView CookieManager and a
 * session key saved in preferences under "local_lsik". getUrlCookie pulls that pair, spaces
 * removed, from the cookies of a URL. getKey, copyKey, setCookieFromShared and setCookieValue use
 * it to read the pair, copy it between URLs, save it, or set it. HttpConnection calls setSharedKey
 * with each Set-Cookie value it receives.
 */
package com.norratro.utils.service;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.norratro.config.RegionUrls;
import com.norratro.utils.android.PrefsUtil;

/**
 * セッションクッキーを取得する.
 * WebViewのCookieと、共有設定に保存したセッションキーとの受け渡しを行う.
 *
 * @hide
 */
public final class SessionCookies {

	/**
	 * CookieSyncManager.getInstance throws when createInstance has not run yet, so the catch
	 * creates it; a failure there is ignored.
	 */
	public static void initCookieSync(Context context) {
		try{
			CookieSyncManager.getInstance();
		}catch(Exception e) {
			try{
				CookieSyncManager.createInstance(context);
			}catch(Exception e2) {}
		}
	}

	/**
	 * CookieManagerからurlのセッションクッキーを取得する.
	 * @param context Context 共有キーの取得に使う
	 * @param url String Cookieのドメイン
	 * @param keyonly boolean セッションクッキーのキーのみ取得する場合はtrue
	 * @param isRemote セッションキーが無い場合に共有キーで補うならtrue
	 * @return セッションクッキー
	 */
	public static String getKey(Context context, String url, boolean keyonly, boolean isRemote) {

		String msg = "getKey url:"+url+" keyonly:"+keyonly+" isShared:"+isRemote;

		// With keyonly the result is only the session pair from getUrlCookie; without it, the
		// whole cookie string or "". With isRemote, a result that lacks the session name makes it
		// copy the saved key into url's cookies and look again once with isRemote false, so it
		// recurses at most one level.
		String ret = "";
		CookieManager manager = null;
		try {
			if(!keyonly) {
				manager = CookieManager.getInstance();
				ret = manager.getCookie(url);
				if(ret == null) ret = "";
			}else{
				ret = getUrlCookie(url);
			}
			if(isRemote){
				if(ret.indexOf("ryoma_app_store_session_key") == -1){
					String sharedKey = PrefsUtil.getString(context, "local_lsik", "nvme0oda4tyu3gjs");
					if(sharedKey.length() != 0){
						setCookieValue(url, sharedKey);
					}
					ret = getKey(context, url, keyonly, false);
					msg = "get retry ret:"+ret;
				}
			}
		}catch(Exception e) {
			msg = "============= getKey error :" + e.toString();
		}

		return ret;
	}

	/**
	 * Splits on ';' and keeps the last piece that contains the session name, with all spaces
	 * removed: "a=1; ryoma_app_store_session_key=x y" gives "ryoma_app_store_session_key=xy".
	 * Returns "" when there is none or on error.
	 */
	private static String getUrlCookie(String url) {
		String ret = "";
		try {
			String cookies = CookieManager.getInstance().getCookie(url);
			if(cookies == null) cookies = "";
			String sessionCookies = cookies;
			String[] cookieLine = sessionCookies.split(";");
			for(String line : cookieLine){
				int post = line.indexOf("ryoma_app_store_session_key");
				if(post != -1){
					line = line.replaceAll(" ", "");
					ret = line;
				}
			}
		}catch(Exception e) {
			String msg = "url cookie error e:" + e.toString();
		}
		return ret;
	}

	/**
	 * Copies each session pair found in other's cookies to url, adding "; Secure", only when it
	 * differs from url's current pair. Returns the last pair found, or "".
	 */
	public static String copyKey(String url, String other) {
		String key = "";
		try {
			CookieManager manager = CookieManager.getInstance();
			String otherCookie = manager.getCookie(other);
			if(otherCookie == null) {
				otherCookie = "";
			}else{
				String thisCookie = getUrlCookie(url);
				String sessionCookies = otherCookie;
				String[] cookieLine = sessionCookies.split(";");
				if( cookieLine != null ) {
					for(String line : cookieLine){
						int post = line.indexOf("ryoma_app_store_session_key");
						if(post != -1){
							line = line.replaceAll(" ", "");
							key = line;
							if(!key.equals(thisCookie)){
								String newCookie = key + "; Secure";
								String msg = "*** set cookie:" + newCookie;
								manager.setCookie(url, newCookie);
								CookieSyncManager.getInstance().sync();
							}
						}
					}
				}
			}
		}catch(Exception e) {
			String msg = "copyKey error e:" + e.toString();
		}
		return key;
	}

	public static void setCookieFromShared(Context context, String url) {
		try{
			String thisCookie = getUrlCookie(url);
			String sharedKey = PrefsUtil.getString(context, "local_lsik", "nvme0oda4tyu3gjs");
			// Saves url's session pair only when it is non-empty and differs from the saved one.
			if(thisCookie != null && thisCookie.length() != 0 && !thisCookie.equals(sharedKey)){
				PrefsUtil.putString(context, "local_lsik", thisCookie, "nvme0oda4tyu3gjs");
			}
		}catch(Exception e){
			String msg = "setCookieFormShared error :" + e.toString();
		}
	}

	/**
	 * The url argument holds a cookie header value; the first session pair in it, spaces removed,
	 * is saved, and nothing is saved when there is none.
	 */
	public static void setSharedKey(Context context, String url) {
		String msg = "setSharedKey value:" + url;
		try{
			String cookies = "";
			String sessionCookies = url;
			String[] cookieLine = sessionCookies.split(";");
			for(String line : cookieLine){
				int post = line.indexOf("ryoma_app_store_session_key");
				if(post != -1){
					line = line.replaceAll(" ", "");
					cookies = line;
					break;
				}
			}
			if(cookies.length() > 0){
				PrefsUtil.putString(context, "local_lsik", cookies, "nvme0oda4tyu3gjs");
			}
		}catch(Exception e){
			String error = "setSharedKey error:" + e.toString();
		}
	}

	/**
	 * Builds the URL from RegionUrls with argument 2 plus "jacket", and returns true when its
	 * cookies contain "jacket_session_key"; any error gives false.
	 */
	public static boolean hasJacketSession(){
		String url = RegionUrls.getInstance().getJacketUrl(2)+"jacket";
		String msg = "isJacketSessionKey:"+url;
		try {
			String cookies = CookieManager.getInstance().getCookie(url);
			if(cookies == null) cookies = "";
			if(cookies.indexOf("jacket_session_key") != -1) return true;
		}catch(Exception e){}
		return false;
	}

	/**
	 * Null or empty values, and values without the session name, are ignored. Otherwise spaces are
	 * removed and value plus "; Secure" is set only when it differs from url's current pair.
	 */
	public static void setCookieValue(String url, String value){
		try {
			CookieManager manager = null;
			manager = CookieManager.getInstance();
			if(value != null && value.length() != 0){
				String thisCookie = getUrlCookie(url);
				int post = value.indexOf("ryoma_app_store_session_key");
				if(post != -1){
					value = value.replaceAll(" ", "");
					if(!value.equals(thisCookie)){
						value = value + "; Secure";
						String msg = "*** set cookie:" + value;
						manager.setCookie(url, value);
						CookieSyncManager.getInstance().sync();
					}
				}
			}
		}catch(Exception e) {
			String msg = "copyKey error e:" + e.toString();
		}
	}

}

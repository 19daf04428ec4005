/*
 * Holds app release data read from a JSON string. The constructor only parses the text into a
 * JSONObject, and parseFields must run before the getters return anything but null or 0.
 * parseFields copies appVersion, sdkVersion, serviceMode and message from the "app" object into
 * fields.
 */
package com.norratro.ticket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリ情報のJSONを保持するデータクラス.
 */
final class AppInfo {
	/** アプリバージョン. */
	private String appVersion;
	/** 対応SDKバージョン. */
	private int sdkVersion;
	/** 配信種別. */
	private int serviceMode;
	/** メッセージ. */
	private String message;
	/** 生成元. */
	final UpdateChecker loader;
	/** JSONオブジェクト. */
	private final JSONObject json;

	/**
	 * コンストラクタ.
	 * @param  owner 生成元
	 * @param  jsonStr JsonString
	 */
	public AppInfo(UpdateChecker owner, String jsonStr) throws JSONException {
		this.loader = owner;
		this.json = new JSONObject(jsonStr);
	}

	/**
	 * JSONの app 要素から各値を読み込む.
	 */
	public final void parseFields() throws JSONException {
		// Each value is looked up again under "app". A missing key, or a missing or non-object
		// "app", throws JSONException, and any fields set before the failure keep their new
		// values.
		this.appVersion = this.json.getJSONObject("app").getString("appVersion");
		this.sdkVersion = this.json.getJSONObject("app").getInt("sdkVersion");
		this.serviceMode = this.json.getJSONObject("app").getInt("serviceMode");
		this.message = this.json.getJSONObject("app").getString("message");
	}

	public final String getAppVersion() {
		return this.appVersion;
	}

	public final int getSdkVersion() {
		return this.sdkVersion;
	}

	public final int getServiceMode() {
		return this.serviceMode;
	}

	public final String getMessage() {
		return this.message;
	}

}

/*
 * Holds the fields of one purchase in progress behind synchronized accessors, so each single read
 * or write is consistent across threads, though a read and a later write are not atomic together.
 * The setters for appId, accessToken, settlementType and itemCode reject empty strings; the other
 * string setters accept any value, null included. toString dumps every field, including itemId and
 * itemCoinQuantity, which have no getter here.
 */
package com.norratro.purchase.billing;

final class PurchaseState {
	
	synchronized final String getAppId() {
		return appId;
	}
	
	synchronized final void setCoinId(final int id) {
		Log2.logVerbose("setCoinId", id);
		coinId = id;
	}

	synchronized final void setAppId(final String str) {
		Log2.logVerbose("setAppId", str);
		// An empty string throws IllegalArgumentException and a null one throws
		// NullPointerException from length(); in both cases the old value stays.
		if ( str.length() == 0) throw new IllegalArgumentException();
		appId = str;
	}
	
	synchronized final void setChargeCoinOnly(final boolean flag) {
		Log2.logVerbose("setChargeCoinOnly", flag);
		chargeCoinOnly = flag;
	}
	
	synchronized final String getAccessToken() {
		return accessToken;
	}
	
	synchronized final void setItemId(final int id) {
		Log2.logVerbose("setItemId", id);
		itemId = id;
	}
	
	synchronized final void setAccessToken(final String str) {
		Log2.logVerbose("setAccessToken", str);
		if (str.length() == 0) throw new IllegalArgumentException();
		accessToken = str;
	}
	
	synchronized final void setSocialGame(final boolean flag) {
		Log2.logVerbose("setSocialGame", flag);
		socialGame = flag;
	}
	 
	synchronized final int getCoinId() {
		return coinId;
	}
	 
	synchronized final void setCoinIdFromString(final String str) {
		Log2.logVerbose("setCoinId", str);
		// Inverse of getCoinKey: substring(6) drops the six-character "gcoin_" prefix, so
		// "gcoin_12" sets 12. The prefix itself is not checked; input shorter than six characters,
		// or a rest that is not an integer, throws.
		coinId = Integer.parseInt(str.substring(6));
	}
	
	synchronized final String getCoinKey() {
		// For coinId 12 this returns "gcoin_12"; the default of 0 gives "gcoin_0".
		return "gcoin_" + Integer.toString(coinId);
	}
	
	synchronized final void setSettlementType(final String str) {
		Log2.logVerbose("setSettlementType", str);
		if (str.length() == 0) throw new IllegalArgumentException();
		settlementType = str;
	}

	synchronized final String getSettlementType() {
		return settlementType;
	}

	synchronized final void setItemCode(final String str) {
		Log2.logVerbose("setItemCode", str);
		if (str.length() == 0) throw new IllegalArgumentException();
		itemCode = str;
	}
	
	synchronized final String getItemCode() {
		return itemCode;
	}
	
	synchronized final void setItemCoinQuantity(final String str) {
		Log2.logVerbose("setItemCoinQuantity", str);
		itemCoinQuantity = str;
	}
	
	synchronized final void setCoinQuantity(final String str) {
		Log2.logVerbose("setCoinQuantity", str);
		coinQuantity = str;
	}
	
	synchronized final String getCoinQuantity() {
		return coinQuantity;
	}
	
	synchronized final boolean isChargeCoinOnly() {
		return chargeCoinOnly;
	}
	
	synchronized final void setPaymentId(final String str) {
		Log2.logVerbose("setPaymentId", str);
		paymentId = str;
	}
	
	synchronized final boolean isSocialGame() {
		return socialGame;
	}
	
	synchronized final String getPaymentId() {
		return paymentId;
	}
	
	synchronized final void setAppKey(final String str) {
		Log2.logVerbose("setAppKey", str);
		appKey = str;
	}
	
	synchronized final String getAppKey() {
		return appKey;
	}
	
	synchronized final void setSessionKey(final String str) {
		Log2.logVerbose("setSessionKey", str);
		sessionKey = str; 
	}
	
	synchronized final String getSessionKey() {
		return sessionKey; 
	}
	
	@Override
	public final String toString() {
		return "GgeePurchase [mAppId=" + appId + ", mAccessToken=" + accessToken
				+ ", mCoinId=" + coinId + ", mSettlementType=" + settlementType
				+ ", mItemCode=" + itemCode + ", mIsChargeCoinOnly="
				+ chargeCoinOnly + ", mIsSocialGame=" + socialGame
				+ ", mItemCoinQuantity=" + itemCoinQuantity + ", mCoinQuantity="
				+ coinQuantity + ", mItemId=" + itemId + ", mPaymentId="
				+ paymentId + ", mAppKey=" + appKey + ", mSessionKey="
				+ sessionKey + "]";
	}

	private String appId = "";
	private String accessToken = "";
	private int coinId = 0;
	private String settlementType = "";
	private String itemCode = "";
	private boolean chargeCoinOnly = false;
	private boolean socialGame = false;
	private String itemCoinQuantity = "";
	private String coinQuantity = "";
	private int itemId = 0;
	private String paymentId = "";
	/**
	 * Unlike the other strings this field has no initializer, so it is null until setAppKey runs,
	 * and toString prints "null".
	 */
	private String appKey;
	private String sessionKey = "";
	
}

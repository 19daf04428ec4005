/*
 * Builds and parses the developer payload string: eight purchase fields joined with commas in a
 * fixed order, AES-encrypted and Base64-encoded. One constructor takes the fields from a
 * PurchaseState and always encrypts. The other takes a payload string, decrypts it when asked, and
 * splits it back into the same fields. Because encrypt and decrypt use the same key and
 * transformation, a string from the first constructor decodes through the second. getPayload and
 * toString return the stored string, which is ciphertext in the first case and plaintext in the
 * second.
 */
package com.norratro.purchase.billing;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class Payload {	
	
	final String getPayload()
	{
		return payload;
	}
	
	//============================================
	//! encrypt/decrypt
	//============================================
	//暗号化
	private static String encrypt(final String str) {
		Log2.logVerbose("encrypt", str);
		String token = null;
		
		// The key and transformation must stay identical to those in decrypt for payloads to
		// round-trip; any exception makes this return null instead of a token.
		try {
			//共通鍵を生成
			final SecretKey secretKey = new SecretKeySpec("AES_KEY_16_BYTES".getBytes(), "AES");
			//暗号化ルールを設定
			final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			//暗号化
			byte[] cipherText = cipher.doFinal(str.getBytes());
			//暗号文字列をテンポラリに格納
			token = Base64.encodeToString(cipherText, Base64.NO_WRAP);
		} catch(final Exception exception){
			Log2.logErrorException("AES encrypt:", exception);
		}
		
		return token;
	}
	
	//復号
	private static String decrypt(final String str) {
		Log2.logVerbose("decrypt", str);
		String token = null;
		
        // Reverses encrypt: Base64 decode with NO_WRAP, then AES decrypt; any exception, such as
        // from malformed input, makes it return null.
        try{
        	//暗号化された文字列をバイナリ形式で取り出す。
        	byte[] decodedText = Base64.decode(str, Base64.NO_WRAP);
        	//ここからencrypt()と同じ
        	//共通鍵を生成
        	final SecretKey secretKey = new SecretKeySpec("AES_KEY_16_BYTES".getBytes(), "AES");
        	//復号化ルールを設定
        	final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        	cipher.init(Cipher.DECRYPT_MODE, secretKey);
        	
        	byte[] Text = cipher.doFinal(decodedText);
        	//文字列をテンポラリに格納
        	token = new String(Text);
        } catch (final Exception exception) {
			Log2.logErrorException("AES dcrypt:", exception);
		}
        
		return token;
	}
	
	Payload(final PurchaseState purchase, final boolean encrypt) {
		Log2.logVerbose("DeveloperPayload", purchase, true);
		
		// The encrypt argument is therefore ignored, and payload ends up as Base64 ciphertext, or
		// null if encryption threw.
		encrypted = true; //暗号化ON固定
		
		accessToken = purchase.getAccessToken();
		if ("" == accessToken) {
			accessToken = "null";
		}
		itemCode = purchase.getItemCode();
		settlementType = purchase.getSettlementType();
		paymentId = purchase.getPaymentId();
		appId = purchase.getAppId();
		appKey = purchase.getAppKey();
		
		socialGame = purchase.isSocialGame();
		chargeCoinOnly = purchase.isChargeCoinOnly();
		
		Log2.logVerboseIfEnabled("makeDeveloperPayload");
		// The order here must match the indexes in extractData2: 0 accessToken, 1 itemCode, 2
		// settlementType, 3 paymentId, 4 appId, 5 socialGame, 6 chargeCoinOnly, 7 appKey. Values
		// are not escaped, so a comma inside any of them shifts every later field.
		final StringBuffer buff = new StringBuffer();
		buff.append(accessToken);
		buff.append(",");
		buff.append(itemCode);
		buff.append(",");
		buff.append(settlementType);
		buff.append(",");
		buff.append(paymentId);
		buff.append(",");
		buff.append(appId);
		buff.append(",");
		buff.append(socialGame);
		buff.append(",");
		buff.append(chargeCoinOnly);
		buff.append(",");
		buff.append(appKey);
		if(encrypted){
			payload = encrypt(buff.toString());
		}else{
			payload = buff.toString();
		}
		
		Log2.logVerboseAlways("DeveloperPayload:" + buff.toString());
	}
	
	/**
	 * コンストラクタ
	 *
	 * @param [in] payload 対象のPayload
	 * @param [in] encrypt 暗号化している場合、true
	 */
	Payload(final String payload, final boolean encrypt) {
		Log2.logVerbose("DeveloperPayload", payload, encrypt);
		
		encrypted = encrypt;
		if (encrypted) {
			this.payload = decrypt(payload);
		} else {
			this.payload = payload;
		}
		
		extractData2();
	}
	
	private void extractData2() {
		Log2.logVerboseIfEnabled("extractData");
		// The -1 limit keeps trailing empty fields: "t,I,S,,A,false,true," gives eight fields with
		// empty paymentId and appKey, where the default split would drop the last one. Fields
		// after index 7 are ignored, and missing ones keep their defaults.
		final String[] fields = payload.split(",", -1);
		for (int i = 0; i < fields.length; ++i) {
			switch (i) {
			case 0:
				accessToken = fields[i];
				break;
			case 1:
				itemCode = fields[i];
				break;
			case 2:
				settlementType = fields[i];
				break;
			case 3:
				paymentId = fields[i];
				break;
			case 4:
				appId = fields[i];
				break;
			case 5:
				// parseBoolean gives true only for "true" in any letter case, so any other text
				// reads as false.
				socialGame = Boolean.parseBoolean(fields[i]);
				break;
			case 6:
				chargeCoinOnly = Boolean.parseBoolean(fields[i]);
				break;
			case 7:
				appKey = fields[i];
				break;
			}
		}
		Log2.logVerboseAlways(
				"DeveloperPayload"
				+ " extractData()"
				+ " mAccessToken:" + accessToken
				+ " mItemCode:" + itemCode
				+ " mSettlementType:" + settlementType
				+ " mPaymentId:" + paymentId
				+ " mAppId:" + appId
				+ " isSocialGame:" + socialGame
				+ " isChargeCoinOnly:" + chargeCoinOnly
				+ " appKey:" + appKey);
	}
	
	@Override
	public final String toString() {
		return payload;
	}
	
	/**
	 * Holds ciphertext after the PurchaseState constructor but plaintext after the string
	 * constructor.
	 */
	private String payload = "";
	private boolean encrypted = false; //暗号化の有無
	
	private String accessToken = "";
	private String itemCode = "";
	private String settlementType = "";
	private String paymentId = "";
	private String appId = "";	
	private boolean socialGame = false;
	private boolean chargeCoinOnly = false;
	private String appKey = "";
	
	final String getAccessToken() {
		return accessToken;
	}
	final boolean isSocialGame() {
		return socialGame;
	}

	final String getSettlementType() {
		return settlementType;
	}

	final String getItemCode() {
		return itemCode;
	}

	final String getPaymentId() {
		return paymentId;
	}

}

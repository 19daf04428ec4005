/*
 * Each constant names a class in this package that ExtensionManager creates by reflection, in
 * declaration order. A constant without a class of exactly that name is logged and skipped, and
 * lookups by that name then return null.
 */
package com.galsanix.vividruntime.launcher.extension;

public enum Extensions {
	MyAlarm, 			// 01. Alarm設定類
	MyFacebook,			// 02. Facebook関係
	MyDialog,			// 03. ダイアログ関係
	MyScreen, 			// 04. 画面特殊処理
	MyMovie, 			// 05. 動画再生
	MyCamera, 			// 06. カメラ
	MyAvatar, 			// 07. アバター
	MyBilling, 			// 08. インアプ決裁
	MyDevice, 			// 09. デバイス系
	MyDeviceUtil, 		// 10. デバイス系続き、ストレージ系
	MyFont, 			// 11. フォント系
	MyGgee, 			// 12. 広告系
	MyImagePicker, 		// 13. Activity呼び出し系
	MyLaunch, 			// 14. Activity呼び出し系（パッケージアプリ起動系
	MyLocation, 		// 15. 位置情報取得系
	MyMovieBridge, 		// 16. 動画再生（Full Screen
	MyTextInput, 		// 17. TextInput Widget
	MyPopup,			// 18. アプリ特殊処理
	MySensor, 			// 19. センサー系
	MyErrorDialog		// 20. エラーのダイアログ関係
}

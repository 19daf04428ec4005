/*
 * Asks the server for this app's version info and decides whether the app may go on. checkUpdate
 * builds the versionInfo URL, fetches the body with fetchResponse and parses it with AppInfo. If
 * the server's app version or SDK version is above the installed one, a dialog that cannot be
 * cancelled sends the user to the market and finishes the Activity. Otherwise a nonzero service
 * mode shows a maintenance dialog whose button finishes it. Dialogs are posted with runOnUiThread,
 * and checkUpdate returns false only when one was posted.
 */
package com.norratro.ticket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.norratro.config.RegionUrls;
import com.norratro.config.ResourceLookup;
import com.norratro.config.ServiceFacade;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.HttpConnection;

import java.io.ByteArrayOutputStream;

/**
 * アプリ・SDKのバージョンとメンテナンス状態の確認
 */
public final class UpdateChecker {
	/**
	 * fetchResponse
	 * 
	 * @return レスポンス内容
	 */
	private static String fetchResponse(Activity context, String url) {
		// Returns the whole UTF-8 body of a 2xx response. It returns an empty string when connect
		// fails, when the status is not 2xx, or when anything throws.
		String data = "";

		try {
			HttpConnection conn = new HttpConnection(0);
            conn.setTag(-1);
            conn.setContext(context);
            conn.setTimeouts(5000, 10000);
            // connect returns 0 on success; any other value skips the request entirely.
            int result = conn.connect(url, 0, 0);
            if( result != 0 ){
            	RuntimeLog.logDebug( "httpUtil init error" );
            	return data;
            }
			conn.execute();
			if( conn.getResponseCode() / 100 == 2 ){

				ByteArrayOutputStream ba = new ByteArrayOutputStream();
				// The chunks are gathered as bytes and decoded once at the end, so a multi-byte
				// character split across two chunks is still decoded whole.
				while(conn.getReadSize() > 0) {
					ba.write( conn.getBody() );
					conn.readChunk();
	            }
				data = new String( ba.toByteArray(), "UTF-8" );
			}
		} catch (Exception e) {
			RuntimeLog.logErrorWithThrowable("getResponse error", e);
		}

		return data;
	}
	/**
	 * Strips every non-digit from the installed versionName and compares the rest as one integer.
	 * For example, "2.1.5" gives 215, which counts as outdated when majorSdkVer is 216 or more. A
	 * name with no digits, or one too long for an int, throws; this is logged and counts as up to
	 * date.
	 */
	private static boolean isSdkVersionOutdated( Activity activity, int majorSdkVer ){
		boolean updateNeeded = false;
		try {
			RuntimeLog.logDebug("isUpdateSdkVersion: " + majorSdkVer);
			String pkgName = activity.getPackageName();
			String pkgVersionName = activity.getPackageManager().getPackageInfo(pkgName,
					PackageManager.GET_META_DATA).versionName;
			String dlrSdkVersion = pkgVersionName.replaceAll("[^0-9]", "");
			
			int sdkVersion = Integer.parseInt( dlrSdkVersion );
			RuntimeLog.logDebug("sdkVersion: " + sdkVersion );
			
			if (sdkVersion < majorSdkVer) {
				updateNeeded = true;
			}
		} catch (Exception e) {
			RuntimeLog.logErrorWithThrowable("isUpdateSdkVersion error", e);
		}
		
		return updateNeeded;
	}
	/**
	 * Compares the installed versionCode with the server value. A null or empty value becomes 0,
	 * so it never marks a non-negative versionCode as outdated. For example, server "12" against
	 * versionCode 11 gives true. A value that is not a number is logged and gives false.
	 */
	private static boolean isAppVersionOutdated( Activity activity, String appVersion ){
		boolean updateNeeded = false;
		try {
        	RuntimeLog.logDebug("isUpdateAppVersion: " + appVersion);
        	int appVer = 0;
        	
			if( appVersion == null || appVersion.length() == 0 ){
				appVer = 0;
			} else {
				appVer = Integer.parseInt(appVersion);
			}

			String pkgName = activity.getPackageName();
			PackageInfo packageInfo = activity.getPackageManager()
					.getPackageInfo( pkgName, PackageManager.GET_META_DATA);

	    	int versionCode = packageInfo.versionCode;
            RuntimeLog.logDebug( "packageInfo.versionCode: " + versionCode);

            if (versionCode < appVer) {
            		updateNeeded = true;
            }
        } catch (Exception e) {
        	RuntimeLog.logErrorWithThrowable( "isUpdateAppVersion error", e);
        }
		return updateNeeded;
    }
	/**
	 * checkUpdate
	 * 
	 * @param activity
	 * @return 更新・メンテナンスのダイアログを出した場合はfalse
	 */
	public final boolean checkUpdate( final Activity activity ) {
		// Any exception while the URL is built or the response is parsed ends at the outer catch
		// and returns true, so a failed check lets the app continue.
		try {
			final StringBuilder url = new StringBuilder();
			url.append(RegionUrls.getInstance().getJacketUrl(1));
			url.append("jacket/1.0.0/rest/versionInfo/");
			url.append(ServiceFacade.getInstance().getServiceId());
			url.append("/");
			url.append(ServiceFacade.getInstance().getAppId());
			
			RuntimeLog.logDebug("check url:" + url);
			
			String response = fetchResponse(activity, url.toString());
			RuntimeLog.logDebug("json:" + response);
			
			final AppInfo appInfo = new AppInfo(this, response);
			appInfo.parseFields();
			// The non-short-circuit | runs both checks, so both versions are always logged; if
			// either is outdated, the market dialog is shown.
			if( isAppVersionOutdated(activity, appInfo.getAppVersion() )
				| isSdkVersionOutdated(activity, appInfo.getSdkVersion())){
				activity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
							// The dialog cannot be cancelled and its key listener consumes the
							// search key, so the dialog can only be left through its button.
							dialog.setCancelable(false);
							dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
									if( keyCode == android.view.KeyEvent.KEYCODE_SEARCH ){
										return true;
									} else {
										return false;
									}
								}
							});
							// The %%market_name%% token in the resource string is replaced with
							// the market name, which also labels the button.
							dialog.setMessage(activity.getString(ResourceLookup.getInstance()
									.getResourceId("string", "ggee_ticket_loader_init_error"))
									.replaceAll("%%market_name%%", ServiceFacade.getInstance().getMarketName()));
							dialog.setPositiveButton( ServiceFacade.getInstance().getMarketName(), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface param,
										int which) {

									Intent intent = new Intent(Intent.ACTION_VIEW, Uri
											.parse(ServiceFacade.getInstance().getMarketSearchBase() + activity.getPackageName()));
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									// An SDK_INT above 10 means API 11 or later, where
									// FLAG_ACTIVITY_CLEAR_TASK is available; combined with
									// NEW_TASK, it starts the market in a cleared task.
									if( Build.VERSION.SDK_INT > 10 ){
										// 3.0 over
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
									}
									activity.startActivity(intent);
									// The checking Activity is finished once the market is
									// started, so the outdated app does not continue.
									activity.finish();
								}
							});
							dialog.show(); 
	
						} catch (Exception e) {
							RuntimeLog.logException(e);
						}
					}
				});
				// Returns as soon as the dialog is posted; the dialog itself appears later on the
				// UI thread.
				return false;
			} 
			else {
				
				// Any nonzero service mode is treated as maintenance; only 0 lets the app go on.
				if( appInfo.getServiceMode() != 0 ){
					
					activity.runOnUiThread(new Runnable() {
						public void run() {
							try{
								LayoutInflater inflater = activity.getLayoutInflater();
								View layout = inflater.inflate(ResourceLookup.getInstance()
										.getResourceId("layout", "ggee_maintenance_layout"), null);
	
								AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
								dialog.setCancelable(false);
								dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
									@Override
									public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
										if( keyCode == android.view.KeyEvent.KEYCODE_SEARCH ){
											return true;
										} else {
											return false;
										}
									}
								});
								dialog.setMessage(appInfo.getMessage());
								dialog.setView(layout);
								// The button only finishes the Activity; there is no retry from
								// this dialog.
								dialog.setPositiveButton(ResourceLookup.getInstance().getResourceId("string", "ggee_MainFinish_OKButton"),
										new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface param,
											int which) {
										activity.finish();
									}
								});
								AlertDialog dlg = dialog.create();
								dlg.show();
							}
							catch( Exception e ){
								RuntimeLog.logException(e);
							}
						}
					});
					return false;
				
				} else {
					return true;
				}
			}
		} catch (Exception e) {
			RuntimeLog.logErrorWithThrowable("check AppVersion error", e);
		}
		
		// Reached only after an exception, so a check that could not complete is treated as
		// passed.
		return true;
	}
}

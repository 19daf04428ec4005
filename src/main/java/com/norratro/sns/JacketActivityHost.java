/*
 * Host callbacks for JacketActivity. URL and page messages launch the market or the game, a
 * restart finishes the activity, and avatar start opens the install activity. Avatar reset wipes
 * the app's databases, cache, preferences and cookies, then shows a completion dialog. The
 * remaining five callbacks are empty.
 */
package com.norratro.sns;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.norratro.config.ResourceLookup;
import com.norratro.utils.FileUtils;
import com.norratro.utils.android.ErrorDialogs;
import com.norratro.utils.android.PrefsUtil;
import com.norratro.utils.android.RuntimeLog;

import java.io.File;

public final class JacketActivityHost extends SnsGameHost {

	final JacketActivity activity;

	public JacketActivityHost(JacketActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onGameReady() {
	}

	@Override
	public final void onUrlMessage(String url) {
		activity.launchMarket(url);
	}

	@Override
	public final void onOpenPurchaseView(String paymentId, String appId, String price) {
	}

	@Override
	public final void onRestart() {
		activity.finish();
	}

	@Override
	public final void onPageUrl(String url) {
		activity.launchGame(url);
	}

	@Override
	public final void onBack() {
	}

	@Override
	public final void onRefresh() {
	}

	@Override
	public final void onAvatarReset() {
		// The result is set before the wipe so it stays in place even if a later step throws and
		// the catch skips the rest.
		activity.setResult(131080);

		// DBとキャッシュを消去し、「アンインストールが完了しました」と表示する。

		try {
			RuntimeLog.logDebug("resetAccount start");

			// getApplicationInfo throws if the package is not found; any failure here or later
			// jumps to the empty catch, and the steps after it are not run.
			ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0);
			// Both paths sit directly under the app data directory and end in a separator, for
			// example dataDir/databases/ and dataDir/cache/.
			String dbPathStr = appInfo.dataDir.concat(File.separator).concat("databases").concat(File.separator);
			String cachePathStr = appInfo.dataDir.concat(File.separator).concat("cache").concat(File.separator);

			// データベースを無にします。
			File databaseFile = new File(dbPathStr);
			FileUtils.deleteRecursively(databaseFile);

			// キャッシュディレクトリを丸ごと消去します。
			File cacheDirectoryFile = new File(cachePathStr);
			FileUtils.deleteRecursively(cacheDirectoryFile);

			PrefsUtil.clear(activity);

			ErrorDialogs.showMessageDialog(activity, activity, activity.getString(ResourceLookup.getInstance().getResourceId(
					"string", "ggee_ticket_rpk_all_uninstall_complete")), true, null);

			// Cookies are cleared only on API level 19 and above; on lower levels they survive the
			// reset.
			if (android.os.Build.VERSION.SDK_INT >= 19) {
				CookieManager.getInstance().removeSessionCookie();
				CookieManager.getInstance().removeAllCookie();
				CookieSyncManager.getInstance().sync();
			}

		} catch (Exception e) {
			// ignore
		}

	}

	@Override
	public final void onSettingsOpen() {
	}

	@Override
	public final void onAvatarStart() {
		activity.launchInstallActivity();
	}

}

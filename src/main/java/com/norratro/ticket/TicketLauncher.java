/*
 * Starts game-related apps through intents on the constructor's context, leaving
 * launchAvatarPlatform and setPlayable to subclasses. launchGame sends this service's own app id
 * to the avatar platform and any other id to launchDirectRuntime, which opens a scheme URI for the
 * game. If that start throws, an in-app launch first tries a trial web game on some services;
 * otherwise it falls back to the market page from launchDirectMarket.
 */
package com.norratro.ticket;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.norratro.config.ServiceFacade;
import com.norratro.utils.android.PackageUtils;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackerFacade;
import com.norratro.webgame.TrialActivity;

/**
 * チケットプラットフォームアプリまたはアバタープラットフォームアプリを起動する.
 */
public abstract class TicketLauncher implements LaunchHandler {
	/** コンテキスト. */
	private Context context;

	/**
	 * コンストラクタ.
	 * @param ctx context
	 */
	protected TicketLauncher(final Context ctx) {
		super();
		this.context = ctx;
	}

	/**
	 * 対象のサービスであればお試しWebゲームを起動します.
	 * @param appid appid
	 * @return true 起動した
	 */
	private boolean launchTrialWebGame(final String appid) {
		try {
			// ServiceFacade.getInstance()にてServiceIdを確認
			int sid = ServiceFacade.getInstance().getServiceId();
			// Only service ids 1, 6, 11 and 12 open the trial activity. Any other id, or an
			// exception, returns false so the caller falls back to the market.
			if (sid == 1 || sid == 6 || sid == 11 || sid == 12) {
				// お試しWebゲームを起動
				Intent i = new Intent(context, TrialActivity.class);
				i.putExtra("appid", appid);

				TrackerFacade.trackPageView(appid + "/start_inapp_webgame");
				context.startActivity(i);
				return true;
			}
		} catch (Exception e) {
			RuntimeLog.logErrorWithThrowable("launchDirectWebGame error", e);
		}
		return false;
	}


	/**
	 * Webマーケットを起動します.
	 * @param appid アプリケーションID
	 * @param params 起動パラメータ
	 */
	@Override
	public final void launchDirectMarket(final String appid, final String[] params) {
		try {
			RuntimeLog.logDebug("launchDirectMarket:" + appid);

			Intent i;

			// The service's own app id searches the market for this package name. Any other id is
			// appended to the ticket loader package base, giving search base + package base +
			// appid.
			if (ServiceFacade.getInstance().getAppId().equals(appid)) {
				// 自アプリのマーケットページ
				i = new Intent(Intent.ACTION_VIEW,
						Uri.parse(ServiceFacade
								.getInstance().getMarketSearchBase() + this.context.getPackageName()));
			} else {
				// ゲームのマーケットページ
				String ticket = PackageUtils.getTicketLoaderPackageBase(context);
				i = new Intent(Intent.ACTION_VIEW,
						Uri.parse(ServiceFacade
								.getInstance().getMarketSearchBase()
								+ ticket
								+ appid));
			}
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_ACTIVITY_CLEAR_TASK exists only from API level 11, hence the check for versions
			// above 10.
			if (Build.VERSION.SDK_INT > 10) {
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			if (params != null) {
				i.putExtra("arguments", params);
			}
			this.context.startActivity(i);

		} catch (Exception e) {
		}
	}

	/**
	 * ゲームアプリ直接起動処理.
	 * @param appId 起動 AppID
	 * @param param 起動パラメータ
	 */
	@Override
	public final void launchDirectRuntime(final String appId, final String[] param) {

		boolean isInApp = false;
		String[] params = param;
		try {
			if (params != null) {
				for (String prm : params) {
					if (prm.equals("playtype=inapp")) {
						// inapp起動

						isInApp = true;
						// Finding "playtype=inapp" drops all parameters, so none go with the
						// runtime intent or with the market fallback.
						params = null;
					}
				}
			}
		} catch (Exception e) {
			RuntimeLog.logErrorWithThrowable("params error", e);
		}


		try {
			RuntimeLog.logDebug("launchDirectRuntime:" + appId);

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(ServiceFacade.getInstance().getScheme() + "://launch/" + appId + "/"));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("playtype", "direct");
			if (params != null) {
				i.putExtra("arguments", params);
			}

			this.context.startActivity(i);

		} catch (Exception e) {
			// Reached when the start throws, e.g. ActivityNotFoundException when no app handles
			// the URI. A trial web game is tried only for in-app launches, and the market page is
			// the last resort.
			if (isInApp && launchTrialWebGame(appId) == true) {
				// Webゲームを起動済み
			} else {
				launchDirectMarket(appId, params);
			}
		}
	}

	/**
	 * ゲーム起動.
	 * @param appId アプリID
	 * @param params パラメータ
	 */
	@Override
	public final void launchGame(final String appId, final String[] params) {
		if (ServiceFacade.getInstance().getAppId().equals(appId)) {
			this.launchAvatarPlatform();
		} else {
			this.launchDirectRuntime(appId, params);
		}
	}

}

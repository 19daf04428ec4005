/*
 * Hosts the ticket screens in a WebView and links them to the game controller and the page
 * scripts. initialize must run before any page load: it stores the controller and launcher, builds
 * the POST body, and registers this view's listeners with the GameController. The controller then
 * calls back into loadUrlListener to switch screens, into errorCodeListener to record a code, and
 * into updateListener to ask about updates. Page JavaScript reaches the app through the
 * VIVIDRuntimeJsObj bridge registered as "vividruntime", whose page loads are posted to the shared
 * handler. The back key walks the WebView history or finishes the host Activity.
 */
package com.norratro.ticket;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.norratro.config.ResourceLookup;
import com.norratro.config.ServiceFacade;
import com.norratro.ticket.support.LocaleUrlResolver;
import com.norratro.utils.FileUtils;
import com.norratro.utils.android.ErrorDialogs;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.android.UninstallConfirmDialog;
import com.norratro.utils.noProguardInterface;
import com.norratro.utils.service.DeviceId;
import com.norratro.utils.service.DeviceTokenClient;
import com.norratro.utils.service.ParamSigner;
import com.norratro.utils.service.TrackerFacade;
import com.norratro.utils.service.TrackingParams;

import java.io.File;

/**
 * 伝票型のWebView
 */
public class TicketLoaderWebView extends WebView {
	/**
	 * These are fixed when the class is initialized, so a later change to the ServiceFacade server
	 * or login address is not seen here.
	 */
	private static final String	baseUrl		= ServiceFacade.getInstance().getServerAddress();
	private static final String	loginUrl		= ServiceFacade.getInstance().getLoginUrl();
	private static final String trialOvertimeUrl	= baseUrl + "view/ticket/trialOvertime.html";

	/**
	 * Set only by initialize; loadMenu, load type 0 and the bridge's game launch call it, so
	 * initialize must have run first.
	 */
	LaunchHandler launcher;
	/* JS -> app に渡すGame Controller */
	GameController				controller;

	/**
	 * Sent in the POST body and passed to the find-more-games URL builder when no package is
	 * configured.
	 */
	String						applicationId;

	/**
	 * Armed by a fresh back-key down (repeat count 0) and cleared by the next up, so an up whose
	 * down this view never saw is ignored.
	 */
	protected boolean			backPressed	= false;

	/**
	 * Kept so shouldPreventBack and ticket_updateUserInfo can ask about the client's error and
	 * auto-login state.
	 */
	TicketWebViewClient		webClient	= null;

	/**
	 * Bound to the Looper of the thread that constructs the view; bridge calls and controller
	 * callbacks post their page loads and dialogs through it.
	 */
	Handler						handler		= new Handler();

	/**
	 * Tracking query built by initialize and used as the body of every POSTed load.
	 */
	private String				postData;
	/**
	 * Starts empty so that a load before initialize appends nothing; initialize replaces it with
	 * the encoded Intent parameters.
	 */
	private String				extraParams	= "";

	/**
	 * Only installs the client and focus behaviour here; JavaScript, the user agent, the chrome
	 * client and the bridge are set in initialize.
	 */
	public TicketLoaderWebView(Context context) {
		super(context);
		webClient = new TicketWebViewClient();
		setWebViewClient(webClient);
		setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		requestFocus();
		setFocusable(true);
		setClickable(true);
	}

	/**
	 * Chooses the load method from the parsed host: a URL whose host is empty is loaded directly,
	 * and any other URL is POSTed with postData and extraParams joined by "&". For example, "a=1"
	 * and "b=2" give "a=1&b=2". Any exception is logged as a wrong url and the current page stays.
	 */
	private void loadPage(String url) {
		String logMsg = "loadUrl url:" + url;
		try {
			String data = postData;
			try {
				// The extra parameters are joined only when there are some, so the body never ends
				// with a bare "&".
				if( extraParams.length() > 0 ){
					data = data + "&" + extraParams;
				}
			} catch( Exception e ){
				// 追加のパラメータ
			}
			String dataMsg = "post data:" + data;

			Uri urlUri = Uri.parse(url);
			String host = urlUri.getHost();
			// baseUrlだけの場合
			if (host.length() == 0) {
				super.loadUrl(url);

			} else {
				super.postUrl(url, org.apache.http.util.EncodingUtils.getBytes(
						data, "BASE64"));
			}
		} catch (Exception e) {
			RuntimeLog.logDebug("wrong url: " + e.getMessage());
		}
	}

	/**
	 * Returns true while the web client is showing an error, so back finishes the Activity instead
	 * of returning into the failed page. If the client cannot be asked, the failure is logged and
	 * counts as false.
	 */
	private boolean shouldPreventBack() {
		boolean ret = false;

		try {
			ret = webClient.isErrorShown();
		} catch (Exception e) {
			RuntimeLog.logError(e.toString());
		}
		
		return ret;
	}

	/**
	 * Load Login
	 */
	public final void loadLogin(){
		// The login page has a host, so it goes through the POST branch of loadPage with the
		// tracking data.
		RuntimeLog.logDebug("loadLogin");
		loadPage(loginUrl);
	}
	
	/**
	 * initialize
	 */
	public final void initialize(Intent intent, String applicationId, ProgressBar progressBar, GameController controller, LaunchHandler launcher) {
		// Must be called once, before loadLogin, loadMenu or any controller callback. The fields
		// set here are read by almost every other method, and the bridge is added before any page
		// can call it.
		this.applicationId = applicationId;
		this.controller = controller;
		this.launcher = launcher;
		
		String userAgent = TrackingParams.getUserAgent();
		String userAgentMsg = "userAgent :" + userAgent;

		getSettings().setJavaScriptEnabled(true);
		// LOAD_NO_CACHE makes every load go to the network rather than to a cached copy.
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		getSettings().setUserAgentString(userAgent);

		setWebChromeClient(new TicketChromeClient(progressBar));
		// Page scripts see the bridge as the global object "vividruntime"; the bridge holds this
		// view so it can post work to the view's handler.
		addJavascriptInterface(new VIVIDRuntimeJsObj(this), "vividruntime");

		// post data作成
	    TelephonyManager tMgr = (TelephonyManager)this.getContext().getSystemService(android.content.Context.TELEPHONY_SERVICE);

	    // Joins the tracking query, the device ids and the application id into one form-style
	    // body, such as "q&imei=X&applicationId=Y&imsi=Z". The values are appended as they are
	    // returned.
	    postData = TrackingParams.getQuery() 
	    		+ "&imei=" + DeviceId.getDeviceId(getContext())
	    		+ "&applicationId=" + applicationId 
	    		+ "&imsi=" + DeviceId.getImsi(tMgr);

		// The extra parameters come from the launching Intent and the locale root's data
		// directory. They are encoded once here and then reused on every load.
		String dataPath = LocaleUrlResolver.resolveRootDir(getContext()) + "/data";
		extraParams = TrackingParams.encodeParams(
			ServiceFacade.getInstance().getTicketAddPostData( intent, dataPath )
		);

		// The listeners are registered last, after postData and extraParams exist, so a callback
		// that loads a page always has the full body.
		controller.setListeners(loadUrlListener, errorCodeListener);
		controller.setGameStateListener(updateListener);
	}
	
	/**
	 * In jacket mode this only tracks a page view and passes ok to launcher.setPlayable; no page
	 * is loaded. Otherwise it may start the trial download, checks the shortcut dialog, turns on
	 * auto update and loads the localized menu. The ok flag is used only in jacket mode.
	 */
	public final void loadMenu(boolean ok) {
		RuntimeLog.logDebug("loadMenu");

		if (ServiceFacade.getInstance().isJacket()) {
			TrackerFacade.trackPageView("sns");
			launcher.setPlayable(ok);
		} else {
			if (ServiceFacade.getInstance().isRoTrial()) {
				// The download starts here only when isRoTrial is set and the controller reports a
				// trial.
				if (controller.isTrial()) {
					controller.download();
				}
			}
			
			LocaleUrlResolver.checkShortcutDialog(this.getContext(), handler);
	
			controller.autoUpdate(true);
			// The asset path carries a %locale% placeholder that is handed to
			// LocaleUrlResolver.localize.
			final String url = LocaleUrlResolver.localize(this.getContext(),
					"file:///android_asset/ggee/webview/%locale%/view/menu.html");
			loadPage(url);
		}
	}

	public final void showMenu(){
		// Always passes true, so in jacket mode the launcher is marked playable.
		loadMenu(true);
	}
	
	
	/**
	 * Listener
	 * @see GameController
	 */
	private LoadUrlListener loadUrlListener = new LoadUrlListener() {

		/**
		 * Webページのロード遷移
		 * 
		 * @param type
		 *            ロード先の種類
		 */
		@Override
		public final void onLoadType(final int type) {
			// Maps controller load types to screens: 1 shows the menu, 2 shows the error page, 3
			// shows the download-cancel page, and 0 launches the avatar platform. Any other value
			// does nothing. UI work goes through handler, so it runs on the handler's thread
			// whatever thread the controller calls from.
			try {
				RuntimeLog.logDebug("GameDataListener.OnloadUrlListener type:" + type);

				switch (type) {
				case 1:
					handler.post(new Runnable() {
						@Override
						public void run() {
							showMenu();
						}
					});
					break;

				case 2:
				case 3:
					// With settings disabled, types 2 and 3 both show the same update-error
					// dialog, and break leaves the switch before any page is chosen.
					if (!controller.isSettingEnabled()) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								ErrorDialogs
								.showMessageDialog(
										null,
										getContext(),
										getContext().getString(
												ResourceLookup.getInstance().getResourceId("string", "ggee_ticket_rpk_update_error")), 
										false, null);
							}
						});
						break;
					}
					if (type == 2) {
						final String url = LocaleUrlResolver.localize(
							getContext(),
							"file:///android_asset/ggee/webview/%locale%/view/error.html");
						handler.post(new Runnable() {
							@Override
							public void run() {
								loadPage(url);
							}
						});
					} else if (type == 3) {
						final String url = LocaleUrlResolver.localize(getContext(),
							"file:///android_asset/ggee/webview/%locale%/view/download_cancel.html");
						handler.post(new Runnable() {
							@Override
							public void run() {
								loadPage(url);
							}
						});
					}
					break;

				// Unlike the other types, type 0 calls the launcher on the calling thread and not
				// through handler.
				case 0:
					launcher.launchAvatarPlatform();
					break;
				}
			} catch (Exception e) {
				// Any exception is logged with the type and swallowed, so the controller never
				// sees it.
				RuntimeLog.logError("load error type:" + type + " e:"
						+ e.toString());
			}
		}
	};

	private ErrorCodeListener errorCodeListener = new ErrorCodeListener() {

		/**
		 * エラーコードの保持
		 * 
		 * @param errorCode
		 */
		@Override
		public final void onErrorCode( int errorCode ) {
			// Only the most recent code is kept; JavaScript reads it through
			// ticket_getDownloadApplicationGetLastErrorCode.
			lastErrorCode = errorCode;
		}
	};

	/**
	 * Stays 0 until the controller reports an error, and each new code overwrites the last.
	 */
	int lastErrorCode = 0;
	
	private GameStateListener updateListener = new GameStateListener() {
		@Override
		public void onPlayGameClickable(boolean clickable) {
		}

		/**
		 * 自動更新の確認ダイアログを表示
		 */
		@Override
		public void onAutoUpdate() {
			// The update starts only on OK, and any exception from startUpdate is dropped.
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					try {
						controller.startUpdate();
					} catch (Exception e) {
					}
				}
			};

			// The dialog is shown directly rather than through handler, so onAutoUpdate has to be
			// called on the UI thread.
			new UninstallConfirmDialog(
					getContext(),
					ResourceLookup
							.getInstance()
							.getResourceId("string",
									"ggee_ticket_rpk_update_confirm"),
					okListener, null).show();
			RuntimeLog.logDebug("isAutoUpdate SharedPreferences confirm");
		}
	};

	/**
	 * さまざまなJavaScriptからの処理を呼び出すファサード
	 */
	static class VIVIDRuntimeJsObj implements noProguardInterface {
	    /**
	     * The class is static, so the bridge reaches the view's handler, controller, launcher and
	     * state only through this field.
	     */
	    private final TicketLoaderWebView view;

	    public VIVIDRuntimeJsObj( TicketLoaderWebView view ){
	    	this.view = view;
	    }
	    
	    /**
		 * アカウント設定への遷移
		 */
		public void ticket_accountSetting() {
			// Bridge methods run on a WebView background thread, so the page load is posted to the
			// view's handler.
			RuntimeLog.logDebug("ticket_accountSetting");

			final String url = LocaleUrlResolver.localize(view.getContext(),
				ServiceFacade.getInstance().getAccountUrl());
			view.handler.post(new Runnable() {
				@Override
				public void run() {
					view.loadPage(url);
				}
			});
		}

		/**
		 * ゲームの消去
		 */
		public void ticket_deleteGame() {
			RuntimeLog.logDebug("ticket_deleteGame");
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Uninstall runs only from the confirm dialog's OK button;
					// postUninstallConfirm is given the view's handler.
					view.controller.uninstall();
				}
			};
			ErrorDialogs
					.postUninstallConfirm(
							view.handler,
							view.getContext(),
							ResourceLookup
									.getInstance()
									.getResourceId("string",
											"ggee_ticket_rpk_delete_confirm"),
							okListener, null);
		}

		/**
		 * リソースのダウンロード
		 */
		@SuppressWarnings("unused")
		public void ticket_downloadRpk() {
			RuntimeLog.logDebug("ticket_downloadRpk");
			// Called directly on the bridge thread, unlike the page loads, which are posted.
			view.controller.download();
		}

		/**
		 * WebViewの終了
		 */
		@SuppressWarnings("unused")
		public void ticket_finish() {
			RuntimeLog.logDebug("ticket_finish");

			// If the view's context is not an Activity, the cast fails and the call is ignored.
			try {
				((Activity) view.getContext()).finish();
			} catch (Exception e) {
			}
		}

		/**
		 * アプリ情報取得
		 * 
		 * @param type
		 * @return
		 */
		@SuppressWarnings("unused")
		public String ticket_getAppInfo(String type) {
			String appInfo = "";
			RuntimeLog.logDebug("ticket_getAppInfo:" + type);

			try {
				switch (Integer.parseInt(type)) {
				case 1:
					view.getContext();
					RuntimeLog.logDebug("getAppInfo");
					break;

				default:
					RuntimeLog.logWarning("unknown type:" + type);
				}
			} catch (Exception e) {
				RuntimeLog.logDebug("ticket_getAppInfo error e:" + e.toString());
			}

			return appInfo;
		}

		/**
		 * PayPal用デバイストークンの取得
		 * @return
		 */
		@SuppressWarnings("unused")
		public String ticket_getDeviceTokenForPayPal() {
			RuntimeLog.logDebug("ticket_getDeviceTokenForPayPal");

			try {
				if (ServiceFacade.getInstance().isPaypal()) {
					new DeviceTokenClient();
					view.getContext().getString(
							ResourceLookup.getInstance().getResourceId("string", "ggee_main_wait_message"));
				}
			} catch( Exception e ){
				RuntimeLog.logError("getDeviceTokenForPayPal error:"+e.toString());
			}
			return "";
		}

		/**
		 * リソースダウンロードのエラーコード取得
		 * @return
		 */
		@SuppressWarnings("unused")
		public int ticket_getDownloadApplicationGetLastErrorCode() {
			RuntimeLog.logDebug("ticket_getDownloadApplicationGetLastErrorCode");
			// Returns the last code set by errorCodeListener, or 0 if none has been reported.
			return view.lastErrorCode;
		}

		/**
		 * ブラウザを開く
		 * @param url
		 */
		@SuppressWarnings("unused")
		public void ticket_launchBrowser(String url) {
			RuntimeLog.logDebug("ticket_launchBrowser");
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an
				// Activity. A URL that no app can open is swallowed by the catch.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				view.getContext().startActivity(intent);
			} catch (Exception e) {
			}
		}

		/**
		 * ゲーム起動
		 */
		@SuppressWarnings("unused")
		public void ticket_launchGame() {
			try {
				RuntimeLog.logDebug("ticket_launchGame");
				// This is the same launch as controller load type 0, but here a failure is logged.
				view.launcher.launchAvatarPlatform();
			} catch (Exception e) {
				RuntimeLog.logError("playGame error");
			}
		}

		/**
		 * 試遊の開始
		 * @param limitTime
		 * @param limitCount
		 */
		@SuppressWarnings("unused")
		public void ticket_playTrialApp(int limitTime, int limitCount) {
			String msg = "ticket_playTrialApp limitTime:" + limitTime + " limitCount:" + limitCount;
			// The game is started with the trial's time limit, which the game screen counts.
			((Activity) view.getContext()).getIntent().putExtra("limit_time", limitTime);
			// The extra is set before trialGame, so the limit is already on the Activity's intent
			// when the trial starts.
			view.controller.trialGame();
		}

		/**
		 * 試遊のやりなおし
		 */
		@SuppressWarnings("unused")
		public void ticket_reTrialApp() {
			// limit_time is not touched here, so the value from the last ticket_playTrialApp call
			// stays on the intent.
			view.controller.trialGame();
		}

		/**
		 * WebViewにゲームメニュー表示
		 */
		@SuppressWarnings("unused")
		public void ticket_showGameMenu() {
			RuntimeLog.logDebug("ticket_showGameMenu");
			// This loads the same menu page as loadMenu, but without the trial download, the
			// shortcut check or auto update.
			final String url = LocaleUrlResolver.localize(view.getContext(),
				"file:///android_asset/ggee/webview/%locale%/view/menu.html");
			view.handler.post(new Runnable() {
				@Override
				public void run() {
					view.loadPage(url);
				}
			});
		}

		/**
		 * ゲームセンターへの遷移
		 */
		@SuppressWarnings("unused")
		public void ticket_showGamecenterWeb() {
			RuntimeLog.logDebug("ticket_showGamecenterWeb");

			try {
				RuntimeLog.logDebug("ticket_showGamecenterWeb");
				Intent intent;

				// 指定のパッケージ名があったらそれ使います
				try {
					// The setting must hold a package and a class name separated by one space,
					// such as "a.b a.b.Main". Any failure here, including a missing setting, no
					// space or no such activity, falls back to the find-more URL.
					String firstFindMoreGamePackage = ServiceFacade.
							getInstance().
							getFindMoreGamePackage();

					String[] pair = firstFindMoreGamePackage.split(" ");

					intent = new Intent(Intent.ACTION_MAIN);
					intent.setClassName(pair[0], pair[1]);

					view.getContext().startActivity(intent);
				} catch (Exception e) {
					// ないです
					String findMore = ServiceFacade.getInstance().getFindMoreGameUrl(
						view.getContext().getPackageName(), view.applicationId);

					// The fallback URL is built from this app's package name and applicationId.
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(findMore));
					view.getContext().startActivity(intent);
				}

			} catch (Exception e) {
			}
		}

		// -------------------------------------
		// ユーザー情報の更新の種類
		// email を更新
		private final static int		TYPE_UPDATE_EMAIL			= 1;
		// lsik を更新
		private final static int		TYPE_UPDATE_LSIK			= 2;
		// member_code を更新
		private final static int		TYPE_UPDATE_MEMBER_CODE		= 3;

		/**
		 * ユーザー情報の書き換え
		 * @param t
		 * @param v
		 */
		@SuppressWarnings("unused")
		public void ticket_updateUserInfo(final String t, final String v) {
			RuntimeLog.logDebug("ticket_updateUserInfo type:" + t + " value:" + v);

			// A type that is not a number stays 0 and matches no case below, so nothing is signed.
			int type = 0;
			
			try {
				type = Integer.parseInt(t);
			} catch (Exception e) {
			}

			// Each case adds one signed parameter to this signer, which is created fresh for every
			// call.
			ParamSigner signer = new ParamSigner("/");

			switch (type) {
			case TYPE_UPDATE_LSIK:
				signer.addSignedParam("lsik", v, ParamSigner.getSecretKey());

				/**
				 * アバターデータの消去
				 */
				try {
					// The avatar directory is deleted only when the web client is not in
					// auto-login, and any deletion error is ignored.
					if( !view.webClient.isAutoLogin() ){
						RuntimeLog.logDebug("delete Avatar lite data");
						String avatarPath =
								ServiceFacade.getInstance().getCommonAppDir("avatar");
	
						RuntimeLog.logDebug("dir:" + avatarPath);
						FileUtils.deleteRecursively(new File(avatarPath));
					}
				} catch (Exception e) {
				}
				break;

			case TYPE_UPDATE_MEMBER_CODE:
				signer.addSignedParam("member_code", v, "YOUR_SIGNING_KEY");
				break;

			case TYPE_UPDATE_EMAIL:
				signer.addSignedParam("email", v, "YOUR_SIGNING_KEY");
				break;
			}
		}

		/**
		 * 新しいアプリがあるかどうか
		 */
		@SuppressWarnings("unused")
		public void ticket_versionCheck() {
			RuntimeLog.logDebug("ticket_versionCheck");
			// Delegates the version check to the controller on the bridge thread.
			view.controller.updateCheck();
		}
		
	}

	/**
	 * キーイベントの捕獲
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every back-key event is consumed. A fresh down arms backPressed, and the matching up
		// goes back in the history, or finishes the Activity when there is no history or an error
		// is shown. All other keys go to WebView unchanged.
		RuntimeLog.logDebug("TicketLoaderWebView dispatchKeyEvent:"
				+ event.getKeyCode() + " " + event);

		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
				backPressed = true;
			}
			if (event.getAction() == KeyEvent.ACTION_UP && backPressed) {
				backPressed = false;
				if (this.canGoBack() && !this.shouldPreventBack()) {
					RuntimeLog.logDebug("goBack");
					goBack();
				} else {
					try {
						((Activity) getContext()).finish();
					} catch (Exception e) {
					}
				}
			}
			// Returning true for every back event, repeats included, keeps the framework from also
			// handling back.
			return true;

		default:
			return super.dispatchKeyEvent(event);
		}
	}
}

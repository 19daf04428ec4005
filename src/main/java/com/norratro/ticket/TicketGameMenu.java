/*
 * Hosts the game menu on SnsGameHost, joining a GameController that runs updates to a
 * LaunchHandler that starts apps. initGame must run first. It stores the activity, controller,
 * launcher and app id, then picks direct-game mode from the service id and the intent. Finally it
 * registers listeners so the controller can report load results, error codes and button state back
 * here. The load listener posts its UI work to a Handler. Host callbacks such as onPageUrl,
 * onUrlMessage and onAvatarStart read the host's stored parameters, clear them, and pass them to
 * the launcher or an activity. errorCode is written by the error listener and read when an update
 * failure is shown.
 */
package com.norratro.ticket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import com.norratro.config.ResourceLookup;
import com.norratro.config.ServiceFacade;
import com.norratro.purchase.SocialWebPurchaseActivity;
import com.norratro.sns.SnsGameHost;
import com.norratro.utils.android.ErrorDialogs;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.android.UpdateListener;
import com.norratro.utils.android.UpdateTask;
import com.norratro.utils.android.UpdateWork;

/**
 * ゲームメニュー.
 */
public final class TicketGameMenu extends SnsGameHost {
	/** URLアクセス後、エラーメッセージ表示を抑止するかどうかの設定 true: 表示させない false: 表示. */
	boolean errorDialogSuppressed = false;
	/** ゲームメニュー. */
	GameController gameMenu;
	/** 起動ハンドラ. */
	LaunchHandler launcher;
	/** ActivityContext. */
	Activity activity;
	/** handler. */
	Handler handler = new Handler();
	/** 内部保存用エラーコード. */
	int errorCode = 0;
	/** アプリID. */
	private String appId2;



	/**
	 * エラーコードリスナー.
	 */
	private ErrorCodeListener errorCodeListener = new ErrorCodeListener() {
		@Override
		public void onErrorCode(final int errcode) {
			// Kept so that a later type 2 load failure can append it to the message.
			errorCode = errcode;
		}
	};
	/**
	 * URLロードリスナー.
	 */
	private LoadUrlListener loadListener = new LoadUrlListener() {
		/**
		 * ゲームメニューの状態変化に合わせて後続動作を行う.
		 * @param type type
		 */
		@Override
		public void onLoadType(final int type) {
			try {
				RuntimeLog.logDebug("GameDataListener.OnloadUrlListener type:" + type);

				// Type 0 launches the avatar platform at once. Types 1 and 2 are posted to the
				// handler, which was created with this object, so their dialog and view work runs
				// on that handler's thread. Other values do nothing.
				switch (type) {
				//アバター起動する場合
				case 0:
					launcher.launchAvatarPlatform();
					break;

				case 1:
					handler.post(new Runnable() {
						public void run() {
							hideGameUpdate(activity, gameMenu.getAppVersionName());
							gameMenu.finishGameUpdate();
						}
					});
					break;
				case 2:
					handler.post(new Runnable() {
						public void run() {
							String msg = activity.getString(ResourceLookup.getInstance().getResourceId("string", "ggee_ticket_rpk_update_error"));
							if (errorCode != 0) {
								// A stored code is shown in hex, e.g. 255 becomes
								// "ErrorCode:0xff". 0 means no code and adds nothing.
								msg = msg + "\n" + "ErrorCode:0x" + Integer.toHexString(errorCode);
							}
							// errorDialogSuppressedは、通常はfalseである。
							// errorDialogSuppressedがtrueの場合は、ErrorDialogを表示しない
							if (errorDialogSuppressed == false) {
								ErrorDialogs.showMessageDialog(null,
										activity, msg, false, null);
							}
						}
					});
					break;
				default:
					break;
				}
			} catch (Exception e) {
				// Exceptions thrown here are logged, not passed back to the controller. This
				// includes a null launcher before initGame.
				RuntimeLog.logError("load error type:" + type + " e:" + e.toString());
			}
		}
	};
	/**
	 * ゲームリスナー.
	 */
	private GameStateListener stateListener = new GameStateListener() {
		/** 自動更新. */
		@Override
		public void onAutoUpdate() {
			RuntimeLog.logDebug("onAutoUpdate");
			showGameUpdate();
		}

		/**
		 * Start Now.
		 * @param b true - available button
		 */
		@Override
		public void onPlayGameClickable(final boolean b) {
			RuntimeLog.logDebug("onPlayGameClickable:" + b);
			setPlayButtonEnabled(b);
		}
	};

	/**
	 * ゲームの準備が整った場合に呼び出されます.
	 */
	@Override
	public final void onGameReady() {
		// gameMenu must already be set by initGame, or this throws.
		gameMenu.startUpdate();
	}

	/**
	 * ゲームを開始します.<br>
	 * @param a Activityインスタンス
	 */
	public final void startGame(final Activity a) {
		hideGameUpdate(a, this.gameMenu.getAppVersionName());
	}

	/**
	 * 初期化します.
	 * @param a アクティビティ
	 * @param appId アプリID
	 * @param url URL
	 * @param menu GameMenu
	 * @param lh LaunchHandler
	 * @param isRunGame boolean
	 * @param iconResId int
	 * @param layoutId int
	 */
	public final void initGame(final Activity a, final String appId, final String url,
			final GameController menu, final LaunchHandler lh,
			final boolean isRunGame, final int iconResId, final int layoutId) {
		try {
			// 初期化
			this.activity = a;
			this.gameMenu = menu;
			this.launcher = lh;
			this.appId2 = appId;

			boolean navi = false;
			// インテントに playtype が含まれているか
			boolean ticketParam = a.getIntent().hasExtra("playtype");
			// For service ids 6 and 12, a run request or a playtype extra turns on navi and clears
			// ticketParam. For other services, isRunGame forces ticketParam. Either way at most
			// one of the two flags ends up true. Example: service 6, isRunGame false, playtype
			// present gives navi true and ticketParam false.
			if (ServiceFacade.getInstance().getServiceId() == 6 || ServiceFacade.getInstance().getServiceId() == 12) {
				if (isRunGame || ticketParam) {
					navi = true;
					ticketParam = false;
				}
			} else if (isRunGame) {
				ticketParam = true;
			}

			// App name and version come from the controller, so menu must be non-null here.
			super.initGame(a, appId, url, this.gameMenu.getAppName(), this.gameMenu.getAppVersionName(), isRunGame, layoutId, navi);
			// setIconResource runs after the base init and before setDirectGame and the listeners
			// are set.
			setIconResource(iconResId);
			if (ticketParam || navi) {
				setDirectGame();
			}

			// リスナーを設定
			this.gameMenu.setListeners(this.loadListener, this.errorCodeListener);
			this.gameMenu.setGameStateListener(this.stateListener);

			// Requested only after both listeners are registered, so load and state events this
			// triggers reach loadListener and stateListener.
			this.gameMenu.autoUpdate(false);

			// The splash check is scheduled only for ticket launches whose game the controller
			// reports as installed.
			if (ticketParam && this.gameMenu.isInstalled()) {
				scheduleSplashCheck();
			}

		} catch (Exception e) {
			// Fields assigned before a failure stay set; the error is only logged.
			RuntimeLog.logError("TicketGameMenu init error e:" + e);
		}
	}

	/**
	 * ゲーム起動.
	 * @param appId アプリID
	 */
	@Override
	public final void onUrlMessage(final String appId) {
		// Parameters are cleared right after reading, so a later launch does not reuse them.
		String[] param = this.getParameters();
		this.clearParameters();
		this.launcher.launchDirectMarket(appId, param);
	}

	/**
	 * アバター起動.
	 * @param paymentId 起動 paymentId
	 * @param appId tappId
	 * @param price price
	 */
	@Override
	public final void onOpenPurchaseView(final String paymentId, final String appId, final String price) {
		String log = "openPurchaseViewAbstract() paymentId:" + paymentId
				+ " appId:" + appId + " price:" + price;
		// The purchase screen is started for a result with request code 0, carrying the three
		// values as string extras.
		final Intent intent = new Intent(activity, SocialWebPurchaseActivity.class);
		intent.putExtra("paymentId", paymentId);
		intent.putExtra("appId", appId);
		intent.putExtra("price", price);
		activity.startActivityForResult(intent, 0);
	}

	/**
	 * Restart.
	 */
	@Override
	public final void onRestart() {
		activity.finish();
	}

	/**
	 * ゲーム起動.
	 * @param pageId アプリID
	 */
	@Override
	public final void onPageUrl(final String pageId) {
		// ゲーム起動
		if (appId2.equals(pageId) && getParameters() == null) {
			// Reached only for this menu's own app id when no parameters are stored. Before
			// initGame, appId2 is null and the check above throws.
			launcher.launchAvatarPlatform();
		} else {
			String[] params = getParameters();

			this.clearParameters();

			// Routing is by exact match: a "playtype=inapp" entry selects launchGame, otherwise
			// launchDirectRuntime. Example: {"playtype=inapp"} goes to launchGame, and
			// {"playtype=direct"} or null goes to launchDirectRuntime.
			boolean isinapp = false;
			try {
				if (params != null) {
					for (String prm : params) {
						// The match is case-sensitive. A null element throws, the exception is
						// logged, and isinapp keeps whatever was found before it.
						if (prm.equals("playtype=inapp")) {
							// inapp起動

							isinapp = true;
						}
					}
				}
			} catch (Exception e) {
				RuntimeLog.logErrorWithThrowable("params error", e);
			}

			if (isinapp) {
				launcher.launchGame(pageId, params);
			} else {
				launcher.launchDirectRuntime(pageId, params);
			}
		}
	}

	/**
	 * エラーフラグ設定.
	 * @param flg flag
	 */
	public final void setErrorDialogSuppressed(final boolean flg) {
		this.errorDialogSuppressed = flg;
	}

	/**
	 * Back method.
	 */
	@Override
	public final void onBack() {
		this.launcher.launchAvatarPlatform();
	}

	/**
	 * 確認ダイアログ表示.
	 */
	@Override
	public final void onRefresh() {
		// The confirmation is posted through the handler. Only its positive button calls
		// uninstall.
		ErrorDialogs.postUninstallConfirm(handler,
				activity,
				ResourceLookup.getInstance().getResourceId("string", "ggee_jacket_webview_game_init_message2"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						gameMenu.uninstall();
					}
				},
				null
				);
	}

	/**
	 * アバターリセット.
	 */
	@Override
	public final void onAvatarReset() {
		gameMenu.resetAccount();
	}

	/**
	 * 検証結果画面表示.
	 */
	@Override
	public final void onSettingsOpen() {
		RuntimeLog.logDebug("verifyGameDataAbstract start");

		// The work step returns gameMenu.verifyRuntime(), and onComplete shows the outcome: 0
		// shows the verified-correct message, any other value the reinstall error.
		new UpdateTask(activity, new UpdateListener() {
			@Override
			public void onComplete(final int result) {
				int msgId;
				if (result == 0) {
					msgId = ResourceLookup.getInstance().getResourceId("string", "ggee_loader_verify_correct");
				} else {
					msgId = ResourceLookup.getInstance().getResourceId("string", "ggee_ticket_loader_reinstall_error");
				}
				(new AlertDialog.Builder(activity)).setMessage(msgId)
					.setPositiveButton("OK", null).show();
			}
		},
		new UpdateWork() {
			@Override
			public int doWork() {
				return gameMenu.verifyRuntime();
			}
		}).execute();
	}

	/**
	 * アバタープラットフォーム起動.
	 */
	@Override
	public final void onAvatarStart() {
		RuntimeLog.logDebug("launchAvatarPlatformAbstract");
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setComponent(new ComponentName(activity.getPackageName(), "com.norratro.ticket.avatar.InstallActivity"));
		try {
			// Stored parameters are sent once and then cleared. With none stored, or when reading
			// them fails, an empty array is sent, so the intent carries a String[] "arguments"
			// extra in every case.
			if (this.getParameters() != null) {
				intent.putExtra("arguments", this.getParameters());
				this.clearParameters();
			} else {
				intent.putExtra("arguments", new String[0]);
			}
		} catch (Exception e) {
			intent.putExtra("arguments", new String[0]);
		}
		try {
			// Any exception from starting the activity, such as a component that cannot be
			// resolved, is ignored.
			activity.startActivityForResult(intent, 65545);
		} catch (Exception e) {
		}
	}
}

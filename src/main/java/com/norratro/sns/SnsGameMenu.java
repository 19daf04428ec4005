/*
 * Builds the in-game web UI inside an activity. It adds a GameMenuWebView to the body layout,
 * wires a sliding drawer with title, version and buttons, and routes handler messages to URL
 * loads, a transparent tutorial overlay and drawer open or close. createWebView sets up a bare
 * view with the drawer and splash hidden; createWebViewWithData also wires the drawer, its flick
 * handles and buttons, and starts the splash. dispatchMessage and dispatchKeyDown use fields these
 * methods fill, so one of them must run first. onDestroy tears down both web views.
 */
package com.norratro.sns;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.galsanix.vividruntime.launcher.ViewIds;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.GameInfo;

import java.io.File;
import java.io.FileInputStream;

public final class SnsGameMenu extends GameWebDelegate {
	GameMenuWebView webView;
	private String baseUrl;
	private int transparentVisibility = View.VISIBLE;
	private RelativeLayout transparentContainer;
	/**
	 * Overlay created by each open-transparent message; a later open replaces it, and onDestroy
	 * destroys whichever one is current.
	 */
	private SNSTutorialWebView tutorialWebView = null;
	SlidingDrawer drawer;
	/**
	 * Set only by the drawer's open and close listeners; dispatchMessage reads it to skip animate
	 * calls when the drawer is already in the requested state.
	 */
	boolean drawerOpened;
	/**
	 * Handler given to initView; each DrawerTouchListener posts to it and every tutorial overlay
	 * receives it.
	 */
	Handler handler;
	TextView titleView;

	/**
	 * drawer stays null when createWebViewWithData has not assigned it, and the catch turns the
	 * call into a silent no-op in that case.
	 */
	private void animateDrawer(boolean open) {
		try {
			// try必要
			if (open) {
				drawer.animateOpen();
			} else {
				drawer.animateClose();
			}
		} catch (NullPointerException npe) {
			// 無視
		}
	}

	@Override
	protected final GameMenuWebView initView(Activity activity, String appId, String baseUrl, ProgressBar progressBar,
			String url, boolean noPageRead, Handler h, GameHostCallback callback) {
		// Any exception, such as a missing layout view or a failed cast, is logged and webView is
		// still returned, possibly only partly wired; it keeps its previous value if
		// super.initView itself threw.
		try {
			webView = super.initView(activity, appId, baseUrl, progressBar, url, noPageRead, h, callback);

			RuntimeLog.logDebug("initBase");

			handler = h;

			this.baseUrl = baseUrl;

			// WebViewを追加します。
			RelativeLayout body = (RelativeLayout) activity.findViewById(ViewIds.webBodyLayout);
			// FILL_PARENT in both directions makes the web view cover the whole body layout.
			RelativeLayout.LayoutParams bodyParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			body.addView(webView, bodyParams);

			// 透明ビュー用のレイヤを取得します。
			transparentContainer = (RelativeLayout) getActivity().findViewById(ViewIds.transparentLayout);

			webView.setAddPostData("refererPageCode=1");

			/* 戻るボタン追加 */
			ImageButton back = (ImageButton) activity.findViewById(ViewIds.backButton);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The back button does not navigate the web history; it asks the host callback
					// to stop.
					getCallback().onStopRequested();
				}

			});
		} catch (Exception e) {
			RuntimeLog.logError("initInGame error e:" + e.toString());
		}

		return webView;
	}

	@Override
	public final GameMenuWebView createWebView(Activity activity, String appId, String baseUrl, String url, Handler h,
			GameHostCallback callback) {
		ProgressBar progressBar = (ProgressBar) activity.findViewById(ViewIds.progressBar);
		// Passes noPageRead as true. This path never assigns drawer, so later drawer messages
		// reach animateDrawer with a null drawer and do nothing.
		initView(activity, appId, baseUrl, progressBar, url, true, h, callback);
		getActivity().findViewById(ViewIds.slidingDrawer).setVisibility(View.GONE); // サイドメニューを非表示にする
		getActivity().findViewById(ViewIds.splashView).setVisibility(View.GONE); // スプラッシュを非表示にする

		return webView;
	}

	@Override
	public final GameMenuWebView createWebViewWithData(Activity activity, String appId, String baseUrl, String url,
			String version, Handler h, GameHostCallback callback) {
		RuntimeLog.logDebug("init");

		ProgressBar progressBar = (ProgressBar) activity.findViewById(ViewIds.progressBar);
		webView = initView(activity, appId, baseUrl, progressBar, url, false, h, callback);
		// The title first shows the URL; the splash started at the end receives this same title
		// view.
		titleView = (TextView) activity.findViewById(ViewIds.titleText);
		titleView.setText(url);
		((TextView) activity.findViewById(ViewIds.versionText)).setText("Ver. " + version);
		try {
			titleView = (TextView) activity.findViewById(ViewIds.titleText);
			drawer = (SlidingDrawer) activity.findViewById(ViewIds.slidingDrawer);
		} catch (Exception e) {
			RuntimeLog.logError("layout error e:" + e.toString());
		}
		// ============= Slide Dra Start =============
		/* サイドメニュー表示 */
		drawer.animateOpen();
		// The listeners keep drawerOpened and the two indicator images in step with the drawer.
		// Opening shows drawerOpenedImage and focuses the title; closing shows drawerClosedImage
		// and returns focus to the web view.
		drawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				RuntimeLog.logDebug("onDrawerOpened");

				titleView.requestFocus();

				ImageView openMenuImage = (ImageView) drawer.findViewById(ViewIds.drawerOpenedImage);
				openMenuImage.setVisibility(View.VISIBLE);
				ImageView closeMenuImage = (ImageView) drawer.findViewById(ViewIds.drawerClosedImage);
				closeMenuImage.setVisibility(View.GONE);

				drawerOpened = true;

				TextView tv = (TextView) drawer.findViewById(ViewIds.titleText);
				tv.requestFocus();
			}
		});

		drawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

			@Override
			public void onDrawerClosed() {
				RuntimeLog.logDebug("onDrawerClosed");

				webView.requestFocus();

				ImageView openMenuImage = (ImageView) drawer.findViewById(ViewIds.drawerOpenedImage);
				openMenuImage.setVisibility(View.GONE);
				ImageView closeMenuImage = (ImageView) drawer.findViewById(ViewIds.drawerClosedImage);
				closeMenuImage.setVisibility(View.VISIBLE);

				drawerOpened = false;
			}
		});

		try {
			// タブ部分をフリックすると開閉する
			RelativeLayout handle = (RelativeLayout) activity.findViewById(ViewIds.drawerHandle);
			// The handle and the tab each get their own listener with a separate GestureDetector,
			// so a flick on either one sends the open or close code.
			handle.setOnTouchListener(new DrawerTouchListener(this));

			RelativeLayout handle2 = (RelativeLayout) activity.findViewById(ViewIds.drawerTab);
			handle2.setOnTouchListener(new DrawerTouchListener(this));

			// メニューのボタンをセット
			Button contactButton = (Button) activity.findViewById(ViewIds.contactButton);
			contactButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RuntimeLog.logDebug("onClick");
					getCallback().onExternalLink();
				}
			});

			Button operateButton = (Button) activity.findViewById(ViewIds.updateButton);
			// The update button ends the game through the host callback's onFinish rather than
			// updating anything in this class.
			operateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RuntimeLog.logDebug("update");
					getCallback().onFinish();
				}
			});

			Button shareButton = (Button) activity.findViewById(ViewIds.shareButton);
			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RuntimeLog.logDebug("share");
					// A new GameInfo is built on each click, so it uses the context, app id and
					// version current at that moment.
					GameInfo g = new GameInfo(getContext(), getAppId(), getVersion());
					g.share();
				}
			});

		} catch (Exception e) {
			// A failure while wiring any of these views returns early, so the splash below is
			// never started.
			RuntimeLog.logDebug("GameMenu error e:" + e.toString());
			return webView;
		}
		// ================ Slide Dra End ================

		// スプラッシュを開始する
		try {
			// Any failure setting up or starting the splash is ignored and the web view is still
			// returned.
			TextView txt = (TextView) activity.findViewById(ViewIds.titleText);
			GameMenuSplash splashView = (GameMenuSplash) activity.findViewById(ViewIds.splashView);
			splashView.set(txt);
			splashView.start();
		} catch (Exception e) {

		}

		return webView;
	}

	@Override
	public final void showGameUpdate() {
		RuntimeLog.logDebug("visibleGameUpdate");
		// Shows the update layout and hides the version layout; hideGameUpdate performs the
		// reverse swap.
		LinearLayout close = (LinearLayout) getActivity().findViewById(ViewIds.updateLayout);
		close.setVisibility(View.VISIBLE);
		LinearLayout open = (LinearLayout) getActivity().findViewById(ViewIds.versionLayout);
		open.setVisibility(View.GONE);
	}

	@Override
	public final void setIconResource(int resourceId) {
		ImageView menuHeaderIcon = (ImageView) getActivity().findViewById(ViewIds.menuIcon);
		menuHeaderIcon.setImageResource(resourceId);
	}

	@Override
	public final void hideGameUpdate(Activity activity, String version) {
		// Uses the activity passed in rather than getActivity(); a missing view or bad cast is
		// logged and the layouts may be left half swapped.
		try {
			RuntimeLog.logDebug("invisibleGameUpdate");
			LinearLayout close = (LinearLayout) activity.findViewById(ViewIds.updateLayout);
			close.setVisibility(View.GONE);
			LinearLayout open = (LinearLayout) activity.findViewById(ViewIds.versionLayout);
			open.setVisibility(View.VISIBLE);
			((TextView) activity.findViewById(ViewIds.versionText)).setText("Ver. " + version);
		} catch (Exception e) {
			RuntimeLog.logError("updateView error e:" + e.toString());
		}
	}

	@Override
	public final void dispatchMessage(Message msg) {
		// Unlisted codes are ignored. Code 7 and the close-overlay code both expect a String URL
		// in msg.obj.
		switch (msg.what) {
			case 7: {
				// URLを開く
				RuntimeLog.logDebug("HANDLER_TYPE_OPEN_URL");
				webView.loadUrlAddData((String) msg.obj);
				break;
			}

			case 458754: {
				// openTransparentViewの処理
				RuntimeLog.logDebug("HANDLER_TYPE_OPEN_TRANSPARENT_VIEW");
				String url = (String) msg.obj;

				RuntimeLog.logDebug("openTransparentView() url:" + url + " mWeb.isShown():" + webView.isShown());
				// The overlay opens only while the main web view is shown; otherwise the message
				// is dropped. Clearing the container first keeps the tutorial view at child 0 and
				// the spinner at child 1, which dispatchKeyDown relies on.
				if (webView.isShown() == true) {
					transparentContainer.removeAllViews();
					tutorialWebView = new SNSTutorialWebView(getContext());
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
					transparentContainer.addView(tutorialWebView, params);
					// ローディング表示のセットアップ
					ProgressBar p = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLargeInverse);
					RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					transparentContainer.addView(p, loadingParams);
					tutorialWebView.set2(handler, getAppId(), getOrientation(), baseUrl, url, p, getVersion());
					// 透明レイヤを表示します。
					transparentContainer.setVisibility(View.VISIBLE);
					transparentVisibility = View.VISIBLE;
					transparentContainer.requestFocus();
				}
				break;
			}
			case 458755: {
				// closeTransparentViewの処理
				RuntimeLog.logDebug("HANDLER_TYPE_CLOSE_TRANSPARENT_VIEW");
				String url = (String) msg.obj;

				RuntimeLog.logDebug("closeTransparentView() url:" + url);
				// Hides the container but keeps its children, returns focus to the main view, and
				// loads the URL passed with the message there.
				transparentContainer.setVisibility(View.GONE);
				transparentVisibility = View.GONE;

				webView.requestFocus();

				webView.loadUrlAddData(url);
				break;
			}
			// 327681 and 327683 behave the same way: they close the drawer only if it is open.
			case 327681: {
				// Drawerが開いていれば閉じる
				if (drawerOpened) {
					animateDrawer(false);
				}
				break;
			}
			case 327682: {
				// Drawerが閉じていれば開く
				if (!drawerOpened) {
					animateDrawer(true);
				}
				break;
			}
			case 327683: {
				// Drawerが開いていれば閉じる
				if (drawerOpened) {
					animateDrawer(false);
				}
				break;
			}
		}
	}

	@Override
	public final void dispatchKeyDown(KeyEvent event) {
		// 透明Viewが表示されている場合は透明View側へキーイベントを送ります。
		if (transparentContainer.isShown() == true) {
			// isShown also requires the container's ancestors to be visible. Keys go to child 0,
			// the tutorial view added by the open-overlay message.
			transparentContainer.getChildAt(0).dispatchKeyEvent(event);
		} else {
			webView.dispatchKeyEvent(event);
		}
	}

	@Override
	public final void addMenuItems(SubMenu mainMenu) {
		RuntimeLog.logDebug("addSubMenu");
	}

	@Override
	public final void setIconFromFile(String url) {
		FileInputStream inputStream;
		// A missing file throws and leaves the icon unchanged. Data BitmapFactory cannot decode
		// yields a null bitmap, which is still set on the icon.
		try {
			ImageView menuHeaderIcon = (ImageView) getActivity().findViewById(ViewIds.menuIcon);
			File file = new File(url);
			inputStream = new FileInputStream(file);
			Bitmap image = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
			menuHeaderIcon.setImageBitmap(image);
		} catch (Exception e) {
			RuntimeLog.logDebug("setIcon error path:" + url);
		}
	}

	@Override
	public final void setPlayButtonEnabled(boolean visible) {
		try {
			// Toggles the contact button, the same button whose click calls onExternalLink.
			Button watchai = (Button) getActivity().findViewById(ViewIds.contactButton);
			watchai.setEnabled(visible);
		} catch (Exception e) {
			return;
		}
	}

	@Override
	public final void reloadWebView() {
		webView.reload();
	}

	@Override
	public final void onResume() {
		RuntimeLog.logVerbose("onResume()");
	}

	@Override
	public final void onPause() {
		RuntimeLog.logVerbose("onPause()");
	}

	@Override
	public final void onStop() {
		RuntimeLog.logVerbose("onStop()");
	}

	@Override
	public final void onDestroy() {
		RuntimeLog.logVerbose("onDestroy()");

		// Clients are detached before destroy so no further callbacks reach them, and the fields
		// are nulled so a second call skips the teardown.
		try {
			if (webView != null) {
				webView.stopLoading();
				webView.setWebChromeClient(null);
				webView.setWebViewClient(null);
				webView.destroy();
				webView = null;
			}

			if (tutorialWebView != null) {
				tutorialWebView.stopLoading();
				tutorialWebView.setWebChromeClient(null);
				tutorialWebView.setWebViewClient(null);
				tutorialWebView.destroy();
				tutorialWebView = null;
			}
		} catch (Exception e) {
			RuntimeLog.logError("onDestroy() e:" + e.toString());
		}
	}
}

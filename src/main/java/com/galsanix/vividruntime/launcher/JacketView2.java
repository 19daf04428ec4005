/*
 * Root layout that shows a game view full-screen and layers two banners over it: a 60-pixel slide
 * bar and a 96×96 icon. Both are created hidden once in the constructor, with the bar made active.
 * Callers move or swap the active banner through sendCommand, show or hide it through setDrawing,
 * and read its rectangle through fillBounds. Visual changes are posted to the supplied Handler. A
 * tap on a banner comes back to goSocial, which opens JacketActivity when a login cookie exists
 * and otherwise shows a login error dialog, one at a time.
 */
package com.galsanix.vividruntime.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.norratro.sns.JacketActivity;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.SessionCookies;

public final class JacketView2 extends RelativeLayout {
	/**
	 * Display size captured once in the constructor; the banners read it for their fillBounds
	 * offsets.
	 */
	int width;
	int height;

	/**
	 * Banners post their layout moves here, as do setDrawing and goSocial.
	 */
	Handler handler;
	String appId;

	/**
	 * The active banner as a View, compared by identity when switching; bannerInterface holds the
	 * same object.
	 */
	private View bannerView;
	BannerInterface bannerInterface;
	private String orientation;
	private String cookieUrl;

	private String jacketAddPost = null;
	private String startUrl = null;

	boolean drawing = false; // flag for the visibility of banner
	boolean popupShown = false; // flag for a popup is showing

	private JacketSlideBannerView barView = null;
	private JacketIconView iconView = null;

	public JacketView2(Context context, Handler handler, View game, String appId, String orientation,
			String cookieUrl) {
		super(context);
		// Any exception here is only logged. If it comes before setBannerView, bannerInterface
		// stays null; sendCommand then returns -32768 and fillBounds leaves the array untouched.
		try {
			this.handler = handler;
			this.appId = appId;
			this.orientation = orientation;
			this.cookieUrl = cookieUrl;
			// remember the size of view
			WindowManager winManager = ((WindowManager) context
					.getSystemService(Activity.WINDOW_SERVICE));
			Display display = winManager.getDefaultDisplay();
			this.width = display.getWidth();
			this.height = display.getHeight();
			// add game view
			RelativeLayout.LayoutParams gameLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			// Added before the banners, so the later children draw above the game.
			this.addView(game, gameLayout);
			createBannerView(JacketCallback.TYPE_BAR);
			createBannerView(JacketCallback.TYPE_ICON);
			setBannerView(JacketCallback.TYPE_BAR);
		} catch (Exception ex) {
			RuntimeLog.logErrorWithThrowable("Jacket init error", ex);
		}
		return;
	}

	/**
	 * Creates each banner once, adds it hidden and caches it; later calls return the cached one. A
	 * failed construction logs and returns null, as does an unknown type.
	 */
	private View createBannerView(int type) {
		RuntimeLog.logDebug("createBannerView(type = " + type + ")");
		if (type == JacketCallback.TYPE_BAR) {
			if (barView == null) {
				try {
					JacketSlideBannerView newBarView = new JacketSlideBannerView(this, getContext(), 60);
					addView(newBarView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 60));
					barView = newBarView;
					barView.setVisibility(View.GONE);
				} catch (Exception e) {
					RuntimeLog.logErrorWithThrowable("Unable to create JacketBarView " + e, e);
				}
			}
			return barView;
		} else if (type == JacketCallback.TYPE_ICON) {
			if (iconView == null) {
				try {
					JacketIconView newIconView = new JacketIconView(this, getContext(), 96, 96);
					addView(newIconView, new RelativeLayout.LayoutParams(96, 96));
					iconView = newIconView;
					iconView.setVisibility(View.GONE);
				} catch (Exception e) {
					RuntimeLog.logErrorWithThrowable("Unable to create JacketIconView " + e, e);
				}
			}
			return iconView;
		} else {
			return null;
		}
	}

	/**
	 * Returns 0 for a valid type, even one already active, and -5 otherwise. While drawing, the
	 * old banner is hidden and the new one shown directly on the caller's thread.
	 */
	private int setBannerView(int type) {
		RuntimeLog.logDebug("setBannerView (type = " + type + ")");
		View view = createBannerView(type);
		if (view != null) {
			BannerInterface banner = getBannerView(type);
			RuntimeLog.logDebug("getBannerView(type = " + type + ")");
			if (banner != null) {
				if (bannerView != view) {
					if(drawing) bannerInterface.hide();

					RuntimeLog.logDebug("set mBannerView(" + bannerView + ") mBannerInterface("
							+ bannerInterface + ")");

					// set a new banner view
					bannerView = view;
					bannerInterface = banner;
					if(drawing) bannerInterface.show();
				}
				return 0;
			}
		}
		return -5;
	}

	private BannerInterface getBannerView(int type) {
		if (type == JacketCallback.TYPE_BAR)
			return barView;
		else if (type == JacketCallback.TYPE_ICON)
			return iconView;
		return null;
	}

	/**
	 * True only when SessionCookies returns a key with at least one character. Any exception,
	 * including from a null key, is logged and gives false.
	 */
	private boolean hasLoginCookie(){
		try{
			String value = SessionCookies.getKey(this.getContext(), cookieUrl, true, true);
			if(value.length()>0)
				return true;
			else
				return false;
		}catch(Exception e){
			RuntimeLog.logException(e);
		}
		return false;
	}

	/*--- Changes the layout of the current banner or switches the banner type -----*/
	public int sendCommand(int command, int value) {
		// Unknown commands return -2, and any exception becomes -32768. For example,
		// COMMAND_SWITCH_VIEW with 1 activates the icon and returns 0, while value 7 returns -5.
		int ret = -2;
		switch (command) {
			case JacketCallback.COMMAND_SET_VIEW_LAYOUT: {
				try {
					ret = bannerInterface.setViewLayout(value);
				} catch (Exception e) {
					ret = -32768;
				}
				break;
			}

			case JacketCallback.COMMAND_SWITCH_VIEW: {
				try {
					ret = setBannerView(value);
				} catch (Exception e) {
					ret = -32768;
				}
				break;

			}
		}
		return ret;
	}

	public void setJacketAddPost(String url) {
		jacketAddPost = url;
	}

	/**
	 * drawing changes at once, but the posted show or hide reads drawing only when it runs, so
	 * quick toggles act on the latest value. Nothing is posted when the flag is unchanged.
	 */
	public void setDrawing(final boolean drawFlag) {
		RuntimeLog.logDebug("drawBanner value:" + drawFlag + " mIsDrawFlg:" + this.drawing);
		boolean wasDrawing = this.drawing;
		this.drawing = drawFlag;

		if (wasDrawing != this.drawing) {
			handler.post(new Runnable() {
				public void run() {
					if (bannerInterface != null) {
						if (drawing) {
							bannerInterface.show();
						} else {
							bannerInterface.hide();
						}
						invalidate();
					}
				}
			});
		}
	}

	public void fillBounds(int[] rect) {
		try {
			// Any exception, including a null active banner, is swallowed and rect keeps its prior
			// contents.
			bannerInterface.fillBounds(rect);
		} catch (Exception e) {
		}
	}

	public boolean isDrawing() {
		return this.drawing;
	}

	public void setStartUrl(String url) {
		try {
			getContext();
			// The url is stored only while a jacket session exists.
			if (SessionCookies.hasJacketSession()) {
				this.startUrl = url;
			}
		} catch (Exception e) {
			RuntimeLog.logErrorWithThrowable("setJacketStartUrl error url:" + url, e);
		}
	}

	public boolean checkLogin() {
		return hasLoginCookie();
	}

	public void goSocial(final String appId) {
		RuntimeLog.logDebug("goSocial");
		// With a login cookie the social activity is launched; without one the login error dialog
		// is shown instead.
		if (hasLoginCookie()) {
			Activity parent = (Activity) getContext();

			Intent intent = new Intent(getContext(), JacketActivity.class);
			intent.putExtra("appid", appId);
			intent.putExtra("cookie_url", cookieUrl);
			intent.putExtra("orientation", orientation);
			intent.putExtra("title", GameInfo.getInstance().getTitle());
			if (cookieUrl != null) {
				intent.putExtra("cookie_url", cookieUrl);
			}
			if (jacketAddPost != null) {
				intent.putExtra("jacket_add_post", jacketAddPost);
			}
			if (startUrl != null) {
				intent.putExtra("start_url", startUrl);
				// Cleared after it is sent, so a start url applies to one launch only.
				startUrl = null;
			}
			try {
				// A failure to start the activity is dropped without logging.
				parent.startActivityForResult(intent,
						65539);
			} catch (final Exception e) {
			}
			RuntimeLog.logDebug("other activity");
		} else {
			RuntimeLog.logDebug("loginErrorPopup");
			// popupShown is set once the posted dialog is shown and cleared by its OK button, so
			// taps while the dialog is up add no second one.
			if (popupShown) {
				RuntimeLog.logDebug("Popup is already displayed!");
				return;
			}
			handler.post(new Runnable() {
				public void run() {
					new AlertDialog.Builder(JacketView2.this.getContext())
							.setIcon(AppIcons.appIcon)
							.setCancelable(false)
							.setTitle(StringIds.loginErrorTitle)
							.setMessage(StringIds.loginErrorMessage)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									popupShown = false;
								}
							})
							.show();
					popupShown = true;
				}
			});
		}
	}

	/**
	 * Same as goSocial.
	 */
	public void launchSocial(String appId) {
		goSocial(appId);
	}
}

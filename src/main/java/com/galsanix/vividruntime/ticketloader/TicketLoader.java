/*
 * Drives the ticket app's entry screen. onCreate resolves the app id, sets up tracking, cookies
 * and the social callback, builds the game controller and a web view bound to it, and checks for
 * an invite; then, on a background thread, it checks for an update before the login page loads on
 * the UI thread. The anonymous TicketLauncher links the pages back to this activity: a launch
 * request calls startGame, and a playable report swaps in the game menu once. The paused flag,
 * kept by onResume and onPause, decides what startGame opens, and lifecycle calls are passed on to
 * the controller and, when it exists, the menu.
 */
package com.galsanix.vividruntime.ticketloader;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.galsanix.vividruntime.launcher.Launcher;
import com.norratro.config.ResourceLookup;
import com.norratro.config.ServiceFacade;
import com.norratro.facebook.FacebookManager;
import com.norratro.ticket.GameController;
import com.norratro.ticket.TicketGameMenu;
import com.norratro.ticket.TicketLauncher;
import com.norratro.ticket.TicketLoaderWebView;
import com.norratro.ticket.UpdateChecker;
import com.norratro.ticket.facebook.FacebookApiTicket;
import com.norratro.ticket.rpkdata.GameDataRPK;
import com.norratro.ticket.rpkdata.StartDialogActivity;
import com.norratro.ticket.support.InviteChecker;
import com.norratro.ticket.support.LocaleUrlResolver;
import com.norratro.utils.ActivityBase;
import com.norratro.utils.service.SessionCookies;
import com.norratro.utils.service.TrackingParams;

/**
 * The ticket app's start activity, for the game of ggee_AppId. It checks the app's version and
 * the service's state, reports a pending invite, then shows the ticket web menu (the login page,
 * and after the download the menu; with the jacket service, the SNS game menu) over the game's
 * data, and starts the game in the launcher's game screen.
 */
public class TicketLoader extends ActivityBase {
	/** The platform's address, whose session the downloads carry. */
	public static String cookieUrl = ServiceFacade.getInstance().getServerAddress();

	/**
	 * True between onPause and onResume; startGame reads it to choose the activity it opens.
	 */
	private boolean paused = false;
	String appId;
	GameController controller;
	TicketLoaderWebView webView;
	TicketGameMenu gameMenu = null;

	/**
	 * Handed to both the web view and the game menu. A launch request starts the game; a playable
	 * report of true builds the game menu, and false is ignored.
	 */
	private final TicketLauncher launcher = new TicketLauncher(this) {
		@Override
		public void launchAvatarPlatform() {
			startGame();
		}

		@Override
		public void setPlayable(boolean playable) {
			if (playable) {
				showGameMenu();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read from a string resource found by name at run time, then registered with
		// ServiceFacade for the service calls that follow.
		appId = getString(ResourceLookup.getInstance().getResourceId("string", "ggee_AppId"));
		ServiceFacade.getInstance().setAppId(appId);
		TrackingParams.initQuery(this);
		SessionCookies.initCookieSync(this);
		FacebookManager.getInstance().setCallback(new FacebookApiTicket());

		// Created before the web view because initialize takes it; onResume, onPause and onDestroy
		// all call it, so it must exist from here on.
		controller = new GameDataRPK(this, appId);
		webView = new TicketLoaderWebView(this);
		setContentView(webView);
		// The intent that started this activity is forwarded, so the web view sees its extras.
		webView.initialize(getIntent(), appId, null, controller, launcher);
		InviteChecker.checkInvite(this);
		// The update check runs off the main thread. Only a true result loads the login page, and
		// that load is posted back to the UI thread because it touches the view; on false nothing
		// loads here.
		new Thread(new Runnable() {
			public void run() {
				if (new UpdateChecker().checkUpdate(TicketLoader.this)) {
					runOnUiThread(new Runnable() {
						public void run() {
							webView.loadLogin();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Starts the game (a trial with the time limit its page gave), or (when this screen is not in
	 * front) asks whether to play it now.
	 */
	final void startGame() {
		// When the controller refuses, no intent is sent and no result comes back.
		if (!controller.canStartGame()) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// A launch that arrives while this screen is behind another opens StartDialogActivity
		// instead of the launcher.
		intent.setClass(this, paused ? StartDialogActivity.class : Launcher.class);
		intent.putExtra("appid", appId);
		intent.putExtra("rootdirectory", LocaleUrlResolver.resolveRootDir(this));
		intent.putExtra("cookie_url", cookieUrl);
		// The limit comes from this activity's own intent and is 0 when it was started without
		// one.
		intent.putExtra("limit_time", getIntent().getIntExtra("limit_time", 0));
		// onActivityResult matches this request code to return to the menu.
		startActivityForResult(intent, 65540);
	}

	/** The jacket service's menu: the SNS game menu in place of the web menu. */
	final void showGameMenu() {
		// Builds the menu only once; later playable reports keep the first instance and its
		// lifecycle forwarding.
		if (gameMenu != null) {
			return;
		}
		int layoutId = ResourceLookup.getInstance().getResourceId("layout", "ggee_outer");
		// Replaces the web view as content, but webView keeps its object, and onActivityResult
		// still calls it.
		setContentView(layoutId);
		gameMenu = new TicketGameMenu();
		// The playtype extra is only tested for presence, so any value makes that argument true.
		gameMenu.initGame(this, appId, cookieUrl, controller, launcher, getIntent().hasExtra("playtype"),
				ResourceLookup.getInstance().getResourceId("drawable", "ggee_icon"), layoutId);
	}

	public final boolean isPaused() {
		return paused;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Two cases are handled: RESULT_OK for 65545 carries an intent that is started as it is,
		// and 65540 with result 0x20005 shows the web menu again. Any other pair is ignored.
		if (requestCode == 65545 && resultCode == RESULT_OK) {
			// InstallActivity hands back the avatar platform's start.
			startActivity(data);
		} else if (requestCode == 65540 && resultCode == 0x20005) {
			// The game's trial is over: back to the menu.
			webView.showMenu();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu hidden until the game menu exists.
		if (gameMenu == null) {
			return false;
		}
		gameMenu.createOptionsMenu(this, menu, true, false, true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// With no game menu every item is left unhandled; otherwise the menu decides, given the
		// game name from resources.
		return gameMenu != null && gameMenu.onOptionsItemSelected(this, item,
				getString(ResourceLookup.getInstance().getResourceId("string", "ggee_application_game_name")));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cleared so that a later launch opens the launcher directly.
		paused = false;
		controller.onResume();
		if (gameMenu != null) {
			gameMenu.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Set so that a launch while this screen is hidden goes through the start dialog.
		paused = true;
		controller.onPause();
		if (gameMenu != null) {
			gameMenu.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The controller always gets the destroy call; the menu gets it only if it was built.
		controller.onDestroy();
		if (gameMenu != null) {
			gameMenu.onDestroy();
		}
	}
}

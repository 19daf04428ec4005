/*
 * Runs the avatar screen on top of the Launcher base class. onCreate first builds avatar data from
 * the launch intent, then loads views through AvatarManager, then broadcasts that startup has
 * finished. Releasing the back key opens a one-item menu. Choosing that item ends the app, opens
 * either a scheme URL for the calling app id or the ticket loader, and kills the process.
 */
package com.norratro.ticket.avatar;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.galsanix.vividruntime.launcher.GameInfo;
import com.galsanix.vividruntime.launcher.GameViewManager;
import com.galsanix.vividruntime.launcher.Launcher;
import com.norratro.config.ResourceLookup;
import com.norratro.config.ServiceFacade;
import com.norratro.utils.android.RuntimeLog;

public class AvatarActivity extends Launcher {
	@Override
	public synchronized boolean dispatchKeyEvent(KeyEvent event) {
		// Volume keys and any key not listed get default handling. Back and camera fall through to
		// the final return true, so they are consumed.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// 音量キーの処理
			return super.dispatchKeyEvent(event);
		case KeyEvent.KEYCODE_BACK:
			try {
				// Both the press and the release of back go to the view at index 7 first. Any
				// exception from the lookup or dispatch is swallowed, so the key is still
				// consumed.
				GameViewManager.getInstance().getView(7).dispatchKeyEvent(event);

				// The menu opens only on release, only without Alt, and only while the view at
				// index 2 has focus.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (!event.isAltPressed()) {
						if (GameViewManager.getInstance().getView(2).hasFocus()) {
							openOptionsMenu();
						}
					}
				}
			} catch (Exception e) {
			}
			break;
		// Camera is consumed with no action.
		case KeyEvent.KEYCODE_CAMERA:
			break;
		default:
			return super.dispatchKeyEvent(event);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This runs before super.onCreate, so the avatar data already exists when the base class's
		// onCreate runs.
		GameInfo.getInstance().makeAvatarData(this, getIntent());

		super.onCreate(savedInstanceState);

		RuntimeLog.logDebug("onCreate AvatarActivity");

		// The manager receives the launcherListener inherited from Launcher, and loadView is
		// called right after construction.
		AvatarManager manager = new AvatarManager(this, launcherListener);

		manager.loadView();

		// 起動完了通知
		Intent intent = new Intent("android.intent.action.vividruntime.avatarplatform.finish");
		// The broadcast names this package as the caller.
		intent.putExtra("avatar_call_package", getPackageName());
		sendBroadcast(intent);
	}
	


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// マイページメニューアイテム追加
		MenuItem item = menu.add(0,
				0,
				0,
				ResourceLookup.getInstance().getResourceId("string","ggee_menu_loader_mypage"));
		// onCreateOptionsMenu adds one item with id 0, which is the id onOptionsItemSelected
		// matches.
		item.setIcon(ResourceLookup.getInstance().getResourceId("drawable", "ggee_menu_social"));

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			case 0:
				RuntimeLog.logDebug("finishProcessBefore start");
				// Order matters: finishApp runs first, then the next screen starts, then the
				// process is killed. A failing startActivity is ignored so the kill still happens.
				this.launcherListener.finishApp();

				Intent intent = new Intent(Intent.ACTION_VIEW);
				if (getIntent().hasExtra("avatar_call_appid")) {
					String appId = getIntent().getStringExtra("avatar_call_appid");
					RuntimeLog.logDebug("launch avatar platform appid:" + appId);
					// With avatar_call_appid set to "42", the data URI becomes
					// "<scheme>://launch/42/".
					intent.setData(Uri.parse(ServiceFacade.getInstance().getScheme() + "://launch/" + appId + "/"));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				} else {
					// Without avatar_call_appid, the ticket loader class in this package starts
					// instead, resetting its task if needed.
					intent.setClassName(this, "com.galsanix.vividruntime.ticketloader.TicketLoader");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				}

				try {
					startActivity(intent);
				} catch (Exception e) {
				}

				// プロセスKill
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		} catch (Exception e) {
		}
		// Returns false for unmatched item ids, or when an exception skips the kill.
		return false;
	}
	
}

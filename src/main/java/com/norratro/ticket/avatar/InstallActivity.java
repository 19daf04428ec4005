/*
 * Startup screen that makes sure the avatar app is current before showing it. onCreate builds
 * avatar data, creates a GameDownloader, and runs an UpdateTask. That task's doWork refreshes the
 * info file, and its onComplete starts the download or shows a network error. A paused flag, set
 * in onPause and cleared in onResume, decides whether results show a dialog or simply finish. The
 * installCallback object gives the downloader that flag, error reporting and the handover to
 * AvatarActivity.
 */
package com.norratro.ticket.avatar;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.galsanix.vividruntime.launcher.GameInfo;
import com.norratro.config.AvatarInfoPath;
import com.norratro.config.ResourceLookup;
import com.norratro.utils.ActivityBase;
import com.norratro.utils.android.ErrorDialogs;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.android.UpdateListener;
import com.norratro.utils.android.UpdateTask;
import com.norratro.utils.android.UpdateWork;

public class InstallActivity extends ActivityBase {
	/** 停止状態かどうか */
	boolean paused = false;

	/** ゲームダウンローダ */
	GameDownloader downloader = null;

	@Override
	public synchronized boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return super.dispatchKeyEvent(event);
		case KeyEvent.KEYCODE_BACK:
			// Back goes to the base class, but true is returned anyway. Camera is consumed with no
			// action.
			super.dispatchKeyEvent(event);
			break;
		case KeyEvent.KEYCODE_CAMERA:
			break;
		default:
			return super.dispatchKeyEvent(event);
		}
		return true;
	}

	@Override
	public String getPageName() {
		return "avatar_install";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unlike in AvatarActivity, avatar data is built after super.onCreate here.
		GameInfo.getInstance().makeAvatarData(this, getIntent());
		// Created before the task, so both doWork and onComplete can use it.
		this.downloader = new GameDownloader(InstallActivity.this, this.installCallback);

		// そしてアップデートチェックして、必要であればインストールする
		new UpdateTask(this, new UpdateListener() {
			public void onComplete(int result) {
				// If paused, the activity finishes instead of showing a dialog. Result 0 means the
				// info file was refreshed or was under a minute old.
				if (!InstallActivity.this.paused) {
					if (result == 0) {
						InstallActivity.this.downloader.startDownload();
					} else {
						ErrorDialogs.showMessageDialog(InstallActivity.this,
								InstallActivity.this,
								getString(ResourceLookup.getInstance().getResourceId("string","ggee_jacket_network_error")),
								true,
								null);
					}
				} else {
					RuntimeLog.logDebug("onComplete pause error");
					finish();
				}
			}
		}, new UpdateWork() {
			public int doWork() {
				try {
					String path = AvatarInfoPath.getInfoPath();
					// Any exception, including the IOException from updateInfoFile, becomes result
					// -1.
					InstallActivity.this.downloader.updateInfoFile(path);
				} catch (Exception e) {
					RuntimeLog.logError("error update info file e:" + e.toString());
					return (-1);
				}
				return (0);
			}
		}).execute();
	}


	@Override
	public void onPause() {
		super.onPause();
		this.paused = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		this.paused = false;
	}

	/** ダウンロード用コールバック */
	InstallCallback installCallback = new InstallCallback() {
		// A nonzero code is appended in hex: 255 adds "ErrorCode:0xff", and 0 adds nothing.
		public final void onError(int errorCode) {
			String message = getString(ResourceLookup.getInstance().getResourceId("string",
					"ggee_error_dialog_msg_other_error"));

			if (errorCode != 0) {
				message = message + "\nErrorCode:0x" + Integer.toHexString(errorCode);
			}
			if (!InstallActivity.this.paused) {
				ErrorDialogs.showMessageDialog(InstallActivity.this, InstallActivity.this, message, true, null);
			} else {
				RuntimeLog.logDebug("onErrorFinish pause error");
				finish();
			}
		}

		public final boolean isPaused() {
			return InstallActivity.this.paused;
		}

		// Reuses the launch intent retargeted to AvatarActivity. Without avatar_call_appid it is
		// returned to the caller as the result, otherwise it is started directly. The activity
		// finishes in both cases.
		public final void launchAvatar() {
			// メインアクティビティ起動
			Intent intent = getIntent();
			intent.setClass(InstallActivity.this, AvatarActivity.class);
			if (!intent.hasExtra("avatar_call_appid")) {
				setResult(RESULT_OK, intent);
			} else {
				startActivity(intent);
			}
			finish();
		}
	};
}

/*
 * Both methods build the same launch intent for a game (ACTION_MAIN aimed at
 * IntentReceiverActivity, with the appid and playtype extras) and wrap it in the launcher's
 * install or uninstall broadcast. Removal sends the same intent and title that installation sent,
 * which is how the launcher matches the shortcut it placed.
 */
package com.galsanix.vividruntime.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galsanix.vividruntime.launcher.GameInfo;
import com.galsanix.vividruntime.launcher.IntentReceiverActivity;
import com.galsanix.vividruntime.launcher.LaunchGameManager;

/**
 * Puts a game's shortcut on the home screen, or takes it away, through the home launcher's
 * shortcut broadcasts. The shortcut starts the game through IntentReceiverActivity.
 */
public final class ShortcutUtil {

	private ShortcutUtil() {
	}

	private static Intent launchIntent(Context context, String appId) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setComponent(new ComponentName(context.getPackageName(), IntentReceiverActivity.class.getName()));
		intent.putExtra("appid", appId);
		intent.putExtra("playtype", "direct");
		return intent;
	}

	/** The icon path is the one AppStore keeps, under the runtime's root folder. */
	public static void installShortcut(Context context, String appId, String title, String iconPath) {
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent(context, appId));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
		// duplicate=false asks the launcher not to add a second shortcut with the same name and
		// intent.
		shortcut.putExtra("duplicate", false);
		String rootDir = GameInfo.getInstance().getRootDir();
		if (rootDir == null || rootDir.length() == 0) {
			rootDir = LaunchGameManager.getAppRootPath();
		}
		// iconPath is appended directly to the root, so it starts with a separator; e.g. root
		// /sdcard/x and /icons/a.png give /sdcard/x/icons/a.png.
		Bitmap icon = BitmapFactory.decodeFile(rootDir + iconPath);
		if (icon != null) {
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
		} else {
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(context, context.getApplicationInfo().icon));
		}
		context.sendBroadcast(shortcut);
	}

	public static void removeShortcut(Context context, String appId, String title) {
		Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent(context, appId));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
		context.sendBroadcast(shortcut);
	}
}

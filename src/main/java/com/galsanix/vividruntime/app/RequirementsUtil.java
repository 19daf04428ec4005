/*
 * Keeps one process-wide set of a game's config values. loadConfig() first resets every field to
 * its default and then fills it in a single pull-parse of config.xml, so values from a game loaded
 * earlier never carry over to the next. The getters only read this state and reflect the last
 * loadConfig() call. checkVersion() reads the file on its own and compares its runtimeversion with
 * the runtime's version code.
 */
package com.galsanix.vividruntime.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Xml;

import com.galsanix.vividruntime.launcher.GameInfo;
import com.galsanix.vividruntime.launcher.LaunchGameManager;
import com.galsanix.vividruntime.launcher.StringIds;
import com.norratro.utils.FileUtils;
import com.norratro.utils.android.ErrorDialogs;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackingParams;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * What a game asks of the runtime, read from its &lt;root&gt;/&lt;appId&gt;/config.xml: the runtime
 * version it needs (application@runtimeversion), its version (application@version), whether the
 * status bar stays, the camera or movie layer behind the surface and in-app billing
 * (&lt;statusbar&gt;, &lt;backgroundcamera&gt;, &lt;backgroundmovie&gt;, &lt;inappbilling&gt; holding
 * "true"), its splash image (&lt;splash&gt;) and the texts its options menu lists (&lt;menu
 * title="..."&gt;file&lt;/menu&gt;).
 */
public final class RequirementsUtil {

	private static RequirementsUtil instance = new RequirementsUtil();

	private boolean statusbarEnabled = false;
	private boolean backgroundCamera = false;
	private boolean backgroundMovie = false;
	private boolean inAppBilling = false;
	private String splashImage = "";
	private String appVersion = "";
	/**
	 * Each <menu> element adds its title here and its text to easyTexts, so one index addresses
	 * both lists.
	 */
	private final List<String> menuItems = new ArrayList<String>();
	private final List<String> easyTexts = new ArrayList<String>();

	private RequirementsUtil() {
	}

	public static RequirementsUtil getInstance() {
		return instance;
	}

	private static String configPath(String rootDir, String appId) {
		return rootDir + "/" + appId + "/config.xml";
	}

	/**
	 * True when this runtime is at least the version the game's config asks for; otherwise shows
	 * a dialog whose button runs the given listener, and returns false.
	 */
	public final boolean checkVersion(Context context, String appId, DialogInterface.OnClickListener listener) {
		// The game's root comes from GameInfo; the app's default root is used when that value is
		// null or empty.
		String rootDir = GameInfo.getInstance().getRootDir();
		if (rootDir == null || rootDir.length() == 0) {
			rootDir = LaunchGameManager.getAppRootPath();
		}
		int required = 0;
		try {
			// A missing file, a missing attribute or a non-number leaves required at 0, which any
			// non-negative version code passes. For example, runtimeversion="12" with version code
			// 10 shows the dialog.
			required = Integer.parseInt(FileUtils.readXmlAttribute(configPath(rootDir, appId), "application", "runtimeversion"));
		} catch (Exception e) {
			// no requirement given
		}
		RuntimeLog.logDebug("checkVersion required:" + required + " runtime:" + TrackingParams.getVersionCode());
		if (required <= TrackingParams.getVersionCode()) {
			return true;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		ErrorDialogs.applyKeyBlock(builder);
		// Every %%application_name%% placeholder in the update text is replaced by the app's name.
		builder.setMessage(context.getString(StringIds.updateMessage).replaceAll("%%application_name%%",
				context.getString(StringIds.appName)));
		builder.setPositiveButton(context.getString(StringIds.f), listener);
		// The dialog cannot be cancelled, so its one button, which runs the listener, is the way
		// out.
		builder.setCancelable(false);
		builder.show();
		return false;
	}

	/** Loads the requirements of the avatar platform's game. */
	public final void initialize(Context context, String rootDir, Handler handler, String appId) {
		loadConfig(context, rootDir, handler, appId);
	}

	/** Loads the requirements of the game; a missing or broken config leaves the defaults. */
	public final void loadConfig(Context context, String rootDir, Handler handler, String appId) {
		statusbarEnabled = false;
		backgroundCamera = false;
		backgroundMovie = false;
		inAppBilling = false;
		splashImage = "";
		appVersion = "";
		menuItems.clear();
		easyTexts.clear();
		FileInputStream in = null;
		try {
			in = new FileInputStream(configPath(rootDir, appId));
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			// Only start tags are acted on, and reaching END_DOCUMENT ends the loop.
			for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("application")) {
					// A missing version attribute is stored as an empty string, never as null.
					String version = parser.getAttributeValue(null, "version");
					appVersion = version == null ? "" : version;
				} else if (name.equals("statusbar")) {
					// nextText() reads the element's text. Only the exact text true enables the
					// flag, so True or " true " leave it off.
					statusbarEnabled = "true".equals(parser.nextText());
				} else if (name.equals("backgroundcamera")) {
					backgroundCamera = "true".equals(parser.nextText());
				} else if (name.equals("backgroundmovie")) {
					backgroundMovie = "true".equals(parser.nextText());
				} else if (name.equals("inappbilling")) {
					inAppBilling = "true".equals(parser.nextText());
				} else if (name.equals("splash")) {
					splashImage = parser.nextText();
				} else if (name.equals("menu")) {
					// The title is null when the attribute is absent.
					menuItems.add(parser.getAttributeValue(null, "title"));
					easyTexts.add(parser.nextText());
				}
			}
		} catch (Exception e) {
			// Any failure, such as a missing file or bad XML, ends parsing. Values read before it
			// stay, and the rest keep the defaults set above.
			RuntimeLog.logDebug("loadConfig " + appId + ": " + e.toString());
		} finally {
			try {
				// The stream is closed on every path, and a failure to close it is ignored.
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public final boolean isStatusbarEnabled() {
		return statusbarEnabled;
	}

	/**
	 * Each Flag getter and its Enabled twin return the same field.
	 */
	public final boolean isBackgroundCameraFlag() {
		return backgroundCamera;
	}

	public final boolean isBackgroundCameraEnabled() {
		return backgroundCamera;
	}

	public final boolean isBackgroundMovieFlag() {
		return backgroundMovie;
	}

	public final boolean isBackgroundMovieEnabled() {
		return backgroundMovie;
	}

	public final boolean isInAppBillingEnabled() {
		return inAppBilling;
	}

	public final String getSplashImage() {
		return splashImage;
	}

	public final String getAppVersion() {
		return appVersion;
	}

	public final int getMenuItemCount() {
		return menuItems.size();
	}

	/**
	 * Throws IndexOutOfBoundsException for any index outside 0 to getMenuItemCount() - 1.
	 */
	public final String getMenuItem(int index) {
		return menuItems.get(index);
	}

	/** The file name, in the game's folder, of the text the menu item shows. */
	public final String getEasyText(int index) {
		return easyTexts.get(index);
	}
}

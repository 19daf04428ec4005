/*
 * Holds the footer data for the whole process. getInstance creates the one instance under the
 * class lock and starts load on a new thread. load downloads and decodes everything without
 * holding a lock, then publishes all the fields together in one synchronized block that also sets
 * ready. The getters and setDataReadyListener use the same lock, so a reader sees either the empty
 * defaults or the complete set. The ready listener is called outside the lock, on the loading
 * thread or on the registering thread.
 */
package com.norratro.sns;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.norratro.api.HttpResult;
import com.norratro.config.RegionUrls;
import com.norratro.utils.FileUtils;
import com.norratro.utils.android.RuntimeLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * The footer data of the SNS menu: the footer configuration (FooterConfig) and the button images,
 * which the jacket server serves under jacket/1.0.0/footer/ and which are kept in the app's
 * files. One instance per process: the first getInstance reads the data on a worker thread, and
 * the DataReadyListener hears when it is there. Lists are handed out as copies.
 */
public final class AppsDatabaseHelper {

	/**
	 * Fetched first; the name serves both as the URL's last part and as the local file name.
	 */
	private static final String CONFIG_FILE = "footer.json";

	private static AppsDatabaseHelper instance = null;

	private final Context context;
	/**
	 * Each file's URL is this base followed by the file's name.
	 */
	private final String baseUrl = RegionUrls.getInstance().getJacketUrl(2) + "jacket/1.0.0/footer/";
	private ArrayList footerResItems = new ArrayList();
	private ArrayList footerMenuItems = new ArrayList();
	/**
	 * Stays null until a load succeeds, unlike the two lists, which start out empty.
	 */
	private ArrayList footerVisibleUrlPatterns = null;
	private TicketResources ticketResources = null;
	private Drawable footerBackground = null;
	private Drawable footerMenuBackground = null;
	private Drawable footerMenuSeparator = null;
	/**
	 * Becomes true only after the configuration has parsed. The instance is kept for the process
	 * and load is started only once, so a failed parse leaves the data not ready for good.
	 */
	private boolean ready = false;
	private DataReadyListener listener = null;

	private AppsDatabaseHelper(final Context context) {
		this.context = context;
	}

	public static synchronized AppsDatabaseHelper getInstance(final Context context) {
		if (instance == null) {
			// The application context is kept, and the context passed to any later call is
			// ignored.
			final AppsDatabaseHelper helper = new AppsDatabaseHelper(context.getApplicationContext());
			// The instance is stored before the load thread starts, so a second getInstance
			// returns it without starting another load.
			instance = helper;
			new Thread(new Runnable() {
				public void run() {
					helper.load();
				}
			}).start();
		}
		return instance;
	}

	/**
	 * Reads the configuration, then the images of each element, of the menu button and of the
	 * footer's backgrounds. A configuration that does not parse leaves the data not ready.
	 */
	final void load() {
		// readText gives an empty string when the file cannot be read, and parse then decides
		// whether that counts as a failure.
		final FooterConfig config = new FooterConfig(readText(fetch(CONFIG_FILE)));
		if (!config.parse()) {
			RuntimeLog.logError("footer config error");
			return;
		}
		final ArrayList resItems = new ArrayList();
		final ArrayList menuItems = new ArrayList();
		for (Iterator iterator = config.getFooterElements().iterator(); iterator.hasNext();) {
			final FooterElement element = (FooterElement) iterator.next();
			// For example, position "footer" with index 2 gives the prefix "footer_2_", which is
			// used to load "footer_2_released.png", "footer_2_pressed.png" and
			// "footer_2_highlight.png".
			final String name = element.getPosition() + "_" + element.getIndex() + "_";
			final ButtonDrawables images = images(name);
			// Only "menu" elements go to the menu list; any other position becomes a bar button
			// with a highlight image.
			if ("menu".equals(element.getPosition())) {
				menuItems.add(new FooterMenuItem(new FooterElementWrapper(element), images));
			} else {
				resItems.add(new FooterResItem(new FooterElementWrapper(element), images, image(name + "highlight.png")));
			}
		}
		final Comparator byIndex = new Comparator() {
			public int compare(final Object o1, final Object o2) {
				// The cast works for both lists because FooterResItem extends FooterMenuItem;
				// indices 3, 1 and 2 are sorted into 1, 2 and 3.
				return ((FooterMenuItem) o1).element.getIndex() - ((FooterMenuItem) o2).element.getIndex();
			}
		};
		Collections.sort(resItems, byIndex);
		Collections.sort(menuItems, byIndex);
		// The ticket images come from "ticket_released.png", "ticket_pressed.png",
		// "ticket_highlight.png" and "ticket_opened_pressed.png".
		final TicketResources ticket = new TicketResources(images("ticket_"), image("ticket_highlight.png"),
				image("ticket_opened_pressed.png"));
		final Drawable background = image("footer_bg.png");
		final Drawable menuBackground = image("footer_menu_bg.png");
		final Drawable menuSeparator = image("footer_menu_separator.png");

		final DataReadyListener readyListener;
		// Setting everything in one block means no getter ever sees part of the new data.
		synchronized (this) {
			footerResItems = resItems;
			footerMenuItems = menuItems;
			footerVisibleUrlPatterns = config.getVisibleUrlPatterns();
			ticketResources = ticket;
			footerBackground = background;
			footerMenuBackground = menuBackground;
			footerMenuSeparator = menuSeparator;
			ready = true;
			// The listener is read in the same block that sets ready, so for a given registration
			// exactly one of load and setDataReadyListener calls it.
			readyListener = listener;
		}
		if (readyListener != null) {
			readyListener.onDataReady();
		}
	}

	/**
	 * Downloads a file of the footer data into the app's files and gives its name there; when the
	 * download fails, the copy of an earlier download stays.
	 */
	private String fetch(final String fileName) {
		// The download's result is only logged, and the name is returned either way, so the reader
		// falls back to whatever file is already stored.
		final HttpResult result = new ResourceDownloader(context, baseUrl + fileName, fileName).execute();
		RuntimeLog.logDebug("footer data " + fileName + ":" + result);
		return fileName;
	}

	private ButtonDrawables images(final String prefix) {
		final ButtonDrawables images = new ButtonDrawables();
		images.setNormalDrawable(image(prefix + "released.png"));
		images.setPressedDrawable(image(prefix + "pressed.png"));
		return images;
	}

	private Drawable image(final String fileName) {
		// Drawable.createFromPath returns null for a file that is missing or cannot be decoded, so
		// a missing image becomes a null drawable.
		return Drawable.createFromPath(context.getFileStreamPath(fetch(fileName)).getPath());
	}

	private String readText(final String fileName) {
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			FileUtils.copyStream(context.openFileInput(fileName), out);
			return out.toString("UTF-8");
		} catch (Exception e) {
			RuntimeLog.logError("readText " + fileName + " e:" + e.toString());
			return "";
		}
	}

	/** Calls the listener at once when the data is already read, else when it is. */
	public final void setDataReadyListener(final DataReadyListener listener) {
		final boolean isReady;
		synchronized (this) {
			// Each call replaces the earlier listener, so only the last one registered hears a
			// later load.
			this.listener = listener;
			isReady = ready;
		}
		if (isReady) {
			listener.onDataReady();
		}
	}

	public final synchronized ArrayList getFooterResItems() {
		// The list is copied, so callers cannot change the stored list; the items inside it are
		// still shared.
		return new ArrayList(footerResItems);
	}

	public final synchronized ArrayList getFooterMenuItems() {
		return new ArrayList(footerMenuItems);
	}

	public final synchronized ArrayList getFooterVisibleUrlPatterns() {
		return footerVisibleUrlPatterns;
	}

	public final synchronized TicketResources getTicketResources() {
		return ticketResources;
	}

	public final synchronized Drawable getFooterBackground() {
		return footerBackground;
	}

	public final synchronized Drawable getFooterMenuBackground() {
		return footerMenuBackground;
	}

	public final synchronized Drawable getFooterMenuSeparator() {
		return footerMenuSeparator;
	}
}

package com.flurry.android;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.norratro.config.ServiceFacade;
import com.norratro.utils.android.RuntimeLog;

/**
 * Stand-in for Flurry's AppCircle SDK: the offers of one publisher key, loaded once in the
 * background from the offer server (the app's server address, path offers/appcircle), then told
 * to the callback. Accepting an offer opens its page with the user cookies set before.
 */
public class AppCircle {

	private final Handler handler = new Handler();
	private final AppCircleCallback callback;
	private final Map<String, String> cookies = new LinkedHashMap<String, String>();
	private volatile List<Offer> offers = new ArrayList<Offer>();

	public AppCircle(Context context, final String publisherKey, AppCircleCallback callback) {
		this.callback = callback;
		new Thread(new Runnable() {
			public void run() {
				load(publisherKey);
			}
		}, "appcircle").start();
	}

	private void load(String publisherKey) {
		try {
			final String url = ServiceFacade.getInstance().getServerAddress() + "offers/appcircle?key="
					+ URLEncoder.encode(publisherKey, "UTF-8");
			final JSONArray list = new JSONArray(new String(read(url), "UTF-8"));
			final List<Offer> loaded = new ArrayList<Offer>();
			for (int i = 0; i < list.length(); i++) {
				final JSONObject o = list.getJSONObject(i);
				loaded.add(new Offer(o.getLong("id"), o.getString("name"), o.getString("description"),
						o.getInt("price"), new AdImage(read(o.getString("image"))), o.getString("link")));
			}
			offers = loaded;
			handler.post(new Runnable() {
				public void run() {
					callback.onAdsUpdated(new CallbackEvent(CallbackEvent.ADS_UPDATED));
				}
			});
		} catch (Exception e) {
			RuntimeLog.logErrorWithThrowable("AppCircle offers not loaded", e);
		}
	}

	private static byte[] read(String url) throws Exception {
		final InputStream in = new URL(url).openStream();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	public boolean hasAds() {
		return !offers.isEmpty();
	}

	/** The offers for the named place in the app (every place gets all of them here). */
	public List getAllOffers(String hook) {
		return new ArrayList<Offer>(offers);
	}

	public void clearUserCookies() {
		cookies.clear();
	}

	public void addUserCookie(String key, String value) {
		cookies.put(key, value);
	}

	/** Opens the page of the offer with the user cookies as its parameters. */
	public void acceptOffer(Context context, long id) {
		for (Offer offer : offers) {
			if (offer.getId() == id) {
				final Uri.Builder page = Uri.parse(offer.link).buildUpon();
				for (Map.Entry<String, String> cookie : cookies.entrySet()) {
					page.appendQueryParameter(cookie.getKey(), cookie.getValue());
				}
				try {
					context.startActivity(new Intent(Intent.ACTION_VIEW, page.build()));
				} catch (ActivityNotFoundException e) {
					callback.onMarketAppLaunchError(new CallbackEvent(CallbackEvent.ERROR_MARKET_LAUNCH));
				}
			}
		}
	}
}

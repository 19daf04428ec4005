/*
 * Loads offers through OfferManager and lists them on the ad wall, on the same pattern as the
 * unlock wall but with up to two update listeners. Each constructor overwrites the static app id
 * and secret, and preload starts a fetch only when that id is non-empty. onResponse stores the
 * result in the static feed shared by all instances, then notifies every filled listener slot.
 * getOffers wraps the feed's entries, and onItemClicked opens the chosen offer's link for the
 * activity.
 */
package com.norratro.adview.adwall;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.provider.Settings;

import com.b.a.util.request.ApiRequest;
import com.b.a.util.request.offer.OfferCallback;
import com.b.a.util.request.offer.OfferEntry;
import com.b.a.util.request.offer.OfferManager;
import com.b.a.util.request.offer.OfferResponse;
import com.norratro.utils.android.RuntimeLog;

import java.util.ArrayList;
import java.util.List;

public final class SponsorPayWall implements AdItemCallback {

    private static String appId = "";

    private static String appSecret = "";

    static OfferResponse feed = null;

    private Context context = null;

    private Activity activity = null;

    private String userId = null;

    private String secret = null;

    static AdUpdateListener[] listeners = new AdUpdateListener[2];

    private static OfferCallback feedListener = new OfferCallback() {

        @Override
        public final void onResponse(OfferResponse apiRequest) {
            String message = "SponsorPayEntity.preloadOffers.feedFetched(): " + apiRequest;
            feed = apiRequest;
            
            // Listeners run directly on the thread OfferManager calls back on, and empty slots are
            // skipped.
            for (int i = 0; i < 2; ++i) {
                if (listeners[i] != null) {
                    listeners[i].onAdUpdated();
                }
            }
        }

        @Override
        public final void onError(ApiRequest apiRequest) {
            String message = "SponsorPayEntity.preloadOffers.fetchError(): " + apiRequest;
            // A failed fetch drops any earlier feed, so getOffers then returns an empty list.
            feed = null;
        }
    };

    private Handler handler = new Handler();

    public SponsorPayWall(Context context, String user, String key) {
        this.context = context;
        // Throws ClassCastException unless the context is an Activity, which offer links need.
        this.activity = (Activity) context;
        appId = user;
        appSecret = key;

        // The listener is only re-attached when a feed already exists; a first fetch has to come
        // from preload.
        if (isConfigured() && feed != null) {
            OfferManager.whenLoaded(feedListener);
        }
    }

    public static void init(){
    }

    public static void preload(Context context) {
        String message = "preload() sResponse = " + feed;
        if (isConfigured()) {
            try {
                OfferManager.start(context, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), appId, appSecret);
                OfferManager.whenLoaded(feedListener);
            }
            catch (Exception e) {
                RuntimeLog.logErrorWithThrowable("preloadOffers failed.", e);
            }
        }
    }

    // fills the first free of the two listener slots
    public static void addListener(AdUpdateListener li) {
        // When both slots are taken, a third listener is dropped without notice; adding the same
        // listener twice fills both slots, and it is then notified twice per response.
        for (int i = 0; i < 2; ++i) {
            if (listeners[i] == null) {
                listeners[i] = li;
                return;
            }
        }
    }

    // empties the slot that holds the listener
    public static void removeListener(AdUpdateListener li) {
        // Compares by identity and does not stop at the first match, so a listener held in both
        // slots is removed from both.
        for (int i = 0; i < 2; ++i) {
            if (listeners[i] == li) {
                listeners[i] = null;
            }
        }
    }

    private static boolean isConfigured() {
        return appId.length() > 0;
    }

    @Override
    public final void onItemClicked(AdItem o) {
        try {
            // An item that is not a SponsorPayOffer fails this cast; the exception is swallowed
            // and nothing opens.
            SponsorPayOffer offer = (SponsorPayOffer) o;
            String appId = AdWallActivity.getAppId();
            String sessionId   = SessionUtils.getSessionId(context);
            String conversionType    =  Integer.toString(1);
            String timestampMillis          = Long.toString(System.currentTimeMillis());

            offer.getOffer().openLink(activity, sessionId, appId, conversionType, timestampMillis);

        } catch (Exception e) {
            String message = "SponcerPay onAccept failed. " + e;
        }
    }

    public final ArrayList getOffers() {
        ArrayList offers = new ArrayList();
        try {
            if (feed != null) {
                List offerEntries = feed.getOffers();
                if (offerEntries != null) {
                    // An entry that is not an OfferEntry throws here, and the catch keeps the
                    // offers collected before it.
                    for (OfferEntry offer : (List<OfferEntry>) offerEntries) {
                        SponsorPayOffer spo = new SponsorPayOffer(offer);
                        spo.setListener(this);
                        offers.add(spo);
                    }
                }
            }
        } catch (Exception e) {
            String message = "Updating SponsorPay list failed. " + e;
        }
        return offers;
    }
}

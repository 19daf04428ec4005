/*
 * Loads unlock offers through UnlockManager and lists them on the ad wall. Each constructor
 * overwrites the static app id and secret, so preload only starts a fetch after a wall has been
 * built with a non-empty id. The fetched batch is kept in the static feed shared by all instances,
 * and the single static listener is told when it arrives. getOffers wraps the batch's entries, and
 * onItemClicked opens the chosen offer's link.
 */
package com.norratro.adview.adwall;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.provider.Settings;

import com.b.a.util.request.ApiRequest;
import com.b.a.util.request.offer.OfferBatch;
import com.b.a.util.request.offer.OfferItemImpl;
import com.b.a.util.request.offer.OfferListener;
import com.b.a.util.request.offer.UnlockManager;
import com.norratro.utils.android.RuntimeLog;

import java.util.ArrayList;
import java.util.List;

public final class SponsorPayUnlockWall implements AdItemCallback {

    private static String appId = "";

    private static String appSecret = "";

    static OfferBatch feed = null;

    private Context context = null;

    private Activity activity = null;

    private String userId = null;

    private String secret = null;

    static AdUpdateListener listener = null;

    private static OfferListener feedListener = new OfferListener() {

        @Override
        public final void onBatch(OfferBatch apiRequest) {
            String message = "SponsorPayUnlockEntity.preloadOffers.feedFetched(): " + apiRequest;
            // The listener is called on whatever thread UnlockManager calls back on, because it is
            // not posted through the handler.
            feed = apiRequest;
            
            if (listener != null) {
                listener.onAdUpdated();
            }
        }

        @Override
        public final void onError(ApiRequest apiRequest) {
            String message = "SponsorPayUnlockEntity.preloadOffers.fetchError(): " + apiRequest;
            // After an error getOffers returns an empty list until a later batch arrives.
            feed = null;
        }
    };

    private Handler handler = new Handler();

    public SponsorPayUnlockWall(Context context, String user, String key) {
        this.context = context;
        // The context must be an Activity or this cast throws; the activity is needed later to
        // open offer links.
        this.activity = (Activity) context;
        appId = user;
        appSecret = key;

        // The listener is only re-attached when a feed already exists; a first fetch has to come
        // from preload.
        if (appId.length() > 0 && feed != null) {
            UnlockManager.whenLoaded(feedListener);
        }
    }

    public static void preload(Context context) {
        if (appId.length() > 0) {
            try {
                // The device's ANDROID_ID setting is passed along with the app id and secret.
                UnlockManager.start(context, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), appId, appSecret);
                UnlockManager.whenLoaded(feedListener);
            }
            catch (Exception e) {
                RuntimeLog.logErrorWithThrowable("preloadOffers failed.", e);
            }
        }
    }

    public static void setListener(AdUpdateListener li) {
        listener = li;
    }

    static void init(){
    }

    public final ArrayList getOffers() {
        ArrayList offers = new ArrayList();
        try {
            if (feed != null) {
                
                List oe2 = feed.getOffers();
                if (oe2 != null) {
                    // Each entry is cast to OfferItemImpl; an entry of another type throws, and
                    // the catch keeps only the offers added before it.
                    for (OfferItemImpl oe3 : (List<OfferItemImpl>) oe2) {
                        SponsorPayUnlockOffer spo = new SponsorPayUnlockOffer(oe3);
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

    @Override
    public final void onItemClicked(AdItem o) {
        try {
            SponsorPayUnlockOffer offer = (SponsorPayUnlockOffer) o;
            String appId = AdWallActivity.getAppId();
            String sessionId       = SessionUtils.getSessionId(context);
            // Unlock clicks send conversion type 3, where SponsorPayWall sends 1.
            String conversionType    = Integer.toString(3);
            String timestampMillis  = Long.toString(System.currentTimeMillis());

            offer.getOffer().openLink(activity, sessionId, appId, conversionType, timestampMillis);

        } catch (Exception e) {
            String message = "SponsorPay onAccept failed. " + e;
        }
    }
}

package com.norratro.adview.adwall;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlock variant of the SponsorPay wall; the feed and its single listener are static and shared by
 * all instances.
 */
public final class SponsorPayUnlockWall implements AdItemCallback {

    private static String appId = "";

    private static String appSecret = "";

    static com.b.a.a.a.a.e feed = null;

    private Context context = null;

    private Activity activity = null;

    private String userId = null;

    private String secret = null;

    /**
     * Only one listener is kept; setListener replaces any earlier one.
     */
    static AdUpdateListener listener = null;

    private static com.b.a.a.a.a.h feedListener = new com.b.a.a.a.a.h() {

        @Override
        public final void a(com.b.a.a.a.a.e apiRequest) {
            String message = "SponsorPayUnlockEntity.preloadOffers.feedFetched(): " + apiRequest;
            // A fetched feed replaces the previous one before the listener is notified.
            feed = apiRequest;
            
            if (listener != null) {
                listener.onAdUpdated();
            }
        }

        @Override
        public final void a(com.b.a.a.a.b apiRequest) {
            String message = "SponsorPayUnlockEntity.preloadOffers.fetchError(): " + apiRequest;
            // A failed fetch clears the feed, so getOffers then returns an empty list.
            feed = null;
        }
    };

    private Handler handler = new Handler();

    public SponsorPayUnlockWall(Context context, String user, String key) {
        this.context = context;
        // The context must be an Activity, or construction throws ClassCastException.
        this.activity = (Activity) context;
        userId = user;
        secret = key;

        // Compares appId by reference, so only the same empty literal instance blocks
        // re-attaching.
        if (appId != "" && feed != null) {
            com.b.a.a.a.a.j.a(feedListener);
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
                
                List oe2 = feed.g();
                if (oe2 != null) {
                    for (com.b.a.a.a.a.g oe3 : (List<com.b.a.a.a.a.g>) oe2) {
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
    public final void onItemUpdated(AdItem o) {
        try {
            SponsorPayUnlockOffer offer = (SponsorPayUnlockOffer) o;
            String sponsor_pay_unlock_adnetwork_conv_mesTmp = AdWallActivity.getAppId();
            String time_created       = SessionUtils.getSessionId(context);
            // Conversion type 3 marks this as an unlock offer, unlike the regular wall's 1.
            String sponsor_pay_unlock_conv_typeTmp    = Integer.toString(3);
            String secondsSinceEpoch  = Long.toString(System.currentTimeMillis());

            offer.getOffer().a(activity, time_created, sponsor_pay_unlock_adnetwork_conv_mesTmp, sponsor_pay_unlock_conv_typeTmp, secondsSinceEpoch);

        } catch (Exception e) {
            String message = "SponsorPay onAccept failed. " + e;
        }
    }
}

/*
 * Connects the ad wall to an AppCircle instance that the constructor creates with this object as
 * its callback. getOffers wraps each available offer in an AppCircleOffer whose clicks come back
 * to onItemClicked, which attaches signed reward cookies and then accepts the offer. When the
 * library reports updated ads, onAdsUpdated notifies the registered AdUpdateListener through the
 * handler.
 */
package com.norratro.adview.adwall;

import android.content.Context;
import android.os.Handler;

import com.flurry.android.AppCircle;
import com.flurry.android.AppCircleCallback;
import com.flurry.android.CallbackEvent;
import com.flurry.android.Offer;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public final class AppCircleWall implements AppCircleCallback, AdItemCallback {

    private Context context = null;

    private AppCircle appCircle = null;

    private String publisherKey = null;

    private String secretKey = null;

    AdUpdateListener listener = null;

    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that creates
     * this wall, and update notifications run there; that thread must have a Looper.
     */
    private Handler handler = new Handler();

    public AppCircleWall(Context abstractActivity, String key, String secret) {
        context = abstractActivity;
        publisherKey = key;
        secretKey = secret;
        appCircle = new AppCircle(context, key, this);
    }

    public static void initAdWall(){
    }
    
    private boolean isAdsAvailable() {
        boolean b = false;
        // Any exception from the library counts as no ads.
        try {
            b = appCircle.hasAds();
            String message = "mAppCircle.hasAds()" + b;
        }
        catch (Exception e) {
            String message = "AppCircle exception: "+ e;
        }
        return b;
    }

    public final void refresh() {
    }

    @Override
    public final void onItemClicked(AdItem o) {
        try {
            // An item that is not an AppCircleOffer fails this cast, and the exception is
            // swallowed below.
            AppCircleOffer offer = (AppCircleOffer) o;
            long adId = offer.getId();
            int price = offer.getPrice();
            String adNetworkConvMesTmp = SessionUtils.getSessionId(context);
            String sessionMessage = "session_id = " + adNetworkConvMesTmp;
            String amount = String.valueOf(offer.getRewardAmount());
            String pub1_value = AdWallActivity.getAppId();
            String pub2_value = Integer.toString(1);
            String pub3_value = Long.toString(System.currentTimeMillis());
            // The amount is 60 percent of the price, so a non-negative price always passes, for
            // example price 100 with amount 60; a negative price such as -10, giving -6, fails and
            // the click does nothing.
            if(price == 0 || Long.valueOf(amount).longValue() <= price){
                StringBuffer buf = new StringBuffer();
                // The signed text joins amount, session id, app id, "1" and timestamp in that
                // order, with no separators.
                buf.append(amount).append(adNetworkConvMesTmp).append(pub1_value).append(pub2_value).append(pub3_value);
                String pub4_value = SessionUtils.hmacSha1(buf.toString(), "YOUR_APPCIRCLE_SECRET"); 

                // Cookies from an earlier click are cleared first so that only this click's values
                // go with the accepted offer.
                appCircle.clearUserCookies();
                appCircle.addUserCookie("amount", amount);
                appCircle.addUserCookie("pub0", adNetworkConvMesTmp);
                appCircle.addUserCookie("pub1", pub1_value);
                appCircle.addUserCookie("pub2", pub2_value);
                appCircle.addUserCookie("pub3", pub3_value);
                appCircle.addUserCookie("pub4", pub4_value);
                appCircle.acceptOffer(context, adId);
                String acceptMessage = "Accept Offer:amount=" + amount + "&pub0=" + URLEncoder.encode(adNetworkConvMesTmp) + "&pub1=" + pub1_value + "&pub2=" + pub2_value + "&pub3=" + pub3_value + "&pub4=" + pub4_value;
            }
        } catch (Exception e) {
            String failureMessage = "AppCircle onAccept failed. " + e;
        }
    }

    public final void setListener(AdUpdateListener updateListener) {
        listener = updateListener;
    }

    @Override
    public final void onAdsUpdated(CallbackEvent event) {
        String message = "onAdsUpdated: eventType=" + event.getType();
        // Only event types 201 and 202 trigger a notification; all other events are ignored.
        if (202 == event.getType() || 201 == event.getType()) {
            handler.post(new Runnable() {
                    @Override
                        public void run() {
                        try {
                            // If no listener was set this throws, the catch swallows it, and no
                            // notification happens.
                            listener.onAdUpdated();
                        }
                        catch (Exception ae) {
                            String failureMessage = "Failed to call listener of OnAdUpdate: " + ae;
                        }
                    }
                });
        }
    }

    public final ArrayList getOffers() {
        ArrayList offers = new ArrayList();
        try {
            // With no ads, or on any exception, the result is an empty list; each offer added gets
            // this wall as its click callback.
            if (isAdsAvailable()) {
                List<Offer> list = (List<Offer>) appCircle.getAllOffers("GGEE_HOOK");
                for (Offer offer: list) {
                    AppCircleOffer ado = new AppCircleOffer(offer);
                    ado.setListener(this);
                    offers.add(ado);
                }
            }
        }
        catch (Exception e) {
            String message = "" + e;
        }
        return offers;
    }

    @Override
    public final void onMarketAppLaunchError(CallbackEvent entity) {
    }
}

package com.norratro.adview.adwall;

import android.graphics.Bitmap;

/**
 * Adapts a SponsorPay offer to AdItem; clicks go to the listener, and the payout text shows the
 * offer's reward value as is.
 */
public final class SponsorPayOffer implements AdItem {
    private com.b.a.a.a.a.b offer;

    public SponsorPayOffer(com.b.a.a.a.a.b offer) {
        this.offer = offer;
    }

    private AdItemCallback listener = null;

    @Override
    public final void handleClick() {
        if (listener != null) {
            listener.onItemUpdated(this);
        }
    }

    @Override
    public final void setListener(AdItemCallback c) {
        listener = c;
    }

    @Override
    public final String getTitle() {
        return offer.a();
    }

    @Override
    public final String getDescription() {
        return offer.b();
    }

    @Override
    public final String getPayout() {
        return String.format("Get %s G-Coins!", offer.d());
    }

    @Override
    public final Bitmap getIcon() {
        return offer.c();
    }

    /**
     * Exposed so the wall can start the offer with its conversion parameters.
     */
    public final com.b.a.a.a.a.b getOffer() {
        return offer;
    }
}

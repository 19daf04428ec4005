package com.norratro.adview.adwall;

import android.graphics.Bitmap;

/**
 * Adapts a SponsorPay unlock offer to AdItem; the payout reads "Unlock" followed by the offer's
 * own value rather than a coin amount.
 */
public final class SponsorPayUnlockOffer implements AdItem {
    private com.b.a.a.a.a.f offer;

    public SponsorPayUnlockOffer(com.b.a.a.a.a.f offer) {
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
        return String.format("Unlock %s", offer.d());
    }

    @Override
    public final Bitmap getIcon() {
        return offer.c();
    }

    /**
     * Exposed so the unlock wall can start the offer with its conversion parameters.
     */
    public final com.b.a.a.a.a.f getOffer() {
        return offer;
    }
}

/*
 * Adapts one OfferItem to AdItem for the unlock wall, showing its title, required actions and
 * thumbnail. The payout text is Unlock followed by the item name, and clicks go to the callback
 * set through setListener.
 */
package com.norratro.adview.adwall;

import android.graphics.Bitmap;

import com.b.a.util.request.offer.OfferItem;

public final class SponsorPayUnlockOffer implements AdItem {
    private OfferItem offer;

    public SponsorPayUnlockOffer(OfferItem offer) {
        this.offer = offer;
    }

    private AdItemCallback listener = null;

    @Override
    public final void handleClick() {
        if (listener != null) {
            listener.onItemClicked(this);
        }
    }

    @Override
    public final void setListener(AdItemCallback c) {
        listener = c;
    }

    @Override
    public final String getTitle() {
        return offer.getTitle();
    }

    @Override
    public final String getDescription() {
        return offer.getRequiredActions();
    }

    @Override
    public final String getPayout() {
        return String.format("Unlock %s", offer.getItemName());
    }

    @Override
    public final Bitmap getIcon() {
        return offer.getThumbnail();
    }

    /**
     * SponsorPayUnlockWall.onItemClicked uses this to open the offer's link.
     */
    public final OfferItem getOffer() {
        return offer;
    }
}

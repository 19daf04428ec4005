/*
 * Adapts one OfferItemInfo to AdItem: the title is the entry's title, the description is its
 * required actions, and the payout names its item. Clicks go to the callback set through
 * setListener, if there is one.
 */
package com.norratro.adview.adwall;

import android.graphics.Bitmap;

import com.b.a.util.request.offer.OfferItemInfo;

public final class SponsorPayOffer implements AdItem {
    private OfferItemInfo offer;

    public SponsorPayOffer(OfferItemInfo offer) {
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
        return String.format("Get %s G-Coins!", offer.getItemName());
    }

    @Override
    public final Bitmap getIcon() {
        return offer.getThumbnail();
    }

    /**
     * SponsorPayWall.onItemClicked uses this to open the link of the wrapped entry.
     */
    public final OfferItemInfo getOffer() {
        return offer;
    }
}

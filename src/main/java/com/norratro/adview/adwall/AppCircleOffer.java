/*
 * Wraps one AppCircle Offer as an AdItem, reading its title, description, icon, id and price. A
 * click is passed to the callback set through setListener, and the payout text is built from
 * getRewardAmount.
 */
package com.norratro.adview.adwall;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.flurry.android.AdImage;
import com.flurry.android.Offer;

public final class AppCircleOffer implements AdItem {
    private Offer offer;

    public AppCircleOffer(Offer offer) {
        this.offer = offer;
    }

    private AdItemCallback listener = null;

    @Override
    public final void handleClick() {
        // Clicks that come before a listener is set are ignored.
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
        return offer.getName();
    }

    @Override
    public final String getDescription() {
        return offer.getDescription();
    }

    @Override
    public final String getPayout() {
        return String.format("Get %d G-Coins!", getRewardAmount());
    }

    @Override
    public final Bitmap getIcon() {
        Bitmap bm = null;
        // A missing image makes this throw, and the catch leaves the icon null; decodeByteArray
        // also returns null for data it cannot decode.
        try {
            AdImage mAdImage = offer.getImage();
            bm = BitmapFactory.decodeByteArray(mAdImage.getImageData(), 0, mAdImage.getImageData().length);
        }
        catch (Exception ae) {
            // no icon when the image can't be decoded
        }
        return bm;
    }

    public final long getId() {
        return offer.getId();
    }

    // 60 percent of the price, with 75 used when the offer has no price
    public final int getRewardAmount() {
        int price = offer.getPrice();
        if (price == 0) price = 75;
        // Integer division truncates: price 125 gives 7500 / 100 = 75, and price 0 becomes 75 and
        // gives 45; a price above 35791394 overflows int in the multiplication.
        int amount = price * 60 / 100;
        return amount;
    }

    public final int getPrice() {
        return offer.getPrice();
    }
}

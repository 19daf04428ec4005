/*
 * One offer, with the title, description, payout and icon that a row shows; a tap goes through
 * handleClick to the callback set with setListener.
 */
package com.norratro.adview.adwall;

import android.graphics.Bitmap;

/**
 * One offer of an offer wall as the wall and the banner show it; a click is handed to its
 * listener, the wall that accepts it.
 */
public interface AdItem {

    void handleClick();

    void setListener(AdItemCallback callback);

    String getTitle();

    String getDescription();

    /** The reward text, such as "Get 120 G-Coins!". */
    String getPayout();

    /** The offer's icon, or null without one. */
    Bitmap getIcon();
}

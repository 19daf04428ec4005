/*
 * Declares the same methods as OfferItem under a separate type, and OfferEntry implements it.
 * Neither interface extends the other, so an OfferEntry cannot go where an OfferItem is expected.
 * Implementations open the offer link and expose title, item name, required actions and thumbnail
 * for display.
 */
package com.b.a.util.request.offer;

import android.app.Activity;
import android.graphics.Bitmap;

public interface OfferItemInfo {
    /**
     * Get the title of the offer.
     *
     * @return the title.
     */
    public abstract String getTitle();

    /**
     * Open the offer link.
     *
     * @param activity the parent activity. (Used as a parent activity for
     *            starting an activity.)
     * @param sessionId the session id.
     * @param appId the app id.
     */
    public abstract void openLink(Activity activity, String sessionId, String appId, String conversionType, String timestamp);

    /**
     * Get required actions needed to obtain the item.
     *
     * @return the required actions description.
     */
    public abstract String getRequiredActions();

    /**
     * Get a thumbnail image for the item.
     *
     * @return the image.
     */
    public abstract Bitmap getThumbnail();

    /**
     * Get the item name.
     *
     * @return the item name.
     */
    public abstract String getItemName();

}

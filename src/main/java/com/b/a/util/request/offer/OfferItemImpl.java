/*
 * Represents one offer with the same fields and link-opening steps as OfferEntry, but implements
 * OfferItem and signs with the item name instead of the item ID. Its package-private fields are
 * set directly by code in this package, and thumbnail stays null until something assigns it.
 */
package com.b.a.util.request.offer;

import com.norratro.adview.adwall.SessionUtils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.net.URLEncoder;

/**
 * An offer item.
 */
public final class OfferItemImpl implements OfferItem {

    /**
     * Secret key.
     */
    private static final String SECRET = "YOUR_SECRET_KEY";

    /**
     * The item ID.
     */
    String itemId = "";

    /**
     * The offer title.
     */
    String title = "";

    /**
     * The item name.
     */
    String itemName = "";

    /**
     * The required actions description.
     */
    String requiredActions = "";

    /**
     * The link.
     */
    String link = "";

    /**
     * Thumbnail image URI.
     */
    String thumbnailUrl = "";

    /**
     * The thumbnail image.
     */
    Bitmap thumbnail;

    /**
     * Get the title of the offer.
     *
     * @return the title.
     */
    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Open the offer link.
     *
     * @param activity the parent activity. (Used as a parent activity for
     *            starting an activity.)
     * @param sessionId the session id.
     * @param appId the app id.
     */
    @Override
    public void openLink(final Activity activity, final String sessionId, final String appId, final String conversionType, final String timestamp) {
        StringBuffer sb = new StringBuffer();
        // Picks the separator so the parameters extend an existing query string instead of
        // starting a second one.
        if (link.indexOf("?") != -1) {
            sb.append("&");
        } else {
            sb.append("?");
        }

        // Only pub0 is URL-encoded, so pub1 to pub3 must already be URL-safe. With sessionId "s
        // 1", appId "9", conversionType "c" and timestamp "100", a link with no "?" gets
        // "?pub0=s+1&pub1=9&pub2=c&pub3=100".
        sb.append("pub0=").append(URLEncoder.encode(sessionId)).append("&pub1=").append(appId).append("&pub2=").append(conversionType)
                .append("&pub3=").append(timestamp);

        // The pub4 input joins itemName, sessionId, appId, conversionType and timestamp with no
        // separators, in this order, so it differs from OfferEntry's, which starts with itemId.
        StringBuffer orderedString = new StringBuffer();
        orderedString.append(itemName);
        orderedString.append(sessionId);
        orderedString.append(appId);
        orderedString.append(conversionType);
        orderedString.append(timestamp);

        String pub4 = SessionUtils.hmacSha1(orderedString.toString(), SECRET);
        sb.append("&pub4=").append(pub4);

        String linkInfo = "link = " + link;
        String pubInfo = "pub = " + sb.toString();
        // The joined text is parsed as a URI and sent to whichever activity handles ACTION_VIEW.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link + sb.toString()));

        activity.startActivity(i);
    }

    /**
     * Get the required actions.
     *
     * @return the required actions description.
     */
    @Override
    public String getRequiredActions() {
        // Formatting with %s returns the text unchanged, or "null" if the field was set to null.
        return String.format("%s", requiredActions);
    }

    /**
     * Get the thumbnail image.
     *
     * @return the image.
     */
    @Override
    public Bitmap getThumbnail() {
        return thumbnail;
    }

    /**
     * Get the item name.
     *
     * @return the item name.
     */
    @Override
    public String getItemName() {
        return itemName;
    }
}

/*
 * Builds the intent that opens AdWallActivity with the app id, cookie URL, wall type and a
 * process-wide orientation, and starts it from the stored activity.
 */
package com.norratro.adview.adwall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Opens the offer wall over the game (the game's ad views of type 2 and 7): AdWallActivity with
 * the app id, the cookie URL of the user's session, the wall type (1 coin offers, 2 unlock
 * offers) and the game's orientation.
 */
public final class AdWallLauncher {

    /**
     * Static, so one value set through setOrientation applies to every launcher. It is null until
     * set, and then the wall keeps its default orientation.
     */
    private static String orientation = null;

    private final Context context;

    private final Activity activity;

    public AdWallLauncher(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * The game's orientation, "portrait" or "landscape", which the wall keeps.
     */
    public static void setOrientation(String o) {
        orientation = o;
    }

    public final void start(String appId, String cookieUrl, int type) {
        // The intent is built from context but started from activity, so both must be usable.
        Intent intent = new Intent(context, AdWallActivity.class);
        intent.putExtra("appId", appId);
        intent.putExtra("cookieUrl", cookieUrl);
        intent.putExtra("type", type);
        intent.putExtra("orientation", orientation);
        activity.startActivity(intent);
    }
}

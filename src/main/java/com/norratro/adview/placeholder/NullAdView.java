/*
 * Fills the ad slot with a plain empty View and answers every SizeProvider call with -2, the
 * not-supported code, so no ad is ever shown. No argument, including the rect array, is read or
 * written.
 */
package com.norratro.adview.placeholder;

import android.content.Context;
import android.view.View;

import com.norratro.adview.SizeProvider;

/**
 * The place of the AdMob banner, which this build does not have: an empty view that answers every
 * ad call with -2, not supported.
 */
public final class NullAdView extends View implements SizeProvider {

    public NullAdView(Context context) {
        super(context);
    }

    @Override
    public final int getAdVisibility() {
        return -2;
    }

    @Override
    public final int setAdType(int type) {
        return -2;
    }

    @Override
    public final int setAdValue(int name, int value) {
        return -2;
    }

    @Override
    public final int getAdRect(int[] rect) {
        return -2;
    }

    @Override
    public final int setAdVisibility(int visibility) {
        return -2;
    }
}

/*
 * Keeps three private fields, of which only adSense can be set; getStatusCode returns -8 whatever
 * the fields hold.
 */
package com.norratro.adview.state;

import com.chartboost.sdk.i;
import com.norratro.adview.mobclix.AdSense;

public final class AdHolder {

    private i interstitial;

    private AdSense adSense;

    private LoadState state;

    public final int getStatusCode() {
        return -8;
    }

    public final void setAdSense(AdSense m) {
        adSense = m;
    }
}

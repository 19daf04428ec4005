/*
 * Provides a RelativeLayout that meets SizeProvider without doing any work: every method returns
 * LayoutParams.WRAP_CONTENT, which is -2, whatever its arguments.
 */
package com.norratro.adview.banner;

import android.content.Context;
import android.widget.RelativeLayout;

import com.norratro.adview.SizeProvider;

public final class BannerView extends RelativeLayout implements SizeProvider {

    public static void init() {}
    
    /**
     * There is only a Context constructor, so the view can be built in code but not inflated from
     * XML, which needs the two-argument constructor.
     */
    public BannerView(Context context) {
        super(context);
    }
   
    @Override
    public final int getAdVisibility() {
        return LayoutParams.WRAP_CONTENT;
    }

    @Override
    public final int setAdType(int a) {
        return LayoutParams.WRAP_CONTENT;
    }

    @Override
    public final int setAdValue(int a, int b) {
        return LayoutParams.WRAP_CONTENT;
    }

    @Override
    public final int getAdRect(int[] a) {
        return LayoutParams.WRAP_CONTENT;
    }

    @Override
    public final int setAdVisibility(int a) {
        return LayoutParams.WRAP_CONTENT;
    }
}

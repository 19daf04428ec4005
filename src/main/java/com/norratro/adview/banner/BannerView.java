package com.norratro.adview.banner;

import android.content.Context;
import android.widget.RelativeLayout;

import com.norratro.adview.SizeProvider;

/**
 * Every size query answers WRAP_CONTENT whatever its arguments, leaving sizing to the layout.
 */
public final class BannerView extends RelativeLayout implements SizeProvider {

    public static void init() {}
    
    public BannerView(Context context) {
        super(context);
    }
   
    @Override
    public final int getSize() {
        return LayoutParams.WRAP_CONTENT;
    }

    @Override
    public final int getSizeAt(int a) {
        return LayoutParams.WRAP_CONTENT;
    }

    @Override
    public final int getSizeBetween(int a, int b) {
        return LayoutParams.WRAP_CONTENT;
    }

    @Override
    public final int getBestSize(int[] a) {
        return LayoutParams.WRAP_CONTENT;
    }

    @Override
    public final int getOffset(int a) {
        return LayoutParams.WRAP_CONTENT;
    }
}

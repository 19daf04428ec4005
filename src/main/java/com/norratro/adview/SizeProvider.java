package com.norratro.adview;

/**
 * An ad view as the game's ad calls (MyGgee's adView*) drive it. Every call answers 0 on success,
 * -1 on invalid parameters, -2 when not supported, -5 for an invalid value and -32768 on error.
 */
public interface SizeProvider {

    /**
     * Whether the ad is visible or about to be shown: 1 if so, 0 if not.
     */
    int getAdVisibility();

    /**
     * Selects the ad type: 1 the 320x50 banner, 3 the 300x250 ad.
     */
    int setAdType(int type);

    /**
     * Sets a value of the current ad: 0x3100 the position flags, 0x3200 test mode (0 or 1), 0x3300
     * the refresh time, 0x3301 the fade-out time.
     */
    int setAdValue(int name, int value);

    /**
     * Fills x, y, width and height of the ad on the screen.
     */
    int getAdRect(int[] rect);

    /**
     * Hides (0) or shows (1) the ad.
     */
    int setAdVisibility(int visibility);
}

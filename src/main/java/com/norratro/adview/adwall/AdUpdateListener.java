/*
 * Has no arguments; the receiver has to pull the new offers itself.
 */
package com.norratro.adview.adwall;

/**
 * Told when a wall's offers were loaded again, to show the new list.
 */
public interface AdUpdateListener {

    void onAdUpdated();
}

/*
 * A single callback that an offer calls with itself when tapped.
 */
package com.norratro.adview.adwall;

/**
 * Told when the user clicks an offer: the wall accepts it.
 */
public interface AdItemCallback {

    void onItemClicked(AdItem item);
}

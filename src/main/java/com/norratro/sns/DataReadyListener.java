/*
 * Its single method runs after the footer data has been published, on whichever thread triggered
 * it.
 */
package com.norratro.sns;

/**
 * Hears that AppsDatabaseHelper has read the footer data; it may be called on any thread.
 */
public interface DataReadyListener {
	public void onDataReady();
}

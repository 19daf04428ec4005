/*
 * One-method callback, paired with UpdateWork, that UpdateTask drives.
 */
package com.norratro.utils.android;

/**
 * Receives an UpdateTask's result code on the main thread.
 */
public interface UpdateListener {

	void onComplete(int result);
}

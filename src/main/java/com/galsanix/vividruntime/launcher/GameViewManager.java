/*
 * One process-wide registry: screen code puts each view into its numbered slot and later reads it
 * back by that number, so writers and readers share the slot numbers. getView returns null for a
 * slot that was never set.
 */
package com.galsanix.vividruntime.launcher;

import android.util.SparseArray;
import android.view.View;

/**
 * Where the game screen's views are found by slot: 0 the window's content, 1 the game frame, 2
 * the engine's surface, 3 the splash, 4 the progress spinner, 5 the cover, 6 the touch cover, 7
 * the web layer, 8 the banner, 12 the resource-check overlay, 13 the camera layer, 14 the movie
 * layer; and the touch listener that feeds the engine.
 */
public final class GameViewManager {

	private static final GameViewManager instance = new GameViewManager();

	private final SparseArray<View> views = new SparseArray<View>();
	/**
	 * Starts as a fresh NoopTouchListener; setTouchListener replaces it without a null check.
	 */
	private NoopTouchListener touchListener = new NoopTouchListener();

	private GameViewManager() {
	}

	public static GameViewManager getInstance() {
		return instance;
	}

	public View getView(int slot) {
		return views.get(slot);
	}

	public void setView(int slot, View view) {
		views.put(slot, view);
	}

	public NoopTouchListener getTouchListener() {
		return touchListener;
	}

	public void setTouchListener(NoopTouchListener listener) {
		touchListener = listener;
	}
}

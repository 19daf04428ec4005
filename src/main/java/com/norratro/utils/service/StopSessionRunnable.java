package com.norratro.utils.service;

/**
 *
 * Stop session runnable.
 *
 */
final class StopSessionRunnable implements Runnable
{
	/**
	 * Tracker
	 */
	private Tracker tracker = null;

	/**
	 * constructor
	 *
	 * @param trk
	 */
	public StopSessionRunnable(Tracker trk)
	{
		this.tracker = trk;
	}

	/**
	 * run runnable
	 */
	public final void run()
	{
        this.tracker.stopSession();
	}
}

package com.norratro.utils.service;

/**
 *
 * SetRootTagRunnable.
 *
 */
final class RootTagRunnable implements Runnable
{
	/**
	 * Tracker
	 */
	private Tracker tracker = null;
	/**
	 * RootTag
	 */
	private String rootTag = null;

	/**
	 * constructor
	 *
	 * @param trk
	 * @param tag
	 */
	public RootTagRunnable(Tracker trk,String tag)
	{
		this.tracker = trk;
		this.rootTag = tag;
	}

	/**
	 * run runnable
	 */
	public final void run()
	{
        this.tracker.setRootTag(this.rootTag);
	}
}

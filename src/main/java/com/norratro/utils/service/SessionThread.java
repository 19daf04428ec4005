/*
 * Runs one HttpConnection operation on its own thread. Action 1 calls readChunk, and any other
 * value calls execute; the choice is fixed at construction.
 */
package com.norratro.utils.service;

final class SessionThread extends Thread
{
	private HttpConnection session = null;
	// 1 reads a chunk, anything else executes the session
	private int action = 0;

	public SessionThread(HttpConnection session,int actionType)
	{
		this.session = session;
		this.action = actionType;
	}

	public final void run()
	{
		if(this.action == 1)
		{
		    this.session.readChunk();
		}
		else
		{
		    this.session.execute();
		}
	}
}

/*
 * Both waiting methods loop on the released flag under the object's monitor, so a spurious wakeup
 * just waits again. Both give false when interrupted, after restoring the thread's interrupt flag.
 */
package com.norratro.utils.android;

/**
 * A one-shot latch that carries a boolean. One thread waits until another releases it with a
 * result; a release that comes before the wait is kept, so the wait then returns at once.
 */
public class LoginWaiter {
	private boolean released = false;
	private boolean result = false;

	/** Releases every waiter with the given result; only the first release counts. */
	public synchronized void signal(boolean value) {
		if (!released) {
			released = true;
			result = value;
			notifyAll();
		}
	}

	/** Blocks until released and returns the result. */
	public synchronized boolean await() {
		while (!released) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return result;
	}

	/** Blocks until released or until the time is up; false when the time ran out. */
	public synchronized boolean waitFor(long millis) {
		// The deadline is fixed once: with millis 500 and a wakeup after 300 ms, the next wait is
		// for the remaining 200 ms.
		final long end = System.currentTimeMillis() + millis;
		while (!released) {
			final long left = end - System.currentTimeMillis();
			// This check also keeps wait from being called with 0, which in Java waits with no
			// limit. A release that came before the call still returns its result, even with
			// millis 0.
			if (left <= 0) {
				return false;
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return result;
	}
}

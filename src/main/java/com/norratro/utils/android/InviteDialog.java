/*
 * A single callback that passes the payload on as an untyped Object.
 */
package com.norratro.utils.android;

/**
 * Receives the payload that a LoadingView hands on.
 */
public interface InviteDialog {

	void onComplete(Object payload);
}

/*
 * Single-method contract whose int return value UpdateTask passes on to UpdateListener.
 */
package com.norratro.utils.android;

/**
 * The work of an UpdateTask, run off the main thread; returns its result code.
 */
public interface UpdateWork {

	int doWork();
}

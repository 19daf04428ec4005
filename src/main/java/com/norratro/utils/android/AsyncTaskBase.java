package com.norratro.utils.android;

/**
 * BackgroundTask under the name that the purchase screens' tasks extend.
 */
public abstract class AsyncTaskBase extends BackgroundTask {
}

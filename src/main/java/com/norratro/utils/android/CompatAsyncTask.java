package com.norratro.utils.android;

/**
 * BackgroundTask under the name that the social bridge task extends.
 */
public abstract class CompatAsyncTask extends BackgroundTask {
}

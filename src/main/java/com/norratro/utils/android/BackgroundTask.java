/*
 * A shared AsyncTask base with Object for params, progress and result, so subclasses cast what
 * they receive.
 */
package com.norratro.utils.android;

import android.os.AsyncTask;

/**
 * The base of the app's background tasks: work in doInBackground, the result delivered to
 * onPostExecute on the main thread. Subclasses start with execute or executeTask.
 */
public abstract class BackgroundTask extends AsyncTask<Object, Object, Object> {

	public final AsyncTask<Object, Object, Object> executeTask(Object... params) {
		// Simply forwards to execute, so AsyncTask's rule that a task runs only once applies here
		// as well.
		return execute(params);
	}
}

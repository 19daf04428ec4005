package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK (3.x) login session. Facebook's sign-in is not rebuilt here: an
 * open request opens the session with the permissions it asks for, and tells its callback on the
 * main thread, as the SDK does once its login screen returns.
 */
public class Session {
	private static Session active = null;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<String> permissions = new ArrayList<String>();
	private SessionState state = SessionState.CREATED;

	/** Called when a session's state changes. */
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/** Builds a session for an application id. */
	public static final class Builder {
		public Builder(Context context) {
		}

		/**
		 * The context and application id are ignored here, where the SDK's session keeps the id
		 * for its login.
		 */
		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session();
		}
	}

	/** A request to open a session. */
	public static final class OpenRequest {
		StatusCallback callback;
		List<String> permissions = new ArrayList<String>();

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback statusCallback) {
			callback = statusCallback;
			return this;
		}

		public OpenRequest setPermissions(List<String> list) {
			permissions = list;
			return this;
		}
	}

	/** A request for more permissions on an open session. */
	public static final class NewPermissionsRequest {
		StatusCallback callback;
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> list) {
			permissions = list;
		}

		public NewPermissionsRequest setCallback(StatusCallback statusCallback) {
			callback = statusCallback;
			return this;
		}
	}

	public static Session getActiveSession() {
		return active;
	}

	public static void setActiveSession(Session session) {
		active = session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	/**
	 * No login screen is shown and no access token is ever held; the SDK starts its login activity
	 * and opens only when that succeeds.
	 */
	public void openForRead(OpenRequest request) {
		open(request, SessionState.OPENED);
	}

	public void openForPublish(OpenRequest request) {
		open(request, SessionState.OPENED);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		if (!isOpened()) {
			throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not open");
		}
		OpenRequest open = new OpenRequest(null).setCallback(request.callback).setPermissions(request.permissions);
		open(open, SessionState.OPENED_TOKEN_UPDATED);
	}

	/** The login screen's answer; this session has none to take. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Always false, where the SDK passes the login activity's result to a pending open request
		// and reports whether it handled it.
		return false;
	}

	private void open(final OpenRequest request, final SessionState opened) {
		state = SessionState.OPENING;
		handler.post(new Runnable() {
			public void run() {
				permissions.addAll(request.permissions);
				state = opened;
				if (request.callback != null) {
					request.callback.call(Session.this, opened, null);
				}
			}
		});
	}
}

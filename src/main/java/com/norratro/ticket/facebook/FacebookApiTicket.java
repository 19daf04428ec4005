/*
 * Runs Facebook sharing flows (posting to the user's feed or photos, posting to a friend,
 * inviting, and sending an app request) as blocking calls that return an int status. Each public
 * entry point runs steps in a fixed order and stops at the first one that returns non-zero: SDK
 * check, login with publish permission, then a confirm dialog or a friend list and picker, then
 * the post or dialog. The steps share mListenerError, which Facebook callbacks set and each step
 * returns, and mFriendList, which the picker marks and the dialogs read. The codes seen here are 0
 * success, -1 exception, -2 old Android, -5 bad message, -6 Facebook error and -9 cancel.
 */
package com.norratro.ticket.facebook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.norratro.facebook.FacebookApi;
import com.norratro.utils.android.LoginWaiter;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;
import com.norratro.utils.service.TrackerFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

//
// Facebook Ticket
//
public class FacebookApiTicket implements FacebookApi, noProguardInterface {
	/**
	 * Raw list holding the single permission that loginFacebook checks for and requests when the
	 * session lacks it.
	 */
	private static final List PERMISSIONS = Arrays.asList("publish_actions");
	private final static String MY_FEED = "me/feed";
	private final static String MY_FRIENDS = "me/friends";
	private final static String MY_PHOTOS = "me/photos";
	/**
	 * Bit tested in setConfDialog; only the lowest bit of isDialog switches the confirm dialog on.
	 */
	private final static int FLG_ACTIVITY_CONF = 1;

	private Activity mActivity = null;
	/**
	 * Set only while loginFacebook waits; mCallback and stop() use it to release that wait, and it
	 * is cleared again after each wait.
	 */
	LoginWaiter loginWaiter = null;
	private LoadingController mUIDialog = null;
	/**
	 * Filled by makeFriendList and handed to FriendPickerDialog; the dialog steps later take the
	 * id of a selected entry from it.
	 */
	ArrayList mFriendList = null;
	private Dialog mDialog = null;
	/**
	 * Result of the current step, written from Facebook callbacks and returned by loginFacebook,
	 * makeFriendList, activityToMyFeed and feedMe.
	 */
	int mListenerError = 0;

	/**
	 * Maps each session status change to a result code and wakes the waiting login thread.
	 */
	private Session.StatusCallback mCallback = new Session.StatusCallback() {
		@Override
		public final void call(final Session session, final SessionState state, final Exception exception) {
			boolean ret = false;
			RuntimeLog.logDebug("Session Status call:" + state + " exception:" + exception);

			// Cancel gives -9, an authorization failure -6, any other exception -1, and no
			// exception gives 0 with ret true.
			if (exception instanceof FacebookOperationCanceledException) {
				mListenerError = -9;
				RuntimeLog.logDebug("GGEE_ERROR_CANCEL");
			} else if (exception instanceof FacebookAuthorizationException) {
				mListenerError = -6;
				RuntimeLog.logDebug("GGEE_ERROR_NETWORK");
			} else if (exception != null) {
				mListenerError = -1;
				RuntimeLog.logDebug("GGEE_ERROR_SYSTEM");
			} else {
				mListenerError = 0;
				ret = true;
			}
			// Signals on any error, or on success only once the session is open; a success
			// callback for a session that is still opening sends no signal, so the waiter keeps
			// waiting for a later callback.
			if ((ret != true) || session.isOpened()) {
				// the waiter may not be set up yet right after the open request
				if (loginWaiter == null) {
					try {
						// Gives loginFacebook time to assign loginWaiter when the callback fires before
						// the waiter exists; if loginWaiter is still null after this, the result is
						// dropped.
						Thread.sleep(500);
					} catch (Exception e) {
					}
				}
				if (loginWaiter != null) {
					loginWaiter.signal(ret);
				}
			}
		}
	};

	/*
	 *  コンストラクタ
	 */
	public FacebookApiTicket() {
		RuntimeLog.logVerbose("FacebookApiTicket create");

		// Created once and cleared at the start of each makeFriendList call, so picks from an
		// earlier flow do not carry over.
		mFriendList = new ArrayList();
	}

	/*
	 * stop
	 */
	@Override
	public void stop() {
		RuntimeLog.logVerbose("FacebookApiTicket stop");

		// Releases every UI piece that may still be open and wakes a blocked login with false.
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		if (mUIDialog != null) {
			mUIDialog.stop();
		}
		if (loginWaiter != null) {
			loginWaiter.signal(false);
		}
	}

	/*
	 * onActivityResult
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		RuntimeLog.logVerbose("FacebookApiTicket onActivityResult requestCode: " + requestCode);

		try {
			// Hands the login activity result to the active session so its open or permission
			// request can finish and fire mCallback.
			Session session = Session.getActiveSession();
			if (session != null) {
				session.onActivityResult(mActivity, requestCode, resultCode, data);
			}
		} catch (Exception e) {
			RuntimeLog.logErrorWithThrowable("onActivityResult error", e);
		}
	}

	/*
	 * focusChange
	 */
	@Override
	public void focusChange(final boolean focus) {
		RuntimeLog.logVerbose("FacebookApiTicket focusChange focus: " + focus);
	}

	/*
	 * getAppId
	 */
	public String getAppId () {
		RuntimeLog.logVerbose("FacebookApiTicket getAppId");

		return "";
	}

	/*
	 * facebookFeedFriend
	 */
	@Override
	public int facebookFeedFriend (Activity activity, String json, String id) {
		RuntimeLog.logVerbose("FacebookApiTicket facebookFeedFriend json: " + json + " to: " + id);

		int result = 0;

		try {
			// ECLAIR_MR1 is API level 7, so devices at API 7 or lower get -2 without any Facebook
			// call.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
				result = -2;
			} else {
				result = loginFacebook(activity);
				if (result == 0) {
					// The filter value -1 is passed through as given to
					// FacebookHelper.setFilteredJsonToList along with the target id.
					result = makeFriendList(activity, id, -1);
					if (result == 0) {
						result = showListDialog(activity);
						if (result == 0) {
							result = feedDialog(activity, json);
							if (result == 0) {
								result = 0;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			RuntimeLog.logErrorWithThrowable("facebookFeedFriend error", e);
			result = -1;
		}

		return result;
	}

	/*
	 * facebookFeedMe
	 */
	@Override
	public int facebookFeedMe(Activity activity, String json, int isDialog) {
		RuntimeLog.logVerbose("FacebookApiTicket facebookFeedMe json: " + json + " isDialog: " + isDialog);

		int result = 0;

		try {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
				result = -2;
			} else {
				result = loginFacebook(activity);
				if (result == 0) {
					// Shows a confirm dialog only when bit 1 of isDialog is set; a refusal ends
					// the flow with -9 before anything is posted.
					result = setConfDialog(activity, isDialog);
					if (result == 0) {
						result = feedMe(activity, json);
						if (result == 0) {
							result = 0;
						}
					}
				}
			}
		} catch (Exception e) {
			RuntimeLog.logErrorWithThrowable("socialFacebookActivity error", e);
			result = -1;
		}

		return result;
	}

	/*
	 * socialFacebookInvite
	 */
	@Override
	public int socialFacebookInvite(Activity activity, String json, int isDialog) {
		RuntimeLog.logVerbose("FacebookApiTicket socialFacebookInvite json: " + json + " flg: " + isDialog);

		int result = 0;

		try {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
				result = -2;
			} else {
				result = loginFacebook(activity);
				if (result == 0) {
					// Uses the unfiltered overload, so the picker is given every friend that
					// FacebookHelper.setJsonToList adds to the list.
					result = makeFriendList(activity);
					if (result == 0) {
						result = showListDialog(activity);
						if (result == 0) {
							result = inviteDialog(activity, json);
							if (result == 0) {
								result = 0;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			RuntimeLog.logErrorWithThrowable("socialFacebookInvite error", e);
			result = -1;
		}

		return result;
	}

	/*
	 * socialFacebookActivity
	 */
	@Override
	public int socialFacebookActivity(Activity activity, String json, int isDialog) {
		RuntimeLog.logVerbose("FacebookApiTicket socialFacebookActivity json: " + json + " flg: " + isDialog);

		int result = 0;

		try {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
				result = -2;
			} else {
				result = loginFacebook(activity);
				if (result == 0) {
					result = setConfDialog(activity, isDialog);
					if (result == 0) {
						result = activityToMyFeed(activity, json);
						if (result == 0) {
							result = 0;
						}
					}
				}
			}
		} catch (Exception e) {
			RuntimeLog.logErrorWithThrowable("socialFacebookActivity error", e);
			result = -1;
		}

		return result;
	}

	/*
	 * facebookApplicationRequest
	 */
	@Override
	public int facebookApplicationRequest(Activity activity, String message, String id, int filter) {
		RuntimeLog.logVerbose("FacebookApiTicket facebookFeedFriend message: " + message + " to: " + id);

		int result = 0;

		try {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
				result = -2;
			} else if ((message == null) || (message.length() <= 0) || (message.length() > 255)) {
				result = -5;
			} else {
				result = loginFacebook(activity);
				if (result == 0) {
					// Unlike facebookFeedFriend, the caller's filter is passed straight to the
					// friend list query.
					result = makeFriendList(activity, id, filter);
					if (result == 0) {
						result = showListDialog(activity);
						if (result == 0) {
							result = requestDialog(activity, message);
							if (result == 0) {
								result = 0;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			RuntimeLog.logErrorWithThrowable("facebookFeedFriend error", e);
			result = -1;
		}

		return result;
	}

	/*
	 * loginFacebook
	 */
	private int loginFacebook(Activity activity) {
		boolean ret = false;
		// Reset first so an error from an earlier flow is not returned when the session is already
		// open and has the permission.
		mListenerError = 0;
		mActivity = activity;
		Session session = Session.getActiveSession();

		// An existing session that is not closed is reused; only a missing or closed one is
		// rebuilt and opened.
		if (session == null || session.getState().isClosed()) {
			RuntimeLog.logDebug("session builder");
			Session.setActiveSession(new Session.Builder(activity).setApplicationId(getAppId()).build());

			RuntimeLog.logDebug("opne check status:" + Session.getActiveSession().getState());
			RuntimeLog.logDebug("Session.getActiveSession().isOpened:" + Session.getActiveSession().isOpened());
			if (!Session.getActiveSession().isOpened()) {
				Session.OpenRequest openRequest = new Session.OpenRequest(activity).setCallback(mCallback);

				// read-open through the installed Facebook app, else fall back to publish-open
				try {
					// getApplicationInfo throws when the package is not installed; the exception
					// is swallowed and ret stays false.
					if ( activity.getPackageManager().getApplicationInfo("com.facebook.katana", PackageManager.GET_ACTIVITIES) != null) {
						Session.getActiveSession().openForRead(openRequest);
						ret = true;
					}
				} catch (Exception e) {
				}

				// Without the installed app, or if openForRead threw, the session is opened for
				// publishing with publish_actions requested up front.
				if (!ret) {
					openRequest.setPermissions(PERMISSIONS);
					Session.getActiveSession().openForPublish(openRequest);
				}
				TrackerFacade.trackPageView("facebook/login");
				loginWaiter = new LoginWaiter();
				// Blocks until mCallback calls signal or stop() releases it.
				loginWaiter.await();
				loginWaiter = null;
			}
		}

		// Skipped when the open step already failed, so the error from mCallback is returned
		// unchanged.
		if (mListenerError == 0) {
			// Covers both a session that was read-opened above and a reused session that never
			// held the publish permission.
			if (!Session.getActiveSession().getPermissions().contains("publish_actions")) {
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(activity, PERMISSIONS);
				newPermissionsRequest.setCallback(mCallback);
				Session.getActiveSession().requestNewPublishPermissions(newPermissionsRequest);

				loginWaiter = new LoginWaiter();
				// Waits again on a fresh waiter; mCallback answers the permission request the same
				// way it answers the open.
				loginWaiter.await();
				loginWaiter = null;
			}
		}

		RuntimeLog.logDebug("loginFacebook return:" + mListenerError);
		return mListenerError;
	}

	/*
	 * setConfDialog
	 */
	private int setConfDialog(Activity activity, int isDialog) {
		RuntimeLog.logDebug("setConfDialog flg:" + isDialog);
		boolean ret = true;

		// Example: isDialog 3 has bit 1 set and shows the dialog, while isDialog 2 skips it and
		// returns 0.
		if ((isDialog & FLG_ACTIVITY_CONF) > 0) {
			ConfirmDialogHandler dialog = new ConfirmDialogHandler(activity);
			mUIDialog = new LoadingController(activity, dialog);
			mUIDialog.start();

			// The answer is read once start() returns; anything but an explicit confirm counts as
			// a cancel.
			ret = dialog.isConfirmed();
			if (!ret) {
				return -9;
			}
		}

		return 0;
	}

	/*
	 * makeFriendList
	 */
	private int makeFriendList(Activity activity) {
		mListenerError = 0;
		mFriendList.clear();
		// Fallback used when the device locale cannot be read; otherwise replaced by the locale
		// string, for example ja_JP.
		String locale = "en_US";

		try {
			locale = activity.getResources().getConfiguration().locale.toString();
		} catch (Exception e) {
		}

		// show() returns the controller itself, so the loading indicator stays up for the whole
		// request and is stopped below.
		mUIDialog = new LoadingController(activity, new LoadingDialogManager(activity)).show();

		try {
			Bundle params = new Bundle();
			params.putString("locale", locale);
			// Asks only for id, name and installed for each friend.
			params.putString("fields", "id,name,installed");
			Request request = new Request(Session.getActiveSession(), MY_FRIENDS, params, null, new Request.Callback() {
				@Override
				public final void onCompleted(final Response response) {
					try {
						RuntimeLog.logDebug("response:" + response);
						// A Graph error gives -6; a parse failure in the helper is caught below
						// and gives -1.
						if (response.getError() != null) {
							mListenerError = -6;
						} else {
							FacebookHelper.setJsonToList(mFriendList, response.getGraphObject().getInnerJSONObject());
						}
					} catch (Exception e) {
						RuntimeLog.logErrorWithThrowable("onCompleted error", e);
						mListenerError = -1;
					}
				}
			});
			// Runs the request on this thread, and the callback above has set mListenerError by
			// the time it returns.
			request.executeAndWait();
		} catch (Exception e) {
			RuntimeLog.logErrorWithThrowable("makeFriendList", e);
			mListenerError = -1;
		}

		// Stopped on both success and error paths so the loading indicator never stays on screen.
		mUIDialog.stop();
		RuntimeLog.logDebug("makeFriendList ret:" + mListenerError);
		return mListenerError;
	}

	/*
	 * makeFriendList
	 */
	private int makeFriendList(Activity activity, final String to, final int filter) {
		mListenerError = 0;
		mFriendList.clear();
		String locale = "en_US";

		try {
			locale = activity.getResources().getConfiguration().locale.toString();
		} catch (Exception e) {
		}

		mUIDialog = new LoadingController(activity, new LoadingDialogManager(activity)).show();

		try {
			Bundle params = new Bundle();
			params.putString("locale", locale);
			params.putString("fields", "id,name,installed");
			Request request = new Request(Session.getActiveSession(), MY_FRIENDS, params, null, new Request.Callback() {
				@Override
				public final void onCompleted(final Response response) {
					try {
						RuntimeLog.logDebug("response:" + response);
						if (response.getError() != null) {
							mListenerError = -6;
						} else {
							// Same as the overload above except that entries are chosen by
							// FacebookHelper from the target id and filter.
							FacebookHelper.setFilteredJsonToList(mFriendList, response.getGraphObject().getInnerJSONObject(), to, filter);
						}
					} catch (Exception e) {
						RuntimeLog.logErrorWithThrowable("onCompleted error", e);
						mListenerError = -1;
					}
				}
			});
			request.executeAndWait();
		} catch (Exception e) {
			RuntimeLog.logErrorWithThrowable("makeFriendList", e);
			mListenerError = -1;
		}

		mUIDialog.stop();
		RuntimeLog.logDebug("makeFriendList ret:" + mListenerError);
		return mListenerError;
	}

	/*
	 * showListDialog
	 */
	private int showListDialog(Activity activity) {
		RuntimeLog.logDebug("setListDialog");

		FriendPickerDialog flist = new FriendPickerDialog(activity, mFriendList);
		mUIDialog = new LoadingController(activity, flist);
		mUIDialog.start();
		// Called after the picker returns and before its selection is read.
		flist.clearCache();
		// No selection counts as a cancel, so the flow ends with -9.
		if (!flist.isSelected()) {
			return -9;
		}

		return 0;
	}

	/*
	 * activity to my feed
	 */
	private int activityToMyFeed(final Activity activity, final String activityJson) {
		RuntimeLog.logDebug("activityToMyFeed json:" + activityJson);
		mListenerError = 0;
		Bundle params = new Bundle();
		// Bundle building is checked before any UI is shown, so a bad JSON returns its helper code
		// without showing the loading indicator.
		mListenerError = FacebookHelper.setActivityBundle(params, activityJson);

		if (mListenerError != 0) {
			return mListenerError;
		}

		mUIDialog = new LoadingController(activity, new LoadingDialogManager(activity)).show();

		try {
			RuntimeLog.logDebug("Request start");
			// POSTs the bundle to me/feed; any Graph error becomes -6 and an exception while
			// sending becomes -1.
			Request request = new com.facebook.Request(Session.getActiveSession(), MY_FEED, params, HttpMethod.POST, new Request.Callback() {
				@Override
				public final void onCompleted(final Response response) {
					RuntimeLog.logDebug("onCompleted:" + response.getError());
					if (response.getError() != null) {
						RuntimeLog.logDebug("errorcode:" + response.getError().getErrorCode());
						mListenerError = -6;
					}
				}
			});
			request.executeAndWait();
		} catch (Exception e) {
			RuntimeLog.logErrorWithThrowable("FacebookApiTicket activityToMine", e);
			mListenerError = -1;
		}

		mUIDialog.stop();
		// Cleared after stopping so a later stop() call does not stop this finished controller
		// again.
		mUIDialog = null;

		RuntimeLog.logDebug("activityToMyFeed ret:" + mListenerError);
		return mListenerError;
	}

	/*
	 * my feed or my photos
	 */
	private int feedMe(final Activity activity, String activityJson) {
		RuntimeLog.logDebug("feedMe json:" + activityJson);
		mListenerError = 0;
		String feed = MY_FEED;

		mUIDialog = new LoadingController(activity, new LoadingDialogManager(activity)).show();

		Bundle params = new Bundle();
		// Photo mode switches the endpoint to me/photos and builds the bundle with the picture,
		// using the activity; otherwise a me/feed bundle is built.
		if (FacebookHelper.isPhotoMode(activityJson)) {
			feed = MY_PHOTOS;
			mListenerError = FacebookHelper.setActivityBundleWithPicture(params, activityJson, activity);
		} else {
			mListenerError = FacebookHelper.setActivityBundleV3(params, activityJson);
		}


		// Here the loading indicator is already up, so it must be stopped before the early return.
		if (mListenerError != 0) {
			mUIDialog.stop();
			return mListenerError;
		}

		try {
			RuntimeLog.logDebug("Request start");
			Request request = new com.facebook.Request(Session.getActiveSession(), feed, params, HttpMethod.POST, new Request.Callback() {
				@Override
				public final void onCompleted(final Response response) {
					RuntimeLog.logDebug("onCompleted:" + response.getError());
					if (response.getError() != null) {
						RuntimeLog.logDebug("errorcode:" + response.getError().getErrorCode());
						mListenerError = -6;
					}
				}
			});
			request.executeAndWait();
		} catch (Exception e) {
			RuntimeLog.logErrorWithThrowable("FacebookApiTicket activityToMine", e);
			mListenerError = -1;
		}

		mUIDialog.stop();
		mUIDialog = null;

		RuntimeLog.logDebug("activityToMyFeed ret:" + mListenerError);
		return mListenerError;
	}

	/*
	 * requestDialog
	 */
	private int requestDialog(Activity activity, String message) {
		Bundle params = new Bundle();
		params.putString("message", message);
		String id = "";

		// Scans the whole list and keeps the id of the last selected entry; with none selected the
		// id stays at its initial value.
		for (Iterator i = mFriendList.iterator(); i.hasNext();) {
			FriendItem item = (FriendItem)i.next();
			if (item.selected) {
				id = item.id;
			}
		}

		FacebookRequestHandler request = new FacebookRequestHandler(activity, params, id);
		mUIDialog = new LoadingController(activity, request);
		mUIDialog.start();
		// Success maps to 0; otherwise the handler's own error code is returned as it stands.
		if (request.getSucceeded()) {
			return 0;
		}
		return request.getErrorCode();
	}

	/*
	 * inviteDialog
	 */
	private int inviteDialog(Activity activity, String activityJson) {
		Bundle params = new Bundle();
		// The invite bundle uses setActivityBundle, the same builder as activityToMyFeed, and its
		// error code is returned before any dialog is shown.
		mListenerError = FacebookHelper.setActivityBundle(params, activityJson);
		String id = "";

		if (mListenerError != 0) {
			return mListenerError;
		}

		for (Iterator i = mFriendList.iterator(); i.hasNext();) {
			FriendItem item = (FriendItem)i.next();
			if (item.selected) {
				id = item.id;
			}
		}

		FacebookRequestHandler request = new FacebookRequestHandler(activity, params, id);
		mUIDialog = new LoadingController(activity, request);
		mUIDialog.start();
		if (request.getSucceeded()) {
			return 0;
		}
		return request.getErrorCode();
	}

	/*
	 * feedDialog
	 */
	private int feedDialog(Activity activity, String activityJson) {
		Bundle params = new Bundle();
		// The friend feed uses setActivityBundleV3, the same builder as the non-photo path in
		// feedMe.
		mListenerError = FacebookHelper.setActivityBundleV3(params, activityJson);
		String id = "";

		if (mListenerError != 0) {
			return mListenerError;
		}

		for (Iterator i = mFriendList.iterator(); i.hasNext();) {
			FriendItem item = (FriendItem)i.next();
			if (item.selected) {
				id = item.id;
			}
		}

		// Posts to the selected friend through FeedDialogHandler, run under a LoadingController
		// like the other dialogs.
		FeedDialogHandler feed = new FeedDialogHandler(activity, params, id);
		mUIDialog = new LoadingController(activity, feed);
		mUIDialog.start();
		// Returns 0 on success, else the handler's error code, which is the last step's result for
		// facebookFeedFriend.
		if (feed.isSucceeded()) {
			return 0;
		}
		return feed.getErrorCode();
	}
}

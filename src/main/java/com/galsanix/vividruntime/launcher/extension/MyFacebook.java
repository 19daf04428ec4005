/*
 * Forwards Facebook requests and activity lifecycle events to the callback held by
 * FacebookManager, passing the current activity where the callback takes one. Every call is
 * wrapped so that any exception, including a NullPointerException from a missing callback, is
 * swallowed. The int methods then return -1, their starting value, and otherwise pass the
 * callback's own result through unchanged.
 */
package com.galsanix.vividruntime.launcher.extension;

import android.content.Intent;

import com.norratro.facebook.FacebookManager;
import com.norratro.utils.android.RuntimeLog;

public class MyFacebook extends AbstractMyExtension {

	public MyFacebook(ExtensionManager manager) {
		super(manager);
		RuntimeLog.logVerbose("MyFacebook create");
	}

	public int facebookApplicationRequest(String recipientId, String customMessage,
			int type) {
		// Stays -1 unless the callback returns normally.
		int ret = -1;
		try {
			ret = FacebookManager.getInstance().getCallback().facebookApplicationRequest(getActivity(),recipientId,customMessage,type);
		} catch (Exception e) {
		}
		return ret;
	}


	public int facebookFeedFriend(String recipientId, String customMessage) {
		int ret = -1;
		try {
			ret = FacebookManager.getInstance().getCallback().facebookFeedFriend(getActivity(), recipientId, customMessage);
		} catch (Exception e) {
		}
		return ret;
	}

	public int facebookFeedMe(String customMessage, int type) {
		int ret = -1;
		try {
			ret = FacebookManager.getInstance().getCallback().facebookFeedMe(getActivity(),customMessage,type);
		} catch (Exception e) {
		}
		return ret;
	}

	public int socialFacebookActivity(String customMessage, int type) {
		int ret = -1;
		try {
			ret = FacebookManager.getInstance().getCallback()
					.socialFacebookActivity(getActivity(), customMessage, type);
		} catch (Exception e) {
		}
		return ret;
	}

	public int socialFacebookInvite(String customMessage, int mode) {
		int ret = -1;
		try {
			ret = FacebookManager.getInstance().getCallback()
					.socialFacebookInvite(getActivity(), customMessage, mode);
		} catch (Exception e) {
		}
		return ret;
	}

	@Override
	public void extActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Request code, result code and data are passed on untouched; a throwing callback is
			// ignored.
			FacebookManager.getInstance().getCallback().onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
		}
	}

	@Override
	public void stop() {
		try {
			FacebookManager.getInstance().getCallback().stop();
		} catch (Exception e) {
		}
	}

	@Override
	public void focusChange(boolean onoff) {
		try {
			// The focus flag reaches the callback as given; nothing is kept here.
			FacebookManager.getInstance().getCallback().focusChange(onoff);
		} catch (Exception e) {
		}
	}


}

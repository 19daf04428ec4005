/*
 * Forwards app tracking calls to the Google Analytics Android library. setContext gets the library
 * object from the context and falls back to a string resource for the tracking ID; setupSession
 * then runs the library's start calls and marks the tracker valid once context, root tag and ID
 * are present. Each event, page view or purchase first flushes the attributes held in a
 * CustomDimensions buffer into the library tracker, then sends under a /v2/<rootTag> category and
 * clears the buffer. stopSession clears the valid flag, so setupSession can start again with a new
 * ID.
 */
package com.norratro.utils.service;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;
import com.google.analytics.tracking.android.aq;
import com.google.analytics.tracking.android.at;
import com.google.analytics.tracking.android.au;
import com.google.analytics.tracking.android.aw;

final class TrackerGA implements noProguardInterface, Tracker {
    // common static variable
    private static final String         PAGE_EVENT_PREFIX   = "page/";
    private static final String         TrackingUA          = ""; // put tracking ID here
    // for individual instance
    private String                      mSessionKey         = TrackingUA;
    private Context                     mContext            = null;
    /**
     * True between a successful setupSession and stopSession; each tracking path checks it before
     * using the library.
     */
    private boolean                     mIsValid            = false;
    private String                      mRootTag            = null;
    private String                      mPageName           = null;
    /**
     * Buffers attributes until the next event, page view or purchase flushes and clears them.
     */
    private CustomDimensions            mAttr               = new CustomDimensions(this);
    private com.google.analytics.tracking.android.aa mGa    = null;

    /**
     * Setup stops any running session first, so a key change starts a fresh one on the key's
     * tracker.
     */
    private final void setupSession() {
        try {
            RuntimeLog.logDebug("setupSession() Key=" + mSessionKey);
            if(mIsValid) {
            	stopSession();
            }
            // Checked after the stop so a re-setup can proceed; the setters may arrive in any
            // order, and whichever completes the set starts the session.
            if((!mIsValid) && (mContext != null) && (mRootTag != null) && (!mSessionKey.equals(""))) {
                mGa.a(mGa.a(mSessionKey));
                mGa.a().a(true);
                com.google.analytics.tracking.android.q.a().c();
                mIsValid = true;
                RuntimeLog.logDebug(".. setupSession() success");
            }
        } catch(NoClassDefFoundError e) {
            // ignore
        } catch(Throwable e) {
            RuntimeLog.logException(e);
        }
        mPageName = null;
    }

    /**
     * isGlobal and slot go to the CustomDimensions buffer, which holds the value until the next
     * send.
     */
    private final void _setAttribute(boolean isGlobal, int slot, final String name, final String value) {
        try {
            if(mIsValid) {
                RuntimeLog.logDebug("setAttribute(" + isGlobal + "," + slot + "," + name + "," + value + ")");
                mAttr.setSlot(isGlobal, slot, name, value);
            }
        } catch(Throwable e) {
            RuntimeLog.logException(e);
        }
    }

    /**
     * Flushes buffered attributes with the prefix name/, then passes /v2/<rootTag>, name, value
     * and 0L to the library; e.g. root tag game gives /v2/game.
     */
    private final void _trackEvent(final String name, final String value) {
        try {
            if(mIsValid) {
                RuntimeLog.logDebug("trackEvent(" + name + "," + value + ")");
                aq ds = mGa.a();
                mAttr.flushTo("/v2/" + mRootTag, name + "/", this, ds);
                ds.a("/v2/" + mRootTag, name, value, 0L);
                // Reached only after a successful send; if the send throws, the attributes stay
                // buffered for the next call.
                mAttr.clear();
            }
        } catch(Throwable e) {
            RuntimeLog.logException(e);
        }
    }

    @Override
    public final void dispatch() {
        try {
            if(mIsValid) {
                RuntimeLog.logDebug("dispatch()");
                com.google.analytics.tracking.android.q.a().c();
            }
        } catch(Throwable e) {
            RuntimeLog.logException(e);
        }
    }

    @Override
    public final void setAttributeInt(boolean isGlobal, int slot, final String name, ValueFormat type, int value) {
        final String str = type.format(value);
        _setAttribute(isGlobal, slot, name, str);
    }

    @Override
    public final void setAttributeString(boolean isGlobal, int slot, final String name, final String value) {
        _setAttribute(isGlobal, slot, name, value);
    }

    @Override
    public final void setContext(Context context) {
        if(!mIsValid) {
        	// without a key, take it from the app's string resource if present
        	try {
        		// getIdentifier returns 0 when the ggee_ga_id resource is absent, which leaves the
        		// ID unchanged.
        		if (mSessionKey.equals("")) {
        			int stringId = context.getResources().getIdentifier("ggee_ga_id", "string",context.getPackageName());
        			if (stringId != 0) {
        				mSessionKey = context.getString(stringId);
        			}
        		}
        	} catch (Exception e) {
        		RuntimeLog.logErrorWithThrowable("resource error", e);
        	}
        	
            try {
                mContext = context;
                mGa = com.google.analytics.tracking.android.aa.a(mContext);
                aq tracker = mGa.a(mSessionKey);
                mGa.a(tracker);
                setupSession();
            } catch(NoClassDefFoundError e) {
                // ignore
            }
        }
    }
    
    /**
     * secret is unused here. A changed ID re-runs setupSession, which stops the valid session
     * first and then starts again with the new ID.
     */
    public final void setKey(final String key, final String secret) {
        if((!mIsValid) ||
           (!mSessionKey.equals(key))) {
            mSessionKey = key;
            setupSession();
        }
    }

    @Override
    public final void setRootTag(final String rootTag) {
        // While valid, a new root tag only changes the category of later sends; setup runs only
        // when the tracker is not yet valid.
        if((!mIsValid) || (!mRootTag.equals(rootTag))) {
            mRootTag = rootTag;
    		if (!mIsValid) {
    			setupSession();
    		}
        }
    }

    @Override
    public final void stopSession() {
        try {
            if(mIsValid) {
                RuntimeLog.logDebug("stopSession()");
                com.google.analytics.tracking.android.q.a().c();
                mGa.a().a(false);
            }
        } catch(Throwable e) {
            RuntimeLog.logException(e);
        }
        // Cleared even if the library calls fail, so the next setupSession starts over.
        mIsValid = false;
        mPageName = null;
    }

    @Override
    public final void trackEvent(final String eventName) {
        _trackEvent(eventName, null);
    }

    public final void trackEventWithInt(final String eventName, ValueFormat format, int value) {
        final String str = format.format(value);
        _trackEvent(eventName, str);
    }
    
    @Override
    public final void trackEventWithString(final String eventName, final String value) {
        _trackEvent(eventName, value);
    }
    
    public final void trackInstallReferer(final String referer) {
        try {
            if(mIsValid) {
                RuntimeLog.logDebug("trackInstallReferer(" + referer + ")");
                mGa.a().b(referer);
            }
        } catch(Throwable e) {
            RuntimeLog.logException(e);
        }
    }
    
    @Override
    public final void trackPageView(final String pageName) {
        try {
            if(mIsValid) {
                RuntimeLog.logDebug("trackPageView(" + pageName + ") src=" + mPageName);
                aq ds = mGa.a();
                // Attributes flush with the prefix page/<name>/, while the view itself is sent as
                // /v2/<rootTag>/<name>, e.g. root game and page title give /v2/game/title.
                mAttr.flushTo("/v2/" + mRootTag, PAGE_EVENT_PREFIX + pageName + "/", this, ds);
                ds.a("/v2/" + mRootTag + "/" + pageName);
                mAttr.clear();
            }
        } catch(Throwable e) {
            RuntimeLog.logException(e);
        }
        mPageName = pageName;
    }

    @Override
    public final void trackPurchaseCoin(String transactionId, int price, String currencyCode) {
        _trackEvent("purchase_coin", Integer.toString(price));
    }

    @Override
    public final void trackPurchaseItem(String itemName, String category, int price, int quantity, String transactionId) {
        try {
            if(mIsValid) {
                RuntimeLog.logDebug("trackPurchaseItem(" + itemName + "," + category + "," + price + "," + quantity + "," + transactionId + ")");
                aq ds = mGa.a();
                
                String tagName = "/v2/" + mRootTag;
                long amount = price;
                au txInfo = new au(transactionId, amount);
                txInfo.a(tagName);
                at e = txInfo.a();
                e.a(new aw(transactionId, category, amount, 1L).a());

                // Attributes flush with null prefixes before the transaction is sent and are
                // cleared before the purchase_item event below, so that event carries none of
                // them.
                mAttr.flushTo(null, null, this, ds);
                ds.a(e);
                mAttr.clear();
            }
        } catch(Throwable e) {
            RuntimeLog.logException(e);
        }
        // Runs whether or not the transaction was sent, and is itself skipped when the tracker is
        // not valid.
        _trackEvent("purchase_item", Integer.toString(price));
    }
}

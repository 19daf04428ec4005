/*
 * Forwards app tracking calls to the Apsalar SDK, naming each event after a shortened form of the
 * root tag. setContext, setKey and setRootTag each feed setupSession, which starts the SDK session
 * once context, root tag, key and secret are all present and then marks the tracker valid; until
 * then events are dropped. For each event a fresh JSON attribute object is built, the tracker is
 * handed to AttributeManager.apply, and the object is sent and then discarded. Exceptions thrown
 * inside these steps are caught and logged.
 */
package com.norratro.utils.service;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;

import org.json.JSONObject;

final class TrackerApsalar implements noProguardInterface, Tracker {
    // common static variable
    private static final String         TrackingKey         = "";
    private static final String         TrackingSecret      = "";
    private String                      mSessionKey         = TrackingKey;
    private String                      mSessionSecret      = TrackingSecret;
    private Context                     mContext            = null;
    /**
     * Set only by a successful setupSession and never cleared; once true, setContext is ignored
     * and the other setters re-run setup only when their value changes.
     */
    private boolean                     mIsValid            = false;
    /**
     * Full root tag passed to the SDK during setup; its shortened form in mShortRootTag prefixes
     * every event name.
     */
    private String                      mLongRootTag        = null;
    private String                      mShortRootTag       = null;
    /**
     * Last page viewed since setup; when non-null, stopSession sends a quit page view.
     */
    private String                      mPageName           = null;
    /**
     * Attribute payload of the event being sent; null outside _trackEvent, so attributes set
     * between events are not kept.
     */
    private JSONObject                  mAttr               = null;

    /**
     * The first successful pass calls c.a with context, key and secret and marks the tracker
     * valid; once valid, each later pass calls c.b with the same arguments instead. A failure is
     * logged and leaves mIsValid unchanged.
     */
    private final void setupSession() {
        try {
            RuntimeLog.logDebug("setupSession() Key=" + mSessionKey + " Secret=****");
            if(!mIsValid) {
                // The setters may arrive in any order; whichever one completes the set of four
                // triggers the start.
                if((mContext != null) && (mLongRootTag != null) && (!mSessionKey.equals("")) && (!mSessionSecret.equals(""))) {
                    com.apsalar.sdk.c.a(mLongRootTag, mLongRootTag);
                    com.apsalar.sdk.c.a(mContext, mSessionKey, mSessionSecret);
                    mIsValid = true;
                    RuntimeLog.logDebug(".. setupSession() success");
                }
            } else {
                com.apsalar.sdk.c.a(mLongRootTag, mLongRootTag);
                com.apsalar.sdk.c.b(mContext, mSessionKey, mSessionSecret);
            }
        } catch(Throwable e) {
            RuntimeLog.logException(e);
        }
        // Runs even on failure, so after a re-setup stopSession sends no quit until a new page
        // view.
        mPageName = null;
    }

    /**
     * slot is only logged here. Non-global names get a user/ prefix, e.g. name level becomes key
     * user/level in the current event payload.
     */
    private final void _setAttribute(boolean isGlobal, int slot, final String name, final String value) {
        try {
            if(mIsValid) {
                RuntimeLog.logDebug("setAttribute(" + isGlobal + "," + slot + "," + name + "," + value + ")");
                final String n = (!isGlobal) ? ("user/" + name) : name;
                mAttr.put(n, value);
            }
        } catch(Throwable e) {
            RuntimeLog.logException(e);
        }
    }

    /**
     * Adds the name/value pair only when both are non-null, then sends the payload as
     * shortRootTag/pageTag, e.g. short tag game and page tag purchase_coin give
     * game/purchase_coin.
     */
    private final void _trackEvent(final String pageTag, final String name, final String value) {
        try {
            if(mIsValid) {
                RuntimeLog.logDebug("trackEvent(" + pageTag + "," + name + "," + value + ")");
                mAttr = new JSONObject();
                if((name != null) && (value != null)) {
                    mAttr.put(name, value);
                }
                AttributeManager.apply(this);
                com.apsalar.sdk.c.a(mShortRootTag + "/" + pageTag, mAttr);
            }
        } catch(Throwable e) {
            RuntimeLog.logException(e);
        }
        // Cleared even after a failure; each event starts from a new object, so none inherits an
        // earlier event's attributes.
        mAttr = null;
    }

    /**
     * Same flow as the single-pair form with up to two pairs; a pair with a null part is skipped,
     * and a second pair with the same name replaces the first.
     */
    private final void _trackEvent(final String pageTag,
                                    final String name1, final String value1, final String name2, final String value2) {
        try {
            if(mIsValid) {
                RuntimeLog.logDebug("trackEvent(" + pageTag + "," + name1 + "," + value1 + "," + name2 + "," + value2 + ")");
                mAttr = new JSONObject();
                if((name1 != null) && (value1 != null)) {
                    mAttr.put(name1, value1);
                }
                if((name2 != null) && (value2 != null)) {
                    mAttr.put(name2, value2);
                }
                AttributeManager.apply(this);
                com.apsalar.sdk.c.a(mShortRootTag + "/" + pageTag, mAttr);
            }
        } catch(Throwable e) {
            RuntimeLog.logException(e);
        }
        mAttr = null;
    }
    
    /**
     * このカテゴリのうち最後のドット以降を、5文字に短縮したタグを生成します。
     * @param tag A dotted tag string, or null
     * @return at most 5 chars after the last dot, "unknown" if nothing is left, null if tag is null
     */
    static final String createShortRootTag(String tag) {
        String ret;
        if(tag == null) {
            ret = null;
        } else {
            String s = removeTailDot(tag);
            int len = s.length();
            // Reached when the tag is empty or only dots, e.g. ... trims to the empty string.
            if(len == 0) {
                ret = "unknown";
            } else {
                // Keeps what follows the last dot, or the whole string if there is none:
                // com.example.game. trims to com.example.game, p lands after the last dot and game
                // (4 chars) is kept whole, while com.example.leaderboard yields leade.
                int p = s.lastIndexOf('.');
                if(p == -1) {
                    p = 0;
                } else {
                    p = p + 1;
                }
                int remain = len - p;
                final int MAX = 5;
                int len2 = (remain <= MAX) ? remain : MAX;
                final String last = s.substring(p, p + len2);
                ret = last;
            }
        }
        return ret;
    }

    /**
     * 文字列の後ろが "." なら全て取り除きます。
     * @param tag [in]Input string.
     * @return A string without trailing dots.
     */
    /* pkg*/ static final String removeTailDot(final String tag) {
    	String result = tag;
        int length = result.length();
        // Drops one trailing dot per pass: abc.. becomes abc. and then abc; a lone remaining dot
        // becomes the empty string, and an empty input exits at once because lastIndexOf returns
        // -1.
        for(boolean again = true; again;) {
            int p = result.lastIndexOf('.');
            if((p == -1) || (p != length - 1)) {
                again = false; // exit iteration. String does not have a dot at the tail 
            } else if(length == 1) {
                again = false; // exit iteration. Reached to head of string 
                result = "";
            } else {
                length -= 1;
                result = result.substring(0, length);
            }
        }
        return result;
    }

    /**
     * Only logs when valid; nothing is queued here, since each _trackEvent call has already handed
     * its event to the SDK.
     */
    @Override
    public final void dispatch() {
        try {
            if(mIsValid) {
                RuntimeLog.logDebug("dispatch()");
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

    /**
     * Ignored once valid, so the context from the first successful setup is kept.
     */
    @Override
    public final void setContext(Context context) {
        if(!mIsValid) {
            mContext = context;
            setupSession();
        }
    }

    /**
     * Any change of key or secret re-runs setup; when already valid, this takes the c.b path of
     * setupSession with the new values.
     */
    public final void setKey(final String key, final String secret) {
        if((!mIsValid) ||
           (!mSessionKey.equals(key)) ||
           (!mSessionSecret.equals(secret))) {
            mSessionKey = key;
            mSessionSecret = secret;
            setupSession();
        }
    }

    @Override
    public final void setRootTag(final String rootTag) {
        // mLongRootTag is non-null whenever mIsValid is true, since setup requires it, so equals
        // only runs on a set tag.
        if((!mIsValid) || (!mLongRootTag.equals(rootTag))) {
            mLongRootTag = rootTag;
            mShortRootTag = createShortRootTag(mLongRootTag);
            setupSession();
        }
    }

    /**
     * Sends page/quit if a page was viewed since setup; the tracker stays valid and keeps its key
     * and secret.
     */
    @Override
    public final void stopSession() {
        try {
            if(mIsValid) {
                RuntimeLog.logDebug("stopSession()");
                if(mPageName != null) {
                    trackPageView(PAGE_QUIT);
                }
            }
        } catch(Throwable e) {
            RuntimeLog.logException(e);
        }
    }

    @Override
    public final void trackEvent(final String eventName) {
        _trackEvent(eventName, null, null);
    }

    /**
     * The formatted int goes into the value attribute of the event.
     */
    public final void trackEventWithInt(final String eventName, ValueFormat format, int value) {
        final String str = format.format(value);
        _trackEvent(eventName, ATTR_VALUE, str);
    }
    
    @Override
    public final void trackEventWithString(final String eventName, final String value) {
        _trackEvent(eventName, ATTR_VALUE, value);
    }
    
    @Override
    public final void trackPageView(final String pageName) {
        // Page views are events named page/<name>, e.g. game/page/title; mPageName is updated even
        // when the tracker is not valid.
        final String page = PAGE_EVENT_PREFIX + pageName;
        _trackEvent(page, null, null);
        mPageName = pageName;
    }

    @Override
    public final void trackPurchaseCoin(String transactionId, int price, String currencyCode) {
        // Of the arguments, only price is sent, as the coin attribute of event purchase_coin.
        _trackEvent("purchase_coin", ATTR_REVENUE_COIN, Integer.toString(price));
    }

    @Override
    public final void trackPurchaseItem(String name, String sku, int price, int quantity, String currencyCode) {
        // Sends price as attribute item and the name as attribute name under event purchase_item.
        _trackEvent("purchase_item", ATTR_REVENUE_ITEM, Integer.toString(price), ATTR_REVENUE_ITEM_NAME, name);
    }

    private static final String PAGE_EVENT_PREFIX       = "page/";
    private static final String PAGE_QUIT               = "quit";
    private static final String GLOBAL_EVENT_PREFIX     = "global.";
    private static final String ATTR_VALUE              = "value";
    private static final String ATTR_REVENUE_COIN       = "coin";
    private static final String ATTR_REVENUE_ITEM       = "item";
    private static final String ATTR_REVENUE_ITEM_NAME  = "name";
}

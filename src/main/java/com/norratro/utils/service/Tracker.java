/*
 * Declares the operations an analytics backend must offer so TrackerFacade can drive it: context
 * setup, page, event and purchase tracking, string and integer attributes, root-tag switching,
 * dispatching and stopping the session.
 */
package com.norratro.utils.service;

import android.content.Context;

/**
 * Package-private, because TrackerFacade creates implementations by class name from this package,
 * so each needs a no-argument constructor.
 */
interface Tracker
{
    // setContext
    public abstract void setContext(Context $context);

    // trackPageView
    public abstract void trackPageView(String $url);

    // trackEvent
    public abstract void trackEvent(String $event);

    // trackEventWithString
    public abstract void trackEventWithString(String $event, String $info);

    // trackPurchaseCoin
    public abstract void trackPurchaseCoin(String $id, int $count, String $info);

    // trackPurchaseItem
    public abstract void trackPurchaseItem(String $id, String $name,
            int $value, int $count, String $info);

    // stopSession
    public abstract void stopSession();

    // setAttributeString
    public abstract void setAttributeString(boolean $enableForRooTtag,
            int $attr, String $name, String $value);

    // setRootTag
    public abstract void setRootTag(String $tag);

    // setAttributeInt
    public abstract void setAttributeInt(boolean $enableForRooTtag, int $attr,
            String $name, ValueFormat $valueFormat, int $value);

    // dispatch
    public abstract void dispatch();
}

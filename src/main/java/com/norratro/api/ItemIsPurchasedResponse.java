/*
 * Keeps the XML body, and when parse is called, reads the attributes of the first purchase
 * element. Until then, it reports not purchased with an empty token and service id.
 */
package com.norratro.api;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * The answer to item.isPurchased, in XML: a purchase element that says whether the user owns the
 * item, with the purchase's token and service id.
 */
public final class ItemIsPurchasedResponse extends ResponseParser {

	private boolean purchased = false;
	private String token = "";
	private String serviceId = "";

	public ItemIsPurchasedResponse(String body) {
		super(body);
	}

	@Override
	public void parse() {
		try {
			final XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(body));
			// Moves event by event to a start tag named purchase; reaching the end of the document
			// first throws, so a body without that element fails.
			while (parser.next() != XmlPullParser.START_TAG || !"purchase".equals(parser.getName())) {
				if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
					throw new IllegalArgumentException("no purchase element");
				}
			}
			// Only the exact string "true" counts as purchased.
			purchased = "true".equals(parser.getAttributeValue(null, "purchased"));
			// A missing attribute replaces the empty default with null.
			token = parser.getAttributeValue(null, "token");
			serviceId = parser.getAttributeValue(null, "serviceId");
		} catch (Exception e) {
			// Every error, including the one for a missing element, is wrapped once more with a
			// prefix.
			throw new IllegalArgumentException("purchase state: " + e, e);
		}
	}

	public boolean isPurchased() {
		return purchased;
	}

	public String getToken() {
		return token;
	}

	public String getServiceId() {
		return serviceId;
	}
}

/*
 * Keeps the XML body, and when parse is called, walks it with a pull parser, adding one
 * PaymentHistoryItem per payment element in document order.
 */
package com.norratro.api;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;

/**
 * The answer to item.getItemPaymentHistory, in XML: one payment element per purchase, with its
 * quantity and status ("purchased" when it went through).
 */
public final class ItemGetPaymentHistoryResponse extends ResponseParser {

	private final ArrayList<PaymentHistoryItem> paymentHistory = new ArrayList<PaymentHistoryItem>();

	/**
	 * Unlike the JSON answers, the constructor does not parse, so getPaymentHistory stays empty
	 * until parse is called.
	 */
	public ItemGetPaymentHistoryResponse(String body) {
		super(body);
	}

	@Override
	public void parse() {
		try {
			final XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(body));
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "payment".equals(parser.getName())) {
					// Only a status of exactly "purchased" counts as bought. A missing or
					// non-numeric quantity makes parseInt throw, which ends the walk.
					paymentHistory.add(new PaymentHistoryItem(
							"purchased".equals(parser.getAttributeValue(null, "status")),
							Integer.parseInt(parser.getAttributeValue(null, "quantity"))));
				}
			}
		} catch (Exception e) {
			// Every failure, from the XML or from a number, becomes an IllegalArgumentException,
			// and items added before it stay in the list.
			throw new IllegalArgumentException("payment history: " + e, e);
		}
	}

	public ArrayList<PaymentHistoryItem> getPaymentHistory() {
		return paymentHistory;
	}
}

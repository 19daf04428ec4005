/*
 * Copies every OfferEntry of an OfferResponse, in the response's order, into a new OfferItemImpl
 * field by field, and keeps the items in one list that getOffers() hands out.
 */
package com.b.a.util.request.offer;

import java.util.ArrayList;
import java.util.List;

/**
 * The unlock offers of one offer response, each as an OfferItemImpl, whose link is signed with
 * the name of the item that it unlocks.
 */
public final class OfferBatch {

    private final ArrayList offers = new ArrayList();

    OfferBatch(final OfferResponse response) {
        // The cast assumes the response's list holds only OfferEntry objects; any other element
        // fails here with a ClassCastException.
        for (OfferEntry entry : (List<OfferEntry>) response.getOffers()) {
            OfferItemImpl item = new OfferItemImpl();
            item.itemName = entry.itemName;
            item.itemId = entry.itemId;
            item.title = entry.title;
            item.requiredActions = entry.requiredActions;
            item.link = entry.link;
            item.thumbnailUrl = entry.thumbnailUrl;
            item.thumbnail = entry.thumbnail;
            offers.add(item);
        }
    }

    /**
     * Get the offers of the batch.
     *
     * @return the list of OfferItemImpl.
     */
    public final List getOffers() {
        return offers;
    }
}

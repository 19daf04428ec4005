/*
 * Parses the offer server's JSON body into OfferEntry objects, then downloads each thumbnail in a
 * BackgroundTask before reporting success. It plugs into ApiRequest's sequence: parseBody sets
 * error, onSuccess loads images and calls callback.onResponse, and deliver calls callback.onError.
 * setCallback must come before handleResponse, because both endings dereference callback.
 */
package com.b.a.util.request.offer;

import android.graphics.BitmapFactory;

import com.b.a.util.request.ApiRequest;
import com.b.a.util.request.RequestStatus;
import com.norratro.utils.android.BackgroundTask;
import com.norratro.utils.android.RuntimeLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OfferRequest response.
 */
public final class OfferResponse extends ApiRequest {

    /**
     * Holds OfferEntry objects. It stays null unless parseBody reaches the offers array, so
     * getOffers returns null after an early parse failure or a failed request.
     */
    ArrayList offers;

    OfferCallback callback;

    /**
     * Get offer entries from the response body
     * and set the entries in the offer list.
     */
    @Override
    public final void parseBody() {
        try {
            // Expected shape: an information object with item_name and item_id, and an offers
            // array whose entries have title, required_actions, link and a thumbnail object with
            // lowres. Every offer copies the shared item name and ID.
            JSONObject response = new JSONObject(body);

            JSONObject information = response.getJSONObject("information");
            String itemName = information.getString("item_name");
            String itemId = information.getString("item_id");

            JSONArray offers = response.getJSONArray("offers");
            int offersLength = offers.length();

            // The list is assigned before the loop, so a JSONException on a later offer keeps the
            // earlier entries while error becomes ERROR_INVALID_RESPONSE.
            this.offers = new ArrayList(offersLength);

            String retrievedInfo = "Retrieved " + offersLength + " offers";

            for (int i = 0; i < offersLength; i++) {
                JSONObject currentOffer = offers.getJSONObject(i);
                OfferEntry offer = new OfferEntry();
                offer.itemName = itemName;
                offer.itemId = itemId;
                offer.title = currentOffer.getString("title");
                offer.requiredActions = currentOffer.getString("required_actions");
                offer.link = currentOffer.getString("link");
                // getJSONObject throws JSONException for a missing or non-object thumbnail, which
                // ends the parse with ERROR_INVALID_RESPONSE.
                JSONObject thumbnail = currentOffer.getJSONObject("thumbnail");
                offer.thumbnailUrl = thumbnail != null ? thumbnail.getString("lowres") : "";
                this.offers.add(offer);
            }
            // Reached only after every offer parses. This is what lets handleResponse call
            // onSuccess.
            error = RequestStatus.NO_ERROR;

        } catch (JSONException e) {
            error = RequestStatus.ERROR_INVALID_RESPONSE;
        }
    }

    /**
     * Set callback of this response.
     */
    void setCallback(final OfferCallback callback) {
        this.callback = callback;
    }

    /**
     * Set error of this response.
     */
    void setError(final RequestStatus error) {
        this.error = error;
    }

    /**
     * Verify the signature returned with the offer response.
     *
     * @param secret the shared secret between client and server
     * @return true if the signature is valid and false otherwise.
     */
    @Override
    public final boolean verifySignature(final String secret) {
        return super.verifySignature(secret);
    }

    /**
     * Upon completion, download any offer resources and deliver
     * the callback.
     */
    @Override
    public final void onSuccess() {
        new BackgroundTask() {

            /**
             * Load thumbnails in the background.
             *
             * @return nothing.
             */
            private Void loadThumbnails() {
                // Thumbnails download one after another. A failed URL or read is logged and leaves
                // that offer's thumbnail null without stopping the rest, and undecodable data also
                // gives null.
                for (OfferEntry offer : (ArrayList<OfferEntry>) offers) {
                    try {
                        String loadingInfo = "Loading thumbnail for offer. URL: " + offer.thumbnailUrl;
                        URL url = new URL(offer.thumbnailUrl);
                        URLConnection ucon = url.openConnection();
                        ucon.connect();
                        InputStream is = ucon.getInputStream();
                        BufferedInputStream bis = new BufferedInputStream(is);

                        offer.thumbnail = BitmapFactory.decodeStream(bis);
                        bis.close();
                        is.close();

                    } catch (IOException e) {
                        RuntimeLog.logErrorWithThrowable("Couldn't retrieve thumbnail with url: " + offer.thumbnailUrl, e);
                    }
                }

                return null;
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return loadThumbnails();
            }

            @Override
            protected void onPostExecute(Object result) {
                // Success is reported only after every thumbnail attempt finishes, so listeners
                // see whichever bitmaps loaded.
                callback.onResponse(OfferResponse.this);
            }

        }.execute(new Void[0]);
    }

    /**
     * This method is called if there is an error
     * response.
     */
    @Override
    public final void deliver() {
        // Passes this response, so listeners can read getError, getErrorCode and getErrorMessage.
        callback.onError(this);
    }

    /**
     * Get the offers received from the server.
     *
     * @return the offerlist object.
     */
    public final List getOffers() {
        return offers;
    }

}

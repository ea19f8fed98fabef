/*
 * Builds a GET request for the collections linked to one card, with the response parsed into
 * CardCollectionJson.
 */
package com.lanretra.application.common.collection;

import android.content.Context;

import java.util.Locale;

import com.android.volley.Request;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.json.CardCollectionJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

public class CardCollectionRequest extends DefaultAPIRequest<CardCollectionJson> {

    /**
     * The constructor is private, so every instance comes from newRequest and uses the
     * card-collections path.
     */
    private CardCollectionRequest(String path, APIResponseHandler<CardCollectionJson> listener) {
        super(Request.Method.GET, path, CardCollectionJson.class, listener);
    }

    public static CardCollectionRequest newRequest(Context context, int cardId, APIResponseHandler<CardCollectionJson> listener) {
        APIURLBuilder builder = new APIURLBuilder(context);
        // Locale.US keeps the card id in ASCII digits whatever the device locale is.
        builder.path(String.format(Locale.US, "/api/cards/%d/collections", cardId));

        return new CardCollectionRequest(builder.toString(), listener);
    }
}

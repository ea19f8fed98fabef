/*
 * Builds a DELETE request for the card's API path. It wraps the caller's handler so that a
 * successful response also removes the card from the local provider.
 */
package com.lanretra.application.card;

import android.content.Context;

import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.LanretraAPISimpleRequest;

public class CardDeleteRequest extends LanretraAPISimpleRequest {
    private CardDeleteRequest(String url, APIResponseHandler<Object> responseHandler) {
        super(Method.DELETE, url, responseHandler);
    }

    public static CardDeleteRequest newRequest(final Context context, final int card_id, APIResponseHandler responseHandler) {
        APIURLBuilder builder = new APIURLBuilder(context);
        builder.path("/api/cards/"+card_id);
        // The local removal sits in the wrapper after super.onResponse, so every request built by
        // newRequest applies it.
        APIResponseHandler responseHandlerWrapper = new APIResponseHandler(context, responseHandler) {
            @Override
            public void onResponse(Object response) {
                super.onResponse(response);
                LanretraProvider.removeCard(getContext(), card_id);

            }
        };
        return new CardDeleteRequest(builder.toString(), responseHandlerWrapper);
    }
}

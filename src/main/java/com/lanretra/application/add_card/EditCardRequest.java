package com.lanretra.application.add_card;

import android.content.Context;

import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.json.CardJson;
import com.lanretra.application.json.PostCardJson;
import com.lanretra.framework.network.APIResponseHandler;

/**
 * PUT /api/cards/{id} with the edited card in the same body as PostCardRequest; the answer is the
 * card as changed.
 */
public class EditCardRequest extends PostCardRequest {

    /**
     * Private, so instances come only from newRequest.
     */
    private EditCardRequest(String url, PostCardJson postCardJson, APIResponseHandler<CardJson> handler) {
        // The body, content type and retry policy come from PostCardRequest; only the method and
        // address differ.
        super(Method.PUT, url, postCardJson, handler);
    }

    public static EditCardRequest newRequest(Context context, int cardId, PostCardJson postCardJson, APIResponseHandler<CardJson> handler) {
        APIURLBuilder builder = new APIURLBuilder(context);
        // Card 42 gives the path "/api/cards/42".
        builder.path("/api/cards/" + cardId);
        return new EditCardRequest(builder.toString(), postCardJson, handler);
    }
}

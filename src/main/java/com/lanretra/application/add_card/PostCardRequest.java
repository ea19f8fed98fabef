/*
 * Builds the JSON body once, in the constructor, and hands it to the network layer as UTF-8 bytes
 * with a matching content type. A subclass reuses the same body and handling by passing its own
 * method and URL to the protected constructor.
 */
package com.lanretra.application.add_card;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.google.gson.Gson;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.json.CardJson;
import com.lanretra.application.json.PostCardJson;
import com.lanretra.application.json.PostJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;
import com.lanretra.framework.network.PostRetryPolicy;

import java.io.UnsupportedEncodingException;

/**
 * POST /api/cards with the card as a JSON body {"post": PostCardJson}; the answer is the new card.
 */
public class PostCardRequest extends DefaultAPIRequest<CardJson> {
    private final String mBody;

    protected PostCardRequest(int method, String url, PostCardJson postCardJson, APIResponseHandler<CardJson> handler) {
        super(method, url, CardJson.class, handler);
        // The body is serialized here, so changes made to postCardJson after construction are not
        // sent.
        mBody = new Gson().toJson(new PostJson(postCardJson));
        // A card must not be posted twice because an answer was slow.
        setRetryPolicy(new PostRetryPolicy());
    }

    public static PostCardRequest newRequest(Context context, PostCardJson postCardJson, APIResponseHandler<CardJson> handler) {
        APIURLBuilder builder = new APIURLBuilder(context);
        builder.path("/api/cards");
        // POST is chosen here; EditCardRequest passes PUT to the same constructor.
        return new PostCardRequest(Method.POST, builder.toString(), postCardJson, handler);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        try {
            // Every Java platform must support UTF-8, so the catch below does not run in practice;
            // a null return would mean no body.
            return mBody.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}

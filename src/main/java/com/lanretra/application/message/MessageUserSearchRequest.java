/*
 * Builds a GET to the user search endpoint and hands the parsed users straight to the caller's
 * handler, with no caching.
 */
package com.lanretra.application.message;

import android.content.Context;

import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.json.MessageUserJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

/**
 * GET of the users whose name contains the query, as candidates to write to.
 */
public class MessageUserSearchRequest extends DefaultAPIRequest<MessageUserJson[]> {

    private MessageUserSearchRequest(String url, APIResponseHandler<MessageUserJson[]> handler) {
        super(Method.GET, url, MessageUserJson[].class, handler);
    }

    public static MessageUserSearchRequest newRequest(Context context, String query, APIResponseHandler<MessageUserJson[]> handler) {
        APIURLBuilder builder = new APIURLBuilder(context);
        builder.path("/api/search/users");
        // The query is passed to appendParam unchanged; this class neither trims nor checks it.
        builder.appendParam("query", query);
        return new MessageUserSearchRequest(builder.toString(), handler);
    }
}

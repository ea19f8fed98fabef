/*
 * Builds the GET request for one page of the home feed at /api/users/{user}/feed.json, on API
 * version v2 with string sequences enabled. Paging uses the last sequence and an optional count.
 * The response goes through a HomeFeedResponseHandler that merges cards with a new
 * CardSequenceMerger before reaching the listener.
 */
package com.lanretra.application.home.feed;

import android.content.Context;

import com.lanretra.application.card_merger.CardSequenceMerger;
import com.lanretra.application.common.feed.AbsCardFeeder;
import com.lanretra.application.common.feed.HomeFeedResponseHandler;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.json.PagingFeedJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

/**
 * Home feed request
 */
public class HomeFeedRequest extends DefaultAPIRequest<PagingFeedJson> {

    private HomeFeedRequest(String url,
            APIResponseHandler<PagingFeedJson> listener) {
        super(Method.GET, url, PagingFeedJson.class, listener);
    }

    public static HomeFeedRequest newRequest(Context context,
            AbsCardFeeder.CardFeedParams params,
            APIResponseHandler<PagingFeedJson> listener) {
        APIURLBuilder urlBuilder = new APIURLBuilder(context);
        urlBuilder.path("/api/users/" + params.userName + "/feed" + ".json");
        urlBuilder.appendParam("use_string_sequence", "true");
        urlBuilder.apiver("v2");
        // The sequence is sent only when it is non-null and non-empty, so a request without one
        // asks for the start of the feed.
        if (params.last_sequence != null && params.last_sequence.length() > 0) {
            urlBuilder.appendParam("sequence", params.last_sequence);
        }
        // A count of zero or less omits the parameter and leaves the page size to the server.
        if (params.count > 0)
            urlBuilder.appendParam("count", String.valueOf(params.count));
        HomeFeedResponseHandler h = new HomeFeedResponseHandler(context,
                params.filter, params.refresh, new CardSequenceMerger(), listener);
        return new HomeFeedRequest(urlBuilder.toString(), h);
    }
}

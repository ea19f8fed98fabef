/*
 * Builds the GET request that fetches one page of an interest's cards as a CardJson array, turning
 * feed parameters into an API URL and putting the caller's handler behind a FeedResponseHandler.
 */
package com.lanretra.application.interest.feed;

import android.content.Context;

import com.lanretra.application.card_merger.CardLastIdMerger;
import com.lanretra.application.common.feed.AbsCardFeeder;
import com.lanretra.application.common.feed.FeedResponseHandler;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.json.CardJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

public class InterestFeedRequest extends DefaultAPIRequest<CardJson[]> {
    /**
     * Private, so every instance comes from newRequest with the wrapped handler.
     */
    private InterestFeedRequest(String url, APIResponseHandler<CardJson[]> responseHandler) {
        super(Method.GET, url, CardJson[].class, responseHandler);
    }


    public static InterestFeedRequest newRequest(Context context, AbsCardFeeder.CardFeedParams params, APIResponseHandler<CardJson[]> responeHandler) {
        // The caller's handler runs behind FeedResponseHandler, which receives the filter, the
        // refresh flag and a merger seeded with params.last_id.
        APIResponseHandler<CardJson[]> feedResponseHandler = new FeedResponseHandler(context, params.filter, params.refresh, new CardLastIdMerger(params.last_id), responeHandler);

        APIURLBuilder urlBuilder = new APIURLBuilder(context);
        urlBuilder.path("/api/parties/" + params.feedKeyObj + "/feed");
        urlBuilder.appendParam("language_code", params.language_code);
        // last_id and count are sent only when positive: with last_id 0 and count 20 the request
        // carries language_code, count and sort, but no last_id.
        if (params.last_id > 0) {
            urlBuilder.appendParam("last_id", String.valueOf(params.last_id));
        }
        if (params.count > 0) {
            urlBuilder.appendParam("count", String.valueOf(params.count));
        }
        urlBuilder.appendParam("sort", params.sortOption);

        return new InterestFeedRequest(urlBuilder.toString(), feedResponseHandler);
    }
}

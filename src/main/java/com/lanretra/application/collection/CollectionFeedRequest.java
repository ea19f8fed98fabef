/*
 * Builds a GET request for a collection's card feed, with paging taken from the feed parameters.
 * Responses pass through a FeedResponseHandler before reaching the caller's handler. That handler
 * is given the filter, the refresh flag and a CardLastIdMerger built from last_id.
 */
package com.lanretra.application.collection;

import android.content.Context;

import com.lanretra.application.card_merger.CardLastIdMerger;
import com.lanretra.application.common.feed.AbsCardFeeder;
import com.lanretra.application.common.feed.FeedResponseHandler;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.json.CardJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

public class CollectionFeedRequest extends DefaultAPIRequest<CardJson[]> {

    private CollectionFeedRequest(String url, APIResponseHandler<CardJson[]> handler) {
        super(Method.GET, url, CardJson[].class, handler);
    }

    public static CollectionFeedRequest newRequest(Context context, AbsCardFeeder.CardFeedParams cardFeedParams, APIResponseHandler<CardJson[]> handler) {
        FeedResponseHandler responseHandler = new FeedResponseHandler(context, cardFeedParams.filter, cardFeedParams.refresh, new CardLastIdMerger(cardFeedParams.last_id), handler);
        APIURLBuilder urlBuilder = new APIURLBuilder(context);
        // feedKeyObj is joined into the path by string concatenation, so its toString form becomes
        // the path segment.
        urlBuilder.path("/api/collections/" + cardFeedParams.feedKeyObj + "/feed");
        // last_id and count are sent only when positive, so a first page with last_id 0 carries no
        // last_id parameter.
        if (cardFeedParams.last_id > 0) {
            urlBuilder.appendParam("last_id", String.valueOf(cardFeedParams.last_id));
        }
        if (cardFeedParams.count > 0) {
            urlBuilder.appendParam("count", String.valueOf(cardFeedParams.count));
        }

        return new CollectionFeedRequest(urlBuilder.toString(), responseHandler);
    }
}

package com.lanretra.application.user;

import android.content.Context;

import com.lanretra.application.card_merger.CardLastIdMerger;
import com.lanretra.application.common.feed.AbsCardFeeder;
import com.lanretra.application.common.feed.FeedResponseHandler;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.json.CardJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

/**
 * One page of a user's cover-page cards; feedKeyObj is the username. Pages are merged by last_id.
 */
public class UserFeedRequest extends DefaultAPIRequest<CardJson[]> {

    private UserFeedRequest(String url, APIResponseHandler<CardJson[]> handler) {
        super(Method.GET, url, CardJson[].class, handler);
    }

    public static UserFeedRequest newRequest(Context context, AbsCardFeeder.CardFeedParams params, APIResponseHandler<CardJson[]> handler) {
        // Pages are merged by last_id through CardLastIdMerger; filter and refresh come from
        // params.
        FeedResponseHandler responseHandler = new FeedResponseHandler(context, params.filter, params.refresh, new CardLastIdMerger(params.last_id), handler);
        APIURLBuilder urlBuilder = new APIURLBuilder(context);
        // The username is placed in the path as it is.
        urlBuilder.path("/api/users/" + params.feedKeyObj + "/cover_page");
        // As in the other card feeds, last_id and count are sent only when positive.
        if (params.last_id > 0) {
            urlBuilder.appendParam("last_id", String.valueOf(params.last_id));
        }
        if (params.count > 0) {
            urlBuilder.appendParam("count", String.valueOf(params.count));
        }

        // The wrapped handler is used; the caller's handler is reached only through it.
        return new UserFeedRequest(urlBuilder.toString(), responseHandler);
    }
}

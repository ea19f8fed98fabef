/*
 * Builds the GET request for one page of card search results, parsed as a CardJson array.
 * newRequest turns the feed parameters into the URL's query, page, optional count and language. It
 * wraps the caller's handler in a FeedResponseHandler with a SimpleCardMerger and hands that
 * wrapper to the request.
 */
package com.lanretra.application.search;

import android.content.Context;

import com.lanretra.application.card_merger.SimpleCardMerger;
import com.lanretra.application.common.feed.AbsCardFeeder;
import com.lanretra.application.common.feed.FeedResponseHandler;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.json.CardJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

public class SearchFeedRequest extends DefaultAPIRequest<CardJson[]> {

    /**
     * Private, so instances are only made through newRequest.
     */
    private SearchFeedRequest(String url,
            APIResponseHandler<CardJson[]> responseHandler) {
        super(Method.GET, url, CardJson[].class, responseHandler);
    }

    public static SearchFeedRequest newRequest(Context context, AbsCardFeeder.CardFeedParams params, String keyword, APIResponseHandler<CardJson[]> handler) {
        FeedResponseHandler responseHandler = new FeedResponseHandler(context, params.filter, params.refresh, new SimpleCardMerger(), handler);
        APIURLBuilder builder = new APIURLBuilder(context);
        builder.path("/api/search/cards");
        // feedKeyObj must hold a String here; any other type throws ClassCastException.
        builder.appendParam("query", (String) params.feedKeyObj);
        // Asks for the page after the last one loaded, e.g. last_page 0 requests page 1 and
        // last_page 2 requests page 3.
        builder.appendParam("page", String.valueOf(params.last_page + 1));
        // Zero or negative counts leave the parameter off the URL.
        if (params.count > 0) {
            builder.appendParam("count", String.valueOf(params.count));
        }
        builder.language(params.language_code);
        return new SearchFeedRequest(builder.toString(), responseHandler);
    }
}

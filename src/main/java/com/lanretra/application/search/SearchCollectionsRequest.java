/*
 * Builds GET requests for one page of collection search results, 20 items per page, in a given
 * language. The nested Builder lets a collection grid feeder create these requests from its own
 * key, page, language, provider filter and listener.
 */
package com.lanretra.application.search;

import android.content.Context;

import com.android.volley.Request;
import com.lanretra.application.common.collection.AbsCollectionGridFeederRequestBuilder;
import com.lanretra.application.common.collection.CollectionListResponseHandler;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

public class SearchCollectionsRequest extends DefaultAPIRequest<CollectionJson[]> {
    private SearchCollectionsRequest(String url, APIResponseHandler<CollectionJson[]> handler) {
        super(Request.Method.GET, url, CollectionJson[].class, handler);
    }

    public static SearchCollectionsRequest newRequest(Context context, Object searchKey, int page, String languageCode, CollectionListResponseHandler handler) {
        APIURLBuilder builder = new APIURLBuilder(context);
        builder.path("/api/search/collections");
        // The search key is cast to String, so any other key type throws ClassCastException here.
        builder.appendParam("query", (String) searchKey);
        // Page size is fixed at 20; page is passed in by the caller.
        builder.appendParam("count", String.valueOf(20));
        builder.appendParam("page", String.valueOf(page));
        builder.language(languageCode);
        return new SearchCollectionsRequest(builder.toString(), handler);
    }

    public static class Builder extends AbsCollectionGridFeederRequestBuilder {
        public Builder(Context context) {
            super(context);
        }

        @Override
        public DefaultAPIRequest<CollectionJson[]> build() {
            // Each build wraps the feeder's listener in a new CollectionListResponseHandler
            // carrying the provider filter and the flag false.
            return SearchCollectionsRequest.newRequest(mContext, mFeedKey, mPage, mLanguageCode, new CollectionListResponseHandler(mContext, mProviderFilter, false, mListener));
        }

        @Override
        public Class<?> getRequestClass() {
            return SearchCollectionsRequest.class;
        }
    }
}

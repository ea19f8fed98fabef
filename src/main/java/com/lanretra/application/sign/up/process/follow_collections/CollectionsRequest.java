/*
 * Requests one page of discover collections, filtered by interest ids and the default language.
 * Callers build it either through newRequest directly or through Builder, which a collection grid
 * feeder drives. Builder supplies the page number and the "parties[]" value it holds. It wraps the
 * listener in a CollectionListResponseHandler with the feeder's provider filter.
 */
package com.lanretra.application.sign.up.process.follow_collections;

import android.content.Context;

import com.lanretra.application.common.collection.AbsCollectionGridFeederRequestBuilder;
import com.lanretra.application.common.collection.CollectionListResponseHandler;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

/**
 * One page of collections to discover for the given interests, shown after the top collections
 * during sign-up.
 */
public class CollectionsRequest extends DefaultAPIRequest<CollectionJson[]> {

    private CollectionsRequest(String url, APIResponseHandler<CollectionJson[]> handler) {
        super(Method.GET, url, CollectionJson[].class, handler);
    }

    /**
     * As in TopCollectionsRequest, the comma-joined interest ids become separate "parties[]"
     * values (null adds none) and the default language is always applied.
     */
    public static CollectionsRequest newRequest(Context context, int page, String parties, APIResponseHandler<CollectionJson[]> handler) {
        APIURLBuilder urlBuilder = new APIURLBuilder(context);
        urlBuilder.path("/api/discover/collections");
        // Each request is for one page; the number is sent as text.
        urlBuilder.appendParam("page", String.valueOf(page));
        if (parties != null) {
            // For example, "3,7" becomes the two values "3" and "7". The string is not trimmed, so
            // "3, 7" keeps the space in " 7".
            urlBuilder.appendParam("parties", parties.split(","));
        }
        urlBuilder.language(LanretraPreference.getDefaultLanguageCode(context));
        return new CollectionsRequest(urlBuilder.toString(), handler);
    }

    public static class Builder extends AbsCollectionGridFeederRequestBuilder {

        public Builder(Context context) {
            super(context);
        }

        @Override
        public DefaultAPIRequest<CollectionJson[]> build() {
            CollectionListResponseHandler listener = new CollectionListResponseHandler(mContext, mProviderFilter, false, mListener);
            // The builder keeps the interests as one comma-joined string under "parties[]". A
            // missing entry gives null, and then no parties are sent.
            return CollectionsRequest.newRequest(mContext, mPage, mParams.get("parties[]"), listener);
        }

        @Override
        public Class<?> getRequestClass() {
            return CollectionsRequest.class;
        }
    }
}

/*
 * Builds a paged request for a party's collections, parsed as a CollectionJson array. The nested
 * Builder adapts it to the collection feeder framework. It takes the feed key, language, page,
 * context and listener from the base builder and creates a CollectionListResponseHandler for the
 * result.
 */
package com.lanretra.application.interest.collection;

import android.content.Context;

import com.lanretra.application.common.collection.AbsCollectionGridFeederRequestBuilder;
import com.lanretra.application.common.collection.CollectionListResponseHandler;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

public class InterestCollectionsRequest extends
        DefaultAPIRequest<CollectionJson[]> {

    private InterestCollectionsRequest(String url,
            APIResponseHandler<CollectionJson[]> responseHandler) {
        super(0, url, CollectionJson[].class, responseHandler);
    }

    public static InterestCollectionsRequest newRequest(
            Context context,
            Object identifier,
            String languageCode,
            int page,
            CollectionListResponseHandler responseHandler) {
        APIURLBuilder urlBuilder = new APIURLBuilder(context);

        // The identifier is concatenated via its string form, so an Integer 7 gives
        // "/api/parties/7/collections".
        urlBuilder.path("/api/parties/" + identifier + "/collections");

        // A null or empty language code leaves the language out of the URL.
        if (languageCode != null && languageCode.length() > 0) {
            urlBuilder.language(languageCode);
        }

        // Page 0 is sent; any negative page omits the parameter entirely.
        if (page >= 0) {
            urlBuilder.appendParam("page", String.valueOf(page));
        }

        return new InterestCollectionsRequest(urlBuilder.toString(), responseHandler);
    }

    public static class Builder extends AbsCollectionGridFeederRequestBuilder {

        public Builder(Context context) {
            super(context);
        }

        @Override
        public DefaultAPIRequest<CollectionJson[]> build() {
            CollectionListResponseHandler responseHandler =
                    new CollectionListResponseHandler(mContext, mProviderFilter, false, mListener);
            // All arguments come from fields set on the base builder before build is called.
            return InterestCollectionsRequest.newRequest(mContext, mFeedKey, mLanguageCode, mPage, responseHandler);
        }

        @Override
        public Class<?> getRequestClass() {
            return InterestCollectionsRequest.class;
        }

    }
}

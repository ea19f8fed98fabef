package com.lanretra.application.explore;

import android.content.Context;

import com.lanretra.application.common.collection.AbsCollectionGridFeederRequestBuilder;
import com.lanretra.application.common.collection.CollectionListResponseHandler;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

/**
 * GET of one page of the collections under a keyword; keyword 0 asks for collections to discover,
 * those the signed-in user neither owns nor follows.
 */
public class ExploreCollectionsRequest extends DefaultAPIRequest<CollectionJson[]> {

    private ExploreCollectionsRequest(String url, APIResponseHandler<CollectionJson[]> responseHandler) {
        super(Method.GET, url, CollectionJson[].class, responseHandler);
    }

    public static ExploreCollectionsRequest newRequest(Context context, Object feedKey, int page, String languageCode, CollectionListResponseHandler responseHandler) {
        APIURLBuilder builder = new APIURLBuilder(context);
        // feedKey is joined by its string form: keyword 12 gives "/api/keywords/12/collections".
        builder.path("/api/keywords/" + feedKey + "/collections");
        builder.language(languageCode);
        builder.appendParam("page", String.valueOf(page));
        return new ExploreCollectionsRequest(builder.toString(), responseHandler);
    }

    /**
     * Makes one fresh request per page from the feed key, page, language and filter held by the
     * base builder.
     */
    public static class Builder extends AbsCollectionGridFeederRequestBuilder {

        public Builder(Context context) {
            super(context);
        }

        @Override
        public DefaultAPIRequest<CollectionJson[]> build() {
            // Each page gets a new response handler.
            CollectionListResponseHandler responseHandler = new CollectionListResponseHandler(mContext, mProviderFilter, false, mListener);
            return newRequest(mContext, mFeedKey, mPage, mLanguageCode, responseHandler);
        }

        @Override
        public Class<?> getRequestClass() {
            return ExploreCollectionsRequest.class;
        }
    }
}

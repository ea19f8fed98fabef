/*
 * Builds a request to the top-collections discovery endpoint that expects a CollectionJson array.
 * Its Builder plugs into the feeder's request-builder chain. Builder reads only the context,
 * provider filter, listener and the "parties[]" parameter, and wraps the listener in a
 * TopCollectionListResponseHandler.
 */
package com.lanretra.application.sign.up.process.follow_collections;

import android.content.Context;

import com.lanretra.application.common.collection.AbsCollectionGridFeederRequestBuilder;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

public class TopCollectionsRequest extends DefaultAPIRequest<CollectionJson[]> {

	private TopCollectionsRequest(String url, APIResponseHandler<CollectionJson[]> wire) {
		super(0, url, CollectionJson[].class, wire);
	}

	public static TopCollectionsRequest newRequest(Context context, String parties, TopCollectionListResponseHandler wire) {
		APIURLBuilder urlBuilder = new APIURLBuilder(context);
		urlBuilder.path("/api/discover/top_collections");
		// The comma-joined ids are split into separate values, e.g. "3,7" becomes "3" and "7"; a
		// null string leaves the parameter out.
		if (parties != null) {
            urlBuilder.appendParam("parties", parties.split(","));
        }
        // The language always comes from the stored default, not from the builder's language code.
        urlBuilder.language(LanretraPreference.getDefaultLanguageCode(context));
		return new TopCollectionsRequest(urlBuilder.toString(), wire);
	}

    public static class Builder extends AbsCollectionGridFeederRequestBuilder {

        public Builder(Context context) {
            super(context);
        }

        @Override
        public DefaultAPIRequest<CollectionJson[]> build() {
            // Passes byReset as true and wraps the feeder's listener, so top-collection results go
            // through the follow-marking handler first.
            TopCollectionListResponseHandler listener = new TopCollectionListResponseHandler(mContext, mProviderFilter, true,
                    mListener);
            // Feed key, page and language set on the builder are not used here, only the
            // "parties[]" parameter.
            return TopCollectionsRequest.newRequest(mContext, mParams.get("parties[]"), listener);
        }

        @Override
        public Class<?> getRequestClass() {
            // The feeder's getProviderFilter uses this class's simple name as the prefix of its
            // filter key.
            return TopCollectionsRequest.class;
        }
    }

}

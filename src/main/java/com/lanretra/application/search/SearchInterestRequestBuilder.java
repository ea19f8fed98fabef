/*
 * Builds the interest search requests the grid feeder sends. Each build reads the current language
 * code and wraps the base class's provider filter and listener in an InterestsListResponseHandler.
 * It then creates a SearchInterestsRequest for the feed key and page.
 */
package com.lanretra.application.search;

import android.content.Context;

import com.lanretra.application.common.interest.AbsInterestGridFeederRequestBuilder;
import com.lanretra.application.common.interest.InterestsListResponseHandler;
import com.lanretra.application.common.network.SearchInterestsRequest;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.json.InterestJson;
import com.lanretra.framework.network.DefaultAPIRequest;

public class SearchInterestRequestBuilder extends AbsInterestGridFeederRequestBuilder {
    public SearchInterestRequestBuilder(Context context) {
        super(context);
    }

    @Override
    public DefaultAPIRequest<InterestJson[]> build() {
        final String language_code = LanretraPreference.getDefaultLanguageCode(mContext);
        InterestsListResponseHandler responseHandler = new InterestsListResponseHandler(mContext, mProviderFilter, mListener);
        // The feed key goes through String.valueOf, so a null key becomes the text "null".
        return SearchInterestsRequest.newRequest(mContext, String.valueOf(mFeedKey), mPage, language_code, responseHandler);
    }

    @Override
    public Class<?> getBuildingClass() {
        // Reports the request class this builder produces.
        return SearchInterestsRequest.class;
    }
}

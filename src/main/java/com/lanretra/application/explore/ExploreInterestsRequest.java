/*
 * Builds the paged network request that fetches the interests for one keyword, parsed into an
 * InterestJson array. The nested Builder is the form the interest grid feeder works with: the
 * feeder fills in the feed key, page, filter and listener. build() then reads the current language
 * preference and passes everything to newRequest, which assembles the URL.
 */
package com.lanretra.application.explore;

import android.content.Context;

import com.lanretra.application.common.interest.AbsInterestGridFeederRequestBuilder;
import com.lanretra.application.common.interest.InterestsListResponseHandler;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.json.InterestJson;
import com.lanretra.framework.network.DefaultAPIRequest;

public class ExploreInterestsRequest extends DefaultAPIRequest<InterestJson[]> {
    private ExploreInterestsRequest(String url, InterestsListResponseHandler responseHandler) {
        super(0, url, InterestJson[].class, responseHandler);
    }


    public static ExploreInterestsRequest newRequest(Context context, Object feedKey, int page, String defaultLanguageCode, InterestsListResponseHandler responseHandler) {
        APIURLBuilder builder = new APIURLBuilder(context);
        // The feed key is the keyword id, so keyword 12 at page 3 gives the path
        // /api/keywords/12/parties, with page=3 and the language added as parameters.
        builder.path("/api/keywords/" + feedKey + "/parties");
        builder.language(defaultLanguageCode);
        builder.appendParam("page", String.valueOf(page));
        return new ExploreInterestsRequest(builder.toString(), responseHandler);
    }

    public static class Builder extends AbsInterestGridFeederRequestBuilder {

        public Builder(Context context) {
            super(context);
        }

        @Override
        public DefaultAPIRequest<InterestJson[]> build() {
            // The language is read each time build() runs, so every page request uses the
            // preference that is current at that moment.
            String defaultLanguageCode = LanretraPreference.getDefaultLanguageCode(mContext);
            // A new response handler is created for each request, wrapping the builder's current
            // filter and listener.
            InterestsListResponseHandler responseHandler = new InterestsListResponseHandler(mContext, mProviderFilter, mListener);
            return newRequest(mContext, mFeedKey, mPage, defaultLanguageCode, responseHandler);
        }

        @Override
        public Class<?> getBuildingClass() {
            return ExploreInterestsRequest.class;
        }
    }
}

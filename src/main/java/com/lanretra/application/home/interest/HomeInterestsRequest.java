/*
 * Builds a GET request for one page of a user's interest list, decoded as an InterestJson array.
 * The static factory puts the feed key into the path and adds the language and page number; the
 * Builder reads the current username and default language code from stored data and wraps the
 * context, provider filter and listener in an InterestsListResponseHandler.
 */
package com.lanretra.application.home.interest;

import android.content.Context;

import com.lanretra.application.common.interest.AbsInterestGridFeederRequestBuilder;
import com.lanretra.application.common.interest.InterestsListResponseHandler;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.json.InterestJson;
import com.lanretra.framework.network.DefaultAPIRequest;

public class HomeInterestsRequest extends DefaultAPIRequest<InterestJson[]> {

    private HomeInterestsRequest(String url, InterestsListResponseHandler responseHandler) {
        super(Method.GET, url, InterestJson[].class, responseHandler);
    }

    public static HomeInterestsRequest newRequest(Context context,
                                                Object feedKey, int page, final String language,
                                                final String token, InterestsListResponseHandler responseHandler) {
        APIURLBuilder builder = new APIURLBuilder(context);
        // The feed key is joined in through its string form. Example: feed key 42 and page 3 give
        // the path /api/users/42/parties with page=3 appended as a parameter.
        builder.path("/api/users/" + feedKey + "/parties");
        builder.language(language);
        builder.appendParam("page", String.valueOf(page));
        return new HomeInterestsRequest(builder.toString(), responseHandler);
    }

    public static class Builder extends AbsInterestGridFeederRequestBuilder {

        public Builder(Context context) {
            super(context);
        }

        @Override
        public DefaultAPIRequest<InterestJson[]> build() {
            String token = LanretraInstanceData.getCurrentUsername(mContext);
            String defaultLanguage = LanretraPreference.getDefaultLanguageCode(mContext);
            InterestsListResponseHandler responseHandler  = new InterestsListResponseHandler(mContext, mProviderFilter, mListener);
            return HomeInterestsRequest.newRequest(mContext, mFeedKey, mPage, defaultLanguage, token, responseHandler );
        }

        @Override
        public Class<?> getBuildingClass() {
            // Reports the request type that build produces.
            return HomeInterestsRequest.class;
        }
    }
}

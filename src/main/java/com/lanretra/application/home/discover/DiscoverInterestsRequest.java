/*
 * Builds the GET request that loads one page of discover interests, parsed into an InterestJson
 * array. The Builder reads the default language at build time, wraps the listener in an
 * InterestsListResponseHandler bound to the provider filter, and passes the feed key and page to
 * newRequest. newRequest then assembles the URL.
 */
package com.lanretra.application.home.discover;

import android.content.Context;

import com.lanretra.application.common.interest.AbsInterestGridFeederRequestBuilder;
import com.lanretra.application.common.interest.InterestsListResponseHandler;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.json.InterestJson;
import com.lanretra.framework.network.DefaultAPIRequest;

public class DiscoverInterestsRequest extends DefaultAPIRequest<InterestJson[]> {

	public static class Builder extends AbsInterestGridFeederRequestBuilder {

		public Builder(Context context) {
			super(context);
		}

		@Override
		public DefaultAPIRequest<InterestJson[]> build() {
			// Read from preferences on every build, not from the language code given to the
			// feeder.
			String language = LanretraPreference.getDefaultLanguageCode(mContext);

			InterestsListResponseHandler listener = new InterestsListResponseHandler(
					mContext, mProviderFilter, mListener);
			// The feed key is passed as the accessToken argument and turned into text by string
			// concatenation in the path.
			return DiscoverInterestsRequest.newRequest(mContext, mFeedKey,
					mPage, language, listener);
		}

		@Override
		public Class<?> getBuildingClass() {
			return DiscoverInterestsRequest.class;
		}

	}

	private DiscoverInterestsRequest(String url,
			InterestsListResponseHandler listener) {
		super(Method.GET, url, InterestJson[].class, listener);
	}

	public static DiscoverInterestsRequest newRequest(Context context,
			Object accessToken, int page, String languageCode,
			InterestsListResponseHandler listener) {
		APIURLBuilder urlBuilder = new APIURLBuilder(context);
		// With key "u1" and page 2, the path is /api/users/u1/discover/parties, followed by the
		// language and page=2 parameters.
		urlBuilder.path("/api/users/" + accessToken + "/" + "discover/parties");
		urlBuilder.language(languageCode);
		urlBuilder.appendParam("page", String.valueOf(page));

		return new DiscoverInterestsRequest(urlBuilder.toString(), listener);
	}
}

/*
 * Builds a single GET request for suggested interests at /api/users/{token}/facebook_parties with
 * a language parameter. The InterestJson array it returns goes straight to the caller's handler.
 * It carries no page parameter, so it is a one-shot load rather than a paged one.
 */
package com.lanretra.application.home.discover;

import android.content.Context;

import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.json.InterestJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

/**
 * Suggested interests request
 */
public class FacebookSuggestedInterestsRequest extends
		DefaultAPIRequest<InterestJson[]> {
	private FacebookSuggestedInterestsRequest(String url,
			APIResponseHandler<InterestJson[]> listener) {
		super(Method.GET, url, InterestJson[].class, listener);
	}

	public static FacebookSuggestedInterestsRequest newRequest(Context context,
			String accessToken, String langCode,
			APIResponseHandler<InterestJson[]> listener) {
		APIURLBuilder urlBuilder = new APIURLBuilder(context);
		urlBuilder.path("/api/users/" + accessToken + "/facebook_parties");
		urlBuilder.language(langCode);
		return new FacebookSuggestedInterestsRequest(urlBuilder.toString(),
				listener);
	}
}

/*
 * Creates a GET request to /api/search/parties for one page of 20 InterestJson results that match
 * a keyword in a given language.
 */
package com.lanretra.application.common.network;

import android.content.Context;

import com.lanretra.application.json.InterestJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

public class SearchInterestsRequest extends DefaultAPIRequest<InterestJson[]> {

    private SearchInterestsRequest(String url, APIResponseHandler<InterestJson[]> handler) {
        super(Method.GET, url, InterestJson[].class, handler);
    }

    public static SearchInterestsRequest newRequest(Context context, String keyword, int page, String languageCode, APIResponseHandler<InterestJson[]> handler) {
        APIURLBuilder builder = new APIURLBuilder(context);
        builder.path("/api/search/parties");
        builder.appendParam("query", keyword);
        builder.appendParam("count", String.valueOf(20));
        builder.appendParam("page", String.valueOf(page));
        // Parameters follow the token in call order, e.g. keyword "art", page 2, code "fr" gives
        // query=art&count=20&page=2&language_code=fr. An empty code is replaced by the device
        // language.
        builder.language(languageCode);

        return new SearchInterestsRequest(builder.toString(), handler);
    }
}

/*
 * Builds the GET request for the explore keyword list in the user's default language, parsed as an
 * ExploreJson array. newRequest puts the language code into the URL as the language_code query
 * parameter. It then wraps the caller's handler in an ExploreListResponseHandler and gives it that
 * same language code as its filter. This way each response is stored and grouped under the
 * language before the caller's handler runs.
 */
package com.lanretra.application.main.side_menu;

import android.content.Context;

import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.json.ExploreJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

public class ExploreListRequest extends DefaultAPIRequest<ExploreJson[]> {
    private ExploreListRequest(String url, APIResponseHandler<ExploreJson[]> handler) {
        super(Method.GET, url, ExploreJson[].class, handler);
    }

    public static ExploreListRequest newRequest(Context context,
                                                APIResponseHandler<ExploreJson[]> handler) {
        String locale = LanretraPreference.getDefaultLanguageCode(context);

        APIURLBuilder urlBuilder = new APIURLBuilder(context);
        urlBuilder.path("/api/keywords");
        urlBuilder.appendParam("language_code", locale);

        ExploreListResponseHandler exploreListResponseHandler =
                new ExploreListResponseHandler(context, locale, handler);
        return new ExploreListRequest(urlBuilder.toString(), exploreListResponseHandler);
    }
}

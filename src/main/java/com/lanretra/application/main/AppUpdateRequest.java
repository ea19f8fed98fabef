/*
 * Builds the GET request that fetches app update information, parsed as UpdateJson. newRequest
 * reads the stored default language code and builds the update URL with that language. It then
 * hands the caller's response handler unchanged to the base request.
 */
package com.lanretra.application.main;

import android.content.Context;

import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.json.UpdateJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

public class AppUpdateRequest extends DefaultAPIRequest<UpdateJson> {
    /**
     * Private, so instances come only from newRequest, which assembles the URL first.
     */
    private AppUpdateRequest(String url, APIResponseHandler<UpdateJson> handler) {
        super(Method.GET, url, UpdateJson.class, handler);
    }

    public static AppUpdateRequest newRequest(Context context, APIResponseHandler<UpdateJson> handler) {
        final String locale = LanretraPreference.getDefaultLanguageCode(context);

        APIURLBuilder urlBuilder = new APIURLBuilder(context);
        urlBuilder.path("/api/app/update").language(locale);
        return new AppUpdateRequest(urlBuilder.toString(), handler);
    }
}

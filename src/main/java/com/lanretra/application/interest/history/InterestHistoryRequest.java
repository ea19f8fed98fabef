/*
 * Builds the GET request for an interest's history, which is parsed into InterestHistoryJson and
 * handed to the given handler. The private constructor leaves newRequest as the only way to create
 * one.
 */
package com.lanretra.application.interest.history;

import android.content.Context;

import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.json.InterestHistoryJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

import java.util.Locale;

public class InterestHistoryRequest extends DefaultAPIRequest<InterestHistoryJson> {

    private InterestHistoryRequest(String url, APIResponseHandler<InterestHistoryJson> responseHandler){
        super(Method.GET, url, InterestHistoryJson.class, responseHandler);
    }

    public static InterestHistoryRequest newRequest(Context context, int interestId, String languageCode, APIResponseHandler<InterestHistoryJson> responseHandler){
        APIURLBuilder builder = new APIURLBuilder(context);
        // Locale.US keeps the id in ASCII digits whatever the device locale, so 42 gives
        // "api/parties/42/history".
        builder.path(String.format(Locale.US, "api/parties/%d/history", interestId));
        builder.language(languageCode);

        InterestHistoryRequest request = new InterestHistoryRequest(builder.toString(), responseHandler);

        return request;
    }

}

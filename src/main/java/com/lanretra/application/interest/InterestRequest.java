/*
 * Builds an API request for one party's interest data and returns it parsed as InterestJson. The
 * static factory picks the URL path either by numeric id or by name, adds the language, and wraps
 * the caller's handler in InterestResponseHandler. That wrapper stores the response locally before
 * the caller's callback sees it.
 */
package com.lanretra.application.interest;

import android.content.Context;

import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.json.InterestJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

import java.util.Locale;

public class InterestRequest extends DefaultAPIRequest<InterestJson> {

    private InterestRequest(String url,
            APIResponseHandler<InterestJson> responseHandler) {
        super(0, url, InterestJson.class, responseHandler);
    }

    public static InterestRequest newRequest(
            Context context,
            int partyId,
            String partyName,
            String languageCode,
            APIResponseHandler<InterestJson> responseHandler) {
        LanretraInstanceData.getCurrentUsername(context);
        APIURLBuilder urlBuilder = new APIURLBuilder(context);

        // Look the party up by name only when no id is given
        if (partyName != null && partyId == 0) {
            urlBuilder.path(String.format("/api/parties/%s", partyName));

        } else {
            // Locale.US keeps the digits ASCII, so id 42 gives "/api/parties/42".
            urlBuilder.path(String.format(Locale.US, "/api/parties/%d", partyId));

        }

        urlBuilder.language(languageCode);

        // The caller's handler is not passed directly but wrapped.
        return new InterestRequest(urlBuilder.toString(),
                new InterestResponseHandler(responseHandler));
    }

}

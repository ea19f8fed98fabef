/*
 * Builds the join or leave call for one interest: the same URL is sent as POST to join and as
 * DELETE to leave. Its JoinInterestResponseHandler gets the current username, the interest id, the
 * direction and the home interest list cache key for the given language, so it can update local
 * data when the call ends.
 */
package com.lanretra.application.common.interest;

import android.content.Context;

import com.android.volley.Request;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.home.interest.HomeInterestListRequest;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.LanretraAPISimpleRequest;

import java.util.Locale;

public class JoinInterestRequest extends LanretraAPISimpleRequest
{
    private JoinInterestRequest(int method, String url, APIResponseHandler responseHandler)
    {
        super(method, url, responseHandler);
    }

    public static JoinInterestRequest newRequest(Context context, boolean isJoinRequest, int interestId, String languageCode, APIResponseHandler responseHandler) {
        final JoinInterestResponseHandler handler = new JoinInterestResponseHandler(context,
                LanretraInstanceData.getCurrentUsername(context),
                interestId,
                isJoinRequest,
                HomeInterestListRequest.getCacheKey(context, languageCode),
                responseHandler);
        final String url = new APIURLBuilder(context)
                .path(String.format(Locale.US, "/api/parties/%d/fandoms", interestId))
                .language(languageCode)
                .toString();

        return (isJoinRequest) ?
                new JoinInterestRequest(Request.Method.POST, url, handler) :
                new JoinInterestRequest(Request.Method.DELETE, url, handler);
    }

}

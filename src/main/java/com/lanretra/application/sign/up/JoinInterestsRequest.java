/*
 * Builds the POST request that joins the user to a set of parties through /api/me/parties. The
 * caller's handler is wrapped in one that parses the reply as an array. After its base onResponse,
 * the wrapper adds the number of returned elements to the cached user's parties_count, so the
 * local count follows the join without a refetch.
 */
package com.lanretra.application.sign.up;

import android.content.Context;

import com.android.volley.Request;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.json.AuthJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;
import com.lanretra.framework.network.PostRetryPolicy;

public class JoinInterestsRequest extends DefaultAPIRequest<Object[]> {

    private JoinInterestsRequest(String url, APIResponseHandler<Object[]> responseHandler) {
        super(Request.Method.POST, url, Object[].class, responseHandler);
        setRetryPolicy(new PostRetryPolicy());
    }

    public static JoinInterestsRequest newRequest(Context context, String partyIds,
                                                  APIResponseHandler<Object[]> responseHandler) {
        APIURLBuilder urlBuilder = new APIURLBuilder(context);
        urlBuilder.path("/api/me/parties");
        urlBuilder.appendParam("ids", partyIds);
        return new JoinInterestsRequest(urlBuilder.toString(), new APIResponseHandler<Object[]>(context, responseHandler){

            @Override
            public void onResponse(Object[] response) {
                super.onResponse(response);

                final Context context = getContext();
                // Nothing is updated when the reply is null or the context is no longer available.
                // Example: parties_count 1 plus a 3-element reply gives 4.
                if(response != null && context != null) {
                    AuthJson auth = LanretraInstanceData.getCurrentUser(context);
                    auth.parties_count += response.length;
                    // The count is stored back so later reads of the current user see it.
                    // LanretraSignUpActivity.hasJoinedInterests relies on this count being above
                    // 1.
                    LanretraInstanceData.setAuth(auth);
                }
            }
        });
    }
}

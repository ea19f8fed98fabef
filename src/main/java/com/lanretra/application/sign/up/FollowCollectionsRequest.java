/*
 * Builds the POST request that follows a set of collections for the signed-in user. The caller's
 * id string goes unchanged as the "ids" parameter to /api/me/collections, and the caller's handler
 * gets the response as it is.
 */
package com.lanretra.application.sign.up;

import android.content.Context;

import com.android.volley.Request;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.PostRetryPolicy;
import com.lanretra.framework.network.LanretraAPISimpleRequest;

public class FollowCollectionsRequest extends LanretraAPISimpleRequest {

    private FollowCollectionsRequest(String url, APIResponseHandler<Object> responseHandler) {
        super(Request.Method.POST, url, responseHandler);
        // POST requests here always use PostRetryPolicy, so repeat sends follow that policy rather
        // than Volley's default.
        setRetryPolicy(new PostRetryPolicy());
    }

    public static FollowCollectionsRequest newRequest(Context context, String collectionIds,
                                                      APIResponseHandler responseHandler) {
        APIURLBuilder urlBuilder = new APIURLBuilder(context);
        urlBuilder.path("/api/me/collections");
        urlBuilder.appendParam("ids", collectionIds);
        return new FollowCollectionsRequest(urlBuilder.toString(), responseHandler);
    }
}

/*
 * Creates the GET request for /api/auth on the selected server. It wraps the caller's handler in
 * AuthResponseHandler so a successful response is stored before the handler is called.
 */
package com.lanretra.application.common.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.lanretra.application.json.AuthJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

public class AuthRequest extends DefaultAPIRequest<AuthJson> {

    private AuthRequest(String url, APIResponseHandler<AuthJson> handler) {
        super(Method.GET, url, AuthJson.class, handler);
        // 6000 ms timeout and up to 5 retries; the backoff multiplier of 1 keeps every attempt at
        // 6000 ms.
        setRetryPolicy(new DefaultRetryPolicy(6000, 5, 1));
    }

    public static AuthRequest newRequest(Context context, APIResponseHandler<AuthJson> handler) {
        APIURLBuilder urlBuilder = new APIURLBuilder(context)
                .path("/api/auth");

        AuthResponseHandler responseHandler = new AuthResponseHandler(context, handler);
        return new AuthRequest(urlBuilder.toString(), responseHandler);
    }
}

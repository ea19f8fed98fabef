/*
 * Builds the POST that signs in to the Lanretra API with a social account and parses the reply as
 * AuthJson.
 */
package com.lanretra.application.helper.sns;

import android.content.Context;

import com.android.volley.Request;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.common.network.AuthResponseHandler;
import com.lanretra.application.json.AuthJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

public class SnsSignInRequest extends DefaultAPIRequest<AuthJson> {
    private SnsSignInRequest(String url, AuthResponseHandler listener) {
        super(Request.Method.POST, url, AuthJson.class, listener);
    }

    /**
     * The provider becomes the last path segment, so provider facebook gives api/auth/facebook.
     * The uid and email stay in the URL query rather than a body, and the caller's listener is
     * wrapped in an AuthResponseHandler.
     */
    public static SnsSignInRequest newRequest(Context context, String provider, String auth_email, String uid, APIResponseHandler<AuthJson> listener) {
        APIURLBuilder builder = new APIURLBuilder(context);
        builder.path("api/auth/" + provider);
        builder.appendParam("uid", uid);
        builder.appendParam("email", auth_email);
        return new SnsSignInRequest(builder.toString(), new AuthResponseHandler(context, listener));
    }
}

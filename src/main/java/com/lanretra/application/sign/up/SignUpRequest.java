/*
 * Builds the account-creation POST to /api/users/new. APIURLBuilder encodes the fields as a query,
 * and that encoded query becomes the request body, leaving the URL without them. The reply is
 * parsed as AuthJson and handled by an AuthResponseHandler that wraps the caller's handler.
 */
package com.lanretra.application.sign.up;

import android.content.Context;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.common.network.AuthResponseHandler;
import com.lanretra.application.json.AuthJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

public class SignUpRequest extends DefaultAPIRequest<AuthJson> {

    private final byte[] mBody;

    private SignUpRequest(String url, byte[] body, AuthResponseHandler responseHandler) {
        super(Request.Method.POST, url, AuthJson.class, responseHandler);
        mBody = body;
        // Volley's DefaultRetryPolicy with a 10000 ms timeout, one retry and multiplier 1.0. The
        // retry's timeout grows to 10000 + 10000 × 1.0 = 20000 ms, for two attempts at most.
        setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0F));
    }

    @Override
    public byte[] getBody() {
        // Returns the form bytes captured at construction, so each retry sends the same body.
        return mBody;
    }


    /**
     * Create a request for sign up
     */
    public static SignUpRequest newRequest(Context context, SignUpParam param,
                                           APIResponseHandler<AuthJson> responseHandler) {

        APIURLBuilder requestBuilder = new APIURLBuilder(context);
        requestBuilder.path("/api/users/new");

        requestBuilder.appendParam("username", param.username);
        requestBuilder.appendParam("password", param.password);
        requestBuilder.appendParam("email", param.email);
        requestBuilder.appendParam("time_zone", param.timezone);
        requestBuilder.appendParam("first_language", param.language);

        // The authentication fields are sent only when provider, uid and token are all non-null.
        // authentication[name] goes along even when the original username is null.
        if (param.provider != null && param.uid != null && param.token != null) {
            requestBuilder.appendParam("authentication[provider]", param.provider);
            requestBuilder.appendParam("authentication[uid]", param.uid);
            requestBuilder.appendParam("authentication[token]", param.token);
            requestBuilder.appendParam("authentication[name]", param.originalUserName);
        }

        // The fields go as the form body, so the password and tokens stay out of the URL.
        Uri uri = requestBuilder.build();
        // The URL keeps the path and drops the query. The encoded query string becomes the body
        // bytes.
        return new SignUpRequest(uri.buildUpon().clearQuery().toString(), uri.getEncodedQuery().getBytes(),
                new AuthResponseHandler(context, responseHandler));
    }
}

/*
 * Builds the POST request that signs a user in. newRequest resolves the auth URL, wraps the
 * caller's handler in an AuthResponseHandler and fills the form body, which Volley reads back
 * through getParams. The same typed value is sent as both username and email, alongside the
 * password.
 */
package com.lanretra.application.sign.in;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.common.network.AuthResponseHandler;
import com.lanretra.application.json.AuthJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

import java.util.HashMap;
import java.util.Map;

public class SignInRequest extends DefaultAPIRequest<AuthJson> {
    public static final String USERNAME = "username";
    public static final String EMAIL = "email";
    public static final String PASSWORD = "password";
    public static final String PATH = "/api/auth";

    /**
     * Filled only by newRequest after construction and returned as is by getParams.
     */
    private final Map<String, String> mBodyParams = new HashMap<String, String>();

    /**
     * Private, so requests are built only through newRequest, which also fills the body.
     */
    private SignInRequest(String url, AuthResponseHandler handler) {
        super(Request.Method.POST, url, AuthJson.class, handler);
        // Timeout 10 s, one retry, multiplier 1: Volley adds the timeout times the multiplier
        // before retrying, so the second attempt waits 20 s.
        setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1f));
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mBodyParams;
    }

    public static SignInRequest newRequest(Context context, String username, String password,
                                           APIResponseHandler<AuthJson> handler) {
        APIURLBuilder builder = new APIURLBuilder(context);
        builder.path(PATH);
        SignInRequest request = new SignInRequest(builder.toString(), new AuthResponseHandler(context, handler));
        request.mBodyParams.put(USERNAME, username);
        request.mBodyParams.put(EMAIL, username);
        request.mBodyParams.put(PASSWORD, password);
        return request;
    }
}

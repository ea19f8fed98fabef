/*
 * Builds the network calls that add or remove a user's push key. Both go to the same user-scoped
 * path; only registration is a POST that carries the key and its type as query parameters, while
 * removal is a DELETE with no parameters.
 */
package com.lanretra.application.notification;

import android.content.Context;

import com.android.volley.Request;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.PostRetryPolicy;
import com.lanretra.framework.network.LanretraAPISimpleRequest;

public class RegisterMobileKeyRequest extends LanretraAPISimpleRequest {
    private RegisterMobileKeyRequest(int method, String url, APIResponseHandler<Object> handler) {
        super(method, url, handler);
        // Every instance gets this retry policy, whether it is a register POST or an unregister
        // DELETE.
        setRetryPolicy(new PostRetryPolicy());
    }

    public static RegisterMobileKeyRequest newRegisterRequest(Context context, String username, String gcmKey, APIResponseHandler<Object> handler) {
        APIURLBuilder builder = new APIURLBuilder(context);
        // The username goes straight into the path, e.g. username ann gives
        // /api/users/ann/mobile_key.
        builder.path(String.format("/api/users/%s/mobile_key", username));
        builder.appendParam("type", "gcm");
        builder.appendParam("key", gcmKey);
        return new RegisterMobileKeyRequest(Request.Method.POST, builder.toString(), handler);
    }

    public static RegisterMobileKeyRequest newUnregisterRequest(Context context, String username) {
        APIURLBuilder builder = new APIURLBuilder(context);
        builder.path(String.format("/api/users/%s/mobile_key", username));
        // No handler is supplied, so the caller of this factory gets no callback for the result.
        return new RegisterMobileKeyRequest(Request.Method.DELETE, builder.toString(), null);
    }
}

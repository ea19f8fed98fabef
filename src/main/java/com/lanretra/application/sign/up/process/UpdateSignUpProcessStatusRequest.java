package com.lanretra.application.sign.up.process;

import android.content.Context;

import com.android.volley.Request;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.LanretraAPISimpleRequest;

/**
 * Stores on the server how far the signed-in user got in the guided sign-up ("done" once it is
 * finished); the answer needs no parsing.
 */
public class UpdateSignUpProcessStatusRequest extends LanretraAPISimpleRequest {

    private UpdateSignUpProcessStatusRequest(String url, APIResponseHandler<Object> handler) {
        // PUT with nothing to parse; the handler may be null.
        super(Request.Method.PUT, url, handler);
    }

    public static UpdateSignUpProcessStatusRequest newRequest(Context context, String status, APIResponseHandler<Object> handler) {
        APIURLBuilder urlBuilder = new APIURLBuilder(context);
        urlBuilder.path("/api/me/sign_up_process");
        // The status goes as a query parameter; the only value used in the sign-up activity is
        // "done".
        urlBuilder.appendParam("status", status);
        return new UpdateSignUpProcessStatusRequest(urlBuilder.toString(), handler);
    }
}

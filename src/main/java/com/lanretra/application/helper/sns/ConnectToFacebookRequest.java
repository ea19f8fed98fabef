/*
 * Builds the POST that links the signed-in account to Facebook on the Lanretra API. newRequest
 * reads the Facebook uid, access token and name from preferences, so they must be stored before it
 * is called. It puts them, with the provider, into a URL's query, then splits that URL into a bare
 * endpoint and a body.
 */
package com.lanretra.application.helper.sns;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.LanretraAPISimpleRequest;

public class ConnectToFacebookRequest extends LanretraAPISimpleRequest {

    /**
     * Encoded query text made by newRequest, returned unchanged as the POST body by getBody.
     */
    private final byte[] mBody;

    private ConnectToFacebookRequest(String url, byte[] body, APIResponseHandler listener) {
        super(Request.Method.POST, url, listener);
        mBody = body;
    }

    @Override
    public byte[] getBody() {
        return mBody;
    }

    public static ConnectToFacebookRequest newRequest(Context context, APIResponseHandler listener) {
        // Callers may pass null; a default handler with a null callback then takes its place.
        if (listener == null) {
            listener = new APIResponseHandler(context, null);
        }
        String fb_uid = LanretraPreference.getFbUID(context);
        String fb_token = LanretraPreference.getFbAccessToken(context);
        String fb_name = LanretraPreference.getFbUserName(context);

        APIURLBuilder builder = new APIURLBuilder(context);
        builder.path("/api/users/" + "facebook");
        builder.appendParam("authentication[uid]", fb_uid);
        builder.appendParam("authentication[token]", fb_token);
        builder.appendParam("authentication[name]", fb_name);
        builder.appendParam("authentication[provider]", "facebook");

        // The fields go as the form body, so the token stays out of the URL.
        Uri uri = builder.build();
        // For example, a built URI ending in
        // /api/users/facebook?authentication[uid]=…&authentication[provider]=facebook becomes the
        // URL ending in /api/users/facebook, with the still-encoded text after the question mark
        // as the body.
        return new ConnectToFacebookRequest(uri.buildUpon().clearQuery().toString(), uri.getEncodedQuery().getBytes(), listener);
    }
}

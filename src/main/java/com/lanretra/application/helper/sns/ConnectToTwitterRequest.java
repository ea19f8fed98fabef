/*
 * Builds the POST that links the signed-in account to Twitter on the Lanretra API. newRequest
 * reads the Twitter uid, token and user name from preferences, which must be set beforehand. It
 * then moves the encoded parameters from the URL into the request body.
 */
package com.lanretra.application.helper.sns;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.LanretraAPISimpleRequest;

public class ConnectToTwitterRequest extends LanretraAPISimpleRequest {

    /**
     * Encoded query text from newRequest, returned unchanged as the POST body.
     */
    private final byte[] mBody;

    private ConnectToTwitterRequest(String url, byte[] body, APIResponseHandler listener) {
        super(Request.Method.POST, url, listener);
        mBody = body;
    }

    @Override
    public byte[] getBody() {
        return mBody;
    }

    public static ConnectToTwitterRequest newRequest(Context context, APIResponseHandler listener) {
        // Callers may pass null; a default handler with a null callback then takes its place.
        if (listener == null) {
            listener = new APIResponseHandler(context, null);
        }

        final String uid = LanretraPreference.getTwitterUid(context);
        final String accessToken = LanretraPreference.getTwitterToken(context);
        final String name = LanretraPreference.getTwitterUsername(context);
        // One value serves as both the path segment and the provider field. String.format gives
        // /api/users/twitter, and authentication[provider] is sent as twitter.
        final String provider = "twitter";

        APIURLBuilder builder = new APIURLBuilder(context);
        builder.path(String.format("/api/users/%s", provider));
        builder.appendParam("authentication[uid]", uid);
        builder.appendParam("authentication[token]", accessToken);
        builder.appendParam("authentication[name]", name);
        builder.appendParam("authentication[provider]", provider);

        // The fields go as the form body, so the token stays out of the URL.
        Uri uri = builder.build();
        return new ConnectToTwitterRequest(uri.buildUpon().clearQuery().toString(), uri.getEncodedQuery().getBytes(), listener);
    }
}

/*
 * Builds the POST that links the signed-in account to Google+ on the Lanretra API, in the same way
 * as the Facebook and Twitter requests. newRequest reads the Google+ uid, token and name from
 * preferences, so those must be written first. It encodes them as query parameters, then sends
 * that query as the body of a POST to the bare path.
 */
package com.lanretra.application.helper.sns;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.LanretraAPISimpleRequest;

public class ConnectToGooglePlusRequest extends LanretraAPISimpleRequest {

    /**
     * Encoded query made by newRequest, returned unchanged as the body by getBody.
     */
    private final byte[] mBody;

    private ConnectToGooglePlusRequest(String url, byte[] body, APIResponseHandler listener) {
        super(Request.Method.POST, url, listener);
        mBody = body;
    }

    @Override
    public byte[] getBody() {
        return mBody;
    }

    public static ConnectToGooglePlusRequest newRequest(Context context, APIResponseHandler listener) {
        // A null listener becomes a default handler with a null callback, so callers may omit one.
        if (listener == null) {
            listener = new APIResponseHandler(context, null);
        }
        LanretraInstanceData.getCurrentUserAuthToken(context);

        String gp_uid = LanretraPreference.getGpUID(context);
        String gp_token = LanretraPreference.getGpToken(context);
        String gp_name = LanretraPreference.getGpUserName(context);

        // The Google+ resource under /api/users, as for Facebook and Twitter; DisconnectSNSRequest
        // deletes the same one.
        APIURLBuilder builder = new APIURLBuilder(context);
        builder.path("/api/users/" + "google_plus");
        builder.appendParam("authentication[uid]", gp_uid);
        builder.appendParam("authentication[token]", gp_token);
        builder.appendParam("authentication[name]", gp_name);
        // The provider value sent is google_oauth2, which differs from the google_plus path
        // segment above.
        builder.appendParam("authentication[provider]", "google_oauth2");

        // The fields go as the form body, so the token stays out of the URL.
        Uri uri = builder.build();
        // clearQuery keeps the scheme, host and path. getEncodedQuery keeps the fields
        // percent-encoded, and getBytes turns that text into the body bytes.
        return new ConnectToGooglePlusRequest(uri.buildUpon().clearQuery().toString(), uri.getEncodedQuery().getBytes(), listener);
    }
}

/*
 * Builds a request on /api/users/ plus the given authId with method code 3. The id is appended as
 * given, so "42" yields /api/users/42.
 */
package com.lanretra.application.setting.social;

import android.content.Context;

import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.LanretraAPISimpleRequest;

public class DisconnectSNSRequest extends LanretraAPISimpleRequest {

    private DisconnectSNSRequest(String url, APIResponseHandler listener) {
        super(3, url, listener);
    }

    public static DisconnectSNSRequest newRequest(Context context, String authId, APIResponseHandler listener) {
        // Without a listener a default String handler built from the context is used, so callers
        // may pass null.
        if (null == listener) {
            listener = new APIResponseHandler<String>(context, null);
        }
        APIURLBuilder builder = new APIURLBuilder(context);
        builder
        .path("/api/users/" + authId);

        return new DisconnectSNSRequest(builder.toString(), listener);
    }
}

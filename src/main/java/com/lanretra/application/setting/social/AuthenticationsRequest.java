/*
 * Builds a read request for the signed-in user's linked authentications at
 * /api/me/authentications. It decodes the body as a single AuthenticationsJson and hands it to the
 * supplied listener. The private constructor fixes the method code, so newInstance is the only way
 * to create one.
 */
package com.lanretra.application.setting.social;

import android.content.Context;

import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.json.AuthenticationsJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

public class AuthenticationsRequest extends DefaultAPIRequest<AuthenticationsJson> {

    private AuthenticationsRequest(String url, APIResponseHandler<AuthenticationsJson> listener) {
        super(0, url, AuthenticationsJson.class, listener);
    }

    public static AuthenticationsRequest newInstance(Context context, APIResponseHandler<AuthenticationsJson> listener) {
        APIURLBuilder builder = new APIURLBuilder(context);
        builder.path("/api/me/authentications");
        return new AuthenticationsRequest(builder.toString(), listener);
    }
}

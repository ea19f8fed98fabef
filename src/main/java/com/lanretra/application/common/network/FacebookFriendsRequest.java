/*
 * Creates a GET request for the friend list of the current user, parsed as a UserJson array. The
 * caller's handler is passed through unwrapped.
 */
package com.lanretra.application.common.network;

import android.content.Context;

import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.json.UserJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

public class FacebookFriendsRequest extends DefaultAPIRequest<UserJson[]> {

    private FacebookFriendsRequest(String url,
                                   APIResponseHandler<UserJson[]> handler) {
        super(Method.GET, url, UserJson[].class, handler);
    }

    public static FacebookFriendsRequest newRequest(Context context, APIResponseHandler<UserJson[]> handler) {

        String username = LanretraInstanceData.getCurrentUsername(context);

        APIURLBuilder urlBuilder = new APIURLBuilder(context);
        // path() replaces the base path. String.format turns a null username into the text "null",
        // e.g. /api/users/null/friends.
        urlBuilder.path(String.format("/api/users/%s/friends", username));

        return new FacebookFriendsRequest(urlBuilder.toString(), handler);
    }
}

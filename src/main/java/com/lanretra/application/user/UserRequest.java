/*
 * Fetches one user's profile by username. A wrapping handler writes the result into
 * LanretraProvider before passing it on, so by the time the caller's handler runs, the cached user
 * is already updated.
 */
package com.lanretra.application.user;

import android.content.Context;

import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.json.UserJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

/**
 * Loads one user's profile and stores it in LanretraProvider before the caller's handler runs.
 */
public class UserRequest extends DefaultAPIRequest<UserJson> {

    private UserRequest(String url, APIResponseHandler<UserJson> handler) {
        super(Method.GET, url, UserJson.class, handler);
    }

    public static UserRequest newRequest(Context context, String username, APIResponseHandler<UserJson> handler) {
        APIURLBuilder builder = new APIURLBuilder(context);
        // The username goes into the path as given.
        builder.path("/api/users/" + username);

        APIResponseHandler<UserJson> responseHandler = new APIResponseHandler<UserJson>(context, handler) {
            @Override
            public void onResponse(UserJson user) {
                // The insert comes first, so the caller's handler, invoked by super, already finds
                // the fresh user in the provider.
                LanretraProvider.insertUser(user);
                super.onResponse(user);
            }
        };
        return new UserRequest(builder.toString(), responseHandler);
    }
}

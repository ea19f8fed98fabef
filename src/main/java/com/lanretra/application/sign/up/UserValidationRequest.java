/*
 * Builds GET requests that ask /api/users/new/validation whether a username or an email is free.
 * Each request sends a single-entry map under the "user" parameter, so one field is checked per
 * call. Replies are cached for one minute, whatever the server's cache headers say.
 */
package com.lanretra.application.sign.up;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.framework.TimeHelper;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

import java.util.HashMap;
import java.util.Map;

public class UserValidationRequest extends DefaultAPIRequest<Object> {

    private UserValidationRequest(String url, APIResponseHandler<Object> responseHandler) {
        super(com.android.volley.Request.Method.GET, url, Object.class, responseHandler);
    }


    /**
     * Send a request to check whether given name is available.
     */
    public static UserValidationRequest newUsernameRequest(Context context, String username,
                                                           APIResponseHandler<Object> responseHandler) {
        APIURLBuilder requestBuilder = new APIURLBuilder(context);
        requestBuilder.path("/api/users/new/validation");

        Map<String, String> user = new HashMap<String, String>();
        user.put("username", username);
        // The map holds only the field being checked, so a username request never includes an
        // email and the reverse.
        requestBuilder.appendParam("user", user);


        UserValidationRequest request = new UserValidationRequest(requestBuilder.toString(), responseHandler);

        return request;
    }
    /**
     * Send a request to check whether given email is available.
     */
    public static UserValidationRequest newEmailRequest(Context context, String email,
                                                           APIResponseHandler<Object> responseHandler) {
        APIURLBuilder requestBuilder = new APIURLBuilder(context);
        requestBuilder.path("/api/users/new/validation");

        Map<String, String> user = new HashMap<String, String>();
        user.put("email", email);
        requestBuilder.appendParam("user", user);


        UserValidationRequest request = new UserValidationRequest(requestBuilder.toString(), responseHandler);

        return request;
    }

    /**
     * One minute cache
     */
    @Override
    protected Cache.Entry getCacheEntry(NetworkResponse networkResponse) {
        Cache.Entry entry = super.getCacheEntry(networkResponse);
        // softTtl and ttl both expire one minute after the response is stored, so a cached answer
        // is used without a network call until then. Example: a check at t and the same name again
        // at t+30 s is answered from cache; at t+90 s it goes to the network.
        entry.softTtl = System.currentTimeMillis() + TimeHelper.minutesToMillis(1);
        entry.ttl = System.currentTimeMillis() + TimeHelper.minutesToMillis(1);
        return entry;
    }
}

/*
 * Sends a PUT that points the signed-in user's profile image at an already uploaded image,
 * identified by its public id. The updated auth data is parsed and handed to the caller's handler.
 */
package com.lanretra.application.user;

import android.content.Context;

import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.json.AuthJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

/**
 * Sets the signed-in user's profile image to an uploaded Cloudinary image.
 */
public class UpdateAuthRequest extends DefaultAPIRequest<AuthJson> {

    private UpdateAuthRequest(String url, APIResponseHandler<AuthJson> handler) {
        super(Method.PUT, url, AuthJson.class, handler);
    }

    public static UpdateAuthRequest newRequest(Context context, String imagePublicId, APIResponseHandler<AuthJson> handler) {
        APIURLBuilder builder = new APIURLBuilder(context);
        builder.path("/api/auth");
        // The bracketed name nests the value under "user" in the request parameters.
        builder.appendParam("user[image_public_id]", imagePublicId);
        // Unlike UserRequest, no provider cache is updated here; storing the result is left to the
        // handler.
        return new UpdateAuthRequest(builder.toString(), handler);
    }
}

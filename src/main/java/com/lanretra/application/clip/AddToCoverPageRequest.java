/*
 * Builds the request that adds a card to the current user's cover page (POST) or removes it
 * (DELETE), on the same card URL. The wrapping response handler is created first. Its constructor
 * already updates the locally cached cover-page list, so the local change happens when the request
 * is built rather than when the server answers.
 */
package com.lanretra.application.clip;

import android.content.Context;

import com.android.volley.Request;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.LanretraAPISimpleRequest;

import java.util.Locale;

public class AddToCoverPageRequest extends LanretraAPISimpleRequest {
    private AddToCoverPageRequest(int method, String uri, APIResponseHandler handler) {
        super(method, uri, handler);
    }

    public static AddToCoverPageRequest newRequest(Context context, int cardId, boolean clip, APIResponseHandler handler) {
        String username = LanretraInstanceData.getCurrentUsername(context);
        String coverPageFilter = LanretraProvider.getCoverPageFilter(username);
        AddToCoverPageResponseHandler handler2 = new AddToCoverPageResponseHandler(context, coverPageFilter, cardId, clip, handler);

        APIURLBuilder builder = new APIURLBuilder(context);
        // For card 42 the path is /api/collections/cover_page/cards/42; Locale.US keeps the digits
        // ASCII.
        builder.path(String.format(Locale.US, "/api/collections/cover_page/cards/%d", cardId));

        if (clip) {
            return new AddToCoverPageRequest(Request.Method.POST, builder.toString(), handler2);
        } else {
            return new AddToCoverPageRequest(Request.Method.DELETE, builder.toString(), handler2);
        }
    }
}

/*
 * Builds an HTTP DELETE request for a single comment and wraps the caller's handler in a
 * DeleteCommentResponseHandler, which applies the deletion to locally stored data and undoes it on
 * error. Only the comment id goes into the URL; the card id is used only by that wrapping handler.
 */
package com.lanretra.application.card.comment;

import android.content.Context;

import com.android.volley.Request;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.LanretraAPISimpleRequest;

import java.util.Locale;

public class DeleteCommentRequest extends LanretraAPISimpleRequest {

    private DeleteCommentRequest(final String url, final APIResponseHandler handler) {
        super(Request.Method.DELETE, url, handler);
    }

    public static DeleteCommentRequest newRequest(final Context context,
            final int cardId, final int commentId, final APIResponseHandler handler) {
        final APIURLBuilder builder = new APIURLBuilder(context);
        // Locale.US keeps the %d digits ASCII whatever the device locale is, so the path stays
        // valid.
        builder.path(String.format(Locale.US, "/api/comments/%d", commentId));
        return new DeleteCommentRequest(builder.toString(),
                new DeleteCommentResponseHandler(context, cardId, commentId, handler));
    }

}

/*
 * Fetches one page of a card's comments sorted by likes and stores them in LanretraProvider's
 * popular comment list before handing the response on. Page 1 clears the card's stored popular
 * comments first, so a fresh load replaces the list and later pages add to it. After storing, it
 * notifies the card's comment list URI so content observers reload, and only then calls the
 * wrapped handler.
 */
package com.lanretra.application.card.comment;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.json.CommentJson;
import com.lanretra.application.json.CommentListJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

import java.util.Locale;

/**
 * 오로 인기 댓글 목록을 읽어온다.
 *
 */
public class PopularCommentsRequest extends DefaultAPIRequest<CommentListJson> {

    private PopularCommentsRequest(final String url, final APIResponseHandler<CommentListJson> handler) {
        super(Request.Method.GET, url, CommentListJson.class, handler);
    }

    public static PopularCommentsRequest newRequest(final Context context, final int cardId, final int page,
            final APIResponseHandler<CommentListJson> handler) {
        final APIURLBuilder builder = new APIURLBuilder(context);
        builder.path(String.format(Locale.US, "/api/cards/%d/comments", cardId));
        // Pages are numbered from 1; the handler below treats page 1 as the start of a new list.
        builder.appendParam("page", String.valueOf(page));
        builder.appendParam("order", "likes");

        return new PopularCommentsRequest(builder.toString(), new APIResponseHandler<CommentListJson>(context, handler) {

            @Override
            public void onResponse(final CommentListJson response) {
                // Only the first page clears the list. Page 2 and later append, so requesting page
                // 1 again rebuilds the list instead of duplicating it.
                if (page == 1) {
                    LanretraProvider.deletePopularComments(cardId);
                }
                for (final CommentJson commentJson : response.data) {
                    LanretraProvider.insertPopularComment(cardId, commentJson);
                }
                // Notifying the content resolver lets cursors on this URI pick up the rows just
                // inserted. This is skipped if the handler no longer has a context.
                final Uri commentListUri = LanretraProvider.getCommentListUri(cardId);
                final Context context = getContext();
                if (context != null) {
                    context.getContentResolver().notifyChange(commentListUri, null);
                }

                // super is called last, so the caller's handler runs only after the data is stored
                // and observers are notified.
                super.onResponse(response);
            }
        });
    }

}

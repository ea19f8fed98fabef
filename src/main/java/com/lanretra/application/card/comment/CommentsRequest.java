/*
 * Fetches up to 50 comments of a card, stores each one in LanretraProvider and notifies the
 * comment list URI so views over it can reload. Only then does it pass the array on via
 * super.onResponse.
 */
package com.lanretra.application.card.comment;

import android.content.Context;
import android.net.Uri;

import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.json.CommentJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

import java.util.Locale;

public class CommentsRequest extends DefaultAPIRequest<CommentJson[]> {
	
	private static final int COMMENT_COUNT = 50;

	private CommentsRequest(String url,
			APIResponseHandler<CommentJson[]> responseHandler) {
		super(Method.GET, url, CommentJson[].class, responseHandler);
	}
	
    public static CommentsRequest newRequest(Context context, final int cardId, int before, APIResponseHandler<CommentJson[]> responseHandler) {
        APIURLBuilder builder = new APIURLBuilder(context);
        // Card 7 with before 120 gives /api/cards/7/comments with count=50 and before=120 added as
        // parameters.
        builder.path(String.format(Locale.US, "/api/cards/%d/comments", cardId));
        builder.appendParam("count", String.valueOf(COMMENT_COUNT));
        builder.appendParam("before", String.valueOf(before));
        
    	return new CommentsRequest(builder.toString(), new APIResponseHandler<CommentJson[]>(context, responseHandler) {
			@Override
			public void onResponse(CommentJson[] comments) {
				for (CommentJson comment : comments) {
					LanretraProvider.insertRecentComment(cardId, comment);
				}

				Uri uri = LanretraProvider.getCommentListUri(cardId);
				Context context = getContext();
				if (context != null) {
					// The notify runs even when the array is empty, and is skipped if the context
					// is gone.
					context.getContentResolver().notifyChange(uri, null);
				}
				
				super.onResponse(comments);
			}
		});
    }

}

/*
 * Likes or unlikes a comment: a POST to the comment's likes path likes it, a DELETE unlikes it.
 * The handler flips the stored comment's liked flag and like count in onReady and flips them back
 * in onErrorResponse, each after calling the base method.
 */
package com.lanretra.application.card.comment;

import android.content.Context;

import com.android.volley.VolleyError;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.json.CommentJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.LanretraAPISimpleRequest;

import java.util.Locale;

public class CommentLikeRequest extends LanretraAPISimpleRequest {

	private CommentLikeRequest(int method, String url, APIResponseHandler<Object> responseHandler) {
		super(method, url, responseHandler);
	}
	
	public static CommentLikeRequest newRequest(Context context, int cardId, int commentId, boolean like) {
		APIURLBuilder builder = new APIURLBuilder(context);
		builder.path(String.format(Locale.US, "/api/comments/%d/likes", commentId));
		
		CommentJson comment = LanretraProvider.getComment(cardId, commentId);
		int method = like ? Method.POST : Method.DELETE;
		
		return new CommentLikeRequest(method, builder.toString(), new CommentLikeResponseHandler(context, comment));
	}
	
	private static class CommentLikeResponseHandler extends APIResponseHandler<Object> {
		
		private CommentJson mComment;
		
		private final boolean mLike;

		private CommentLikeResponseHandler(Context context, CommentJson comment) {
			super(context);
			mComment = comment;
			// The direction comes from the stored comment, not from the like argument. For
			// example, liked false and likes_count 3 give mLike true; onReady then makes the
			// comment liked with 4, and an error restores unliked with 3.
			mLike = !mComment.liked;
		}
		
		@Override
		public void onErrorResponse(VolleyError error) {
			super.onErrorResponse(error);
			
			mComment.liked = !mLike;
			if (mLike) {
				mComment.likes_count--;
			}
			else {
				mComment.likes_count++;
			}
		}

		@Override
		public void onReady() {
			super.onReady();
			
			mComment.liked = mLike;
			if (mLike) {
				mComment.likes_count++;
			}
			else {
				mComment.likes_count--;
			}
		}
	}
}

/*
 * Keeps the locally stored comments of one card in step with an add-comment request. onReady
 * inserts the placeholder and raises the card's comment count. onResponse swaps the placeholder
 * for the server's comment, while onErrorResponse lowers the count and deletes the placeholder.
 * Each path posts an UpdateCardEvent asynchronously and then calls the base handler.
 */
package com.lanretra.application.card.comment;

import android.content.Context;
import android.net.Uri;

import com.android.volley.VolleyError;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.card.UpdateCardEvent;
import com.lanretra.application.json.CardJson;
import com.lanretra.application.json.CommentJson;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

public class AddCommentResponseHandler extends APIResponseHandler<CommentJson> {
	
	private int mCardId = -1;
	private CommentJson.FakeCommentJson mCommentF = null;

	public AddCommentResponseHandler(Context context, int cardId, CommentJson.FakeCommentJson commentF, APIResponseHandler<CommentJson> responseHandler) {
		super(context, responseHandler);
		
		mCardId = cardId;
		mCommentF = commentF;
	}
	
	/**
	 * Appends to the end of the card's recent comments and notifies observers of the comment list
	 * URI so cursors over it can reload; the notify is skipped once the context is gone.
	 */
	private void addComment(CommentJson comment) {
		LanretraProvider.insertRecentCommentLast(mCardId, comment);
		
		Uri uri = LanretraProvider.getCommentListUri(mCardId);
		Context context = getContext();
		if (context != null) {
			context.getContentResolver().notifyChange(uri, null);
		}
	}
	
	private void removeComment(CommentJson.FakeCommentJson comment) {
		LanretraProvider.deleteComment(mCardId, comment);
	}
	
	/**
	 * Changes comments_count on the CardJson that LanretraProvider.getCard returns, e.g. 4 with a
	 * diff of 1 becomes 5, and 5 with -1 returns to 4.
	 */
	private void updateCommentCount(int countDiff) {
		CardJson card = LanretraProvider.getCard(mCardId);
		try {
			card.comments_count += countDiff;
		}
		catch (NumberFormatException e) {
		}
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		updateCommentCount(-1);
		removeComment(mCommentF);
		
		final UpdateCardEvent event = new UpdateCardEvent(mCardId);
		LanretraEventBus.getInstance().postAsync(event);
		
		super.onErrorResponse(error);
	}
	
	@Override
	public void onReady() {
		updateCommentCount(1);
		if (mCommentF != null) {
			addComment(mCommentF);
		}
		
		final UpdateCardEvent event = new UpdateCardEvent(mCardId);
		LanretraEventBus.getInstance().postAsync(event);
		
		super.onReady();
	}

	@Override
	public void onResponse(CommentJson comment) {
		removeComment(mCommentF);
		addComment(comment);
		
		final UpdateCardEvent event = new UpdateCardEvent(mCardId);
		LanretraEventBus.getInstance().postAsync(event);
		
		super.onResponse(comment);
	}

}

/*
 * Applies a comment deletion to locally stored data ahead of the server result. In onReady it
 * lowers the cached card's comment count by one and removes the comment from LanretraProvider,
 * keeping the removed copy. In onErrorResponse it raises the count again and reinserts that copy.
 * Both paths post an UpdateCardEvent asynchronously so anything showing the card can refresh.
 */
package com.lanretra.application.card.comment;

import android.content.Context;

import com.android.volley.VolleyError;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.card.UpdateCardEvent;
import com.lanretra.application.json.CardJson;
import com.lanretra.application.json.CommentJson;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

/**
 * 사용자가 올린 댓글을 삭제한다.
 *
 */
public class DeleteCommentResponseHandler extends APIResponseHandler {

    private int mCardId = -1;

    private int mCommentId = -1;

    /**
     * The copy returned by the provider when the comment is removed. It stays null until
     * deleteComment runs, or if the provider returns null, and in that case the rollback reinserts
     * nothing.
     */
    private CommentJson mRemovedComment = null;

    public DeleteCommentResponseHandler(final Context context, final int cardId, final int commentId,
            final APIResponseHandler handler) {
        super(context, handler);
        this.mCardId = cardId;
        this.mCommentId = commentId;
    }

    /**
     * 해당 댓글을 삭제 한다.
     */
    private void deleteComment() {
        this.mRemovedComment = LanretraProvider.deleteComment(this.mCardId, this.mCommentId);
    }

    /**
     * 삭제된 댓글을 원장 되돌린다.
     */
    private void rollbackDeletedComment() {
        if (this.mRemovedComment != null) {
            LanretraProvider.insertRecentComment(this.mCardId, this.mRemovedComment);
        }
    }

    /**
     * Changes the cached CardJson in place rather than a copy, and does nothing if the card is not
     * cached. For example, a count of 5 becomes 4 in onReady and goes back to 5 on error.
     */
    private void updateCommentCount(final int incrementValue) {
        final CardJson cardJson = LanretraProvider.getCard(this.mCardId);
        if (cardJson != null) {
            cardJson.comments_count += incrementValue;
        }
    }

    @Override
    public void onErrorResponse(final VolleyError error) {
        super.onErrorResponse(error);
        // Undoes onReady in reverse: the count is restored first, then the removed comment is put
        // back, then listeners are told.
        updateCommentCount(+1);
        rollbackDeletedComment();
        LanretraEventBus.getInstance().postAsync(new UpdateCardEvent(this.mCardId));
    }

    @Override
    public void onReady() {
        super.onReady();
        // The count is lowered before the comment is removed, and the event is posted last so
        // listeners see both changes.
        updateCommentCount(-1);
        deleteComment();
        LanretraEventBus.getInstance().postAsync(new UpdateCardEvent(this.mCardId));
    }

}

/*
 * Immutable holder of a card id, a comment id and a like flag, all final.
 */
package com.lanretra.application.events;

public class CommentLikeEvent {
    public final int mCardId;
    public final int mCommentId;
    public final boolean mLike;

    public CommentLikeEvent(int cardId, int commentId, boolean like) {
        mCardId = cardId;
        mCommentId = commentId;
        mLike = like;
    }
}

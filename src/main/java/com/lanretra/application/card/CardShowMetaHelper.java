/*
 * Copies a card's view, like, clipping and comment counts into four TextViews found once in the
 * constructor. Each update() call reads the card again from LanretraProvider. The selected state
 * of the like and clipping views shows whether the user liked or clipped the card.
 */
package com.lanretra.application.card;

import android.view.View;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.json.CardJson;

public class CardShowMetaHelper {
    private final int mCardId;
    private final TextView mViewCountView;
    private final TextView mLikeCountView;
    private final TextView mClippingCountView;
    private final TextView mCommentCountView;

    /**
     * The given view must contain all four ids; the lookups happen only here, so the helper stays
     * tied to that view.
     */
    public CardShowMetaHelper(View view, int cardId) {
        mCardId = cardId;
        mViewCountView = (TextView) view.findViewById(R.id.card_view_count);
        mLikeCountView = (TextView) view.findViewById(R.id.card_like_count);
        mClippingCountView = (TextView) view.findViewById(R.id.card_clipping_count);
        mCommentCountView = (TextView) view.findViewById(R.id.card_comment_count);
    }

    private void updateCardClippingCount(String count, boolean clipped) {
        mClippingCountView.setText(count);
        mClippingCountView.setSelected(clipped);
    }

    /**
     * The comment count is an int and is turned into text here, while the other counts already
     * arrive as strings.
     */
    private void updateCardCommentCount(int count) {
        mCommentCountView.setText(String.valueOf(count));
    }

    private void updateCardLikesCount(String count, boolean like) {
        mLikeCountView.setText(count);
        mLikeCountView.setSelected(like);
    }

    private void updateCardViewCount(String count) {
        mViewCountView.setText(count);
    }

    /**
     * Nothing is cached, so call this again whenever the card's data in LanretraProvider changes.
     */
    public void update() {
        final CardJson cardJson = LanretraProvider.getCard(mCardId);
        updateCardViewCount(cardJson.view_count);
        updateCardLikesCount(cardJson.likes_count, cardJson.liked);
        updateCardClippingCount(cardJson.clippings_count, cardJson.clipped);
        updateCardCommentCount(cardJson.comments_count);
    }
}

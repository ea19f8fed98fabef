/*
 * Applies a like or unlike to the stored card as soon as the handler is built and posts an update
 * event. If the request fails, it writes the opposite status back and posts again.
 */
package com.lanretra.application.common.network;

import android.content.Context;

import com.android.volley.VolleyError;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.card.UpdateCardEvent;
import com.lanretra.application.json.CardJson;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

public class LikeCardResponseHandler extends APIResponseHandler<CardJson> {

    private int mCardId = -1;
    private boolean mIsLike = false;

    public LikeCardResponseHandler(Context context, int cardId, boolean isLike, APIResponseHandler<CardJson> handler) {
        super(context, handler);
        mCardId = cardId;
        mIsLike = isLike;

        // Runs at construction, not on response, so merely creating the handler already changes
        // the stored status.
        LanretraProvider.updateCardLikeStatus(mCardId, mIsLike);
        LanretraEventBus.getInstance().postAsync(new UpdateCardEvent(mCardId));
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Roll back the optimistic like status change
        LanretraProvider.updateCardLikeStatus(mCardId, !mIsLike);
        LanretraEventBus.getInstance().postAsync(new UpdateCardEvent(mCardId));

        super.onErrorResponse(volleyError);
    }
}

/*
 * Asks for more comments on one card; getArgs puts only the card id into a new Bundle under
 * "card_id".
 */
package com.lanretra.application.events.card;

import android.os.Bundle;

import com.lanretra.application.events.common.IGetArgs;

public class ShowMoreCommentEvent implements IGetArgs {
    public final int cardId;

    public ShowMoreCommentEvent(int cardId) {
        this.cardId = cardId;
    }

    @Override
    public Bundle getArgs() {
        Bundle args = new Bundle();
        args.putInt("card_id", cardId);
        return args;
    }
}

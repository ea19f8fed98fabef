/*
 * Fragment request fixed to REPLACE rather than ADD, passing only the card id under card_id.
 */
package com.lanretra.application.events.activity_events;

import android.os.Bundle;

public class ShowEditCardEvent extends ShowFragmentEvent {

    private final int mCardId;

    public ShowEditCardEvent(int cardId) {
        super(Type.REPLACE);
        mCardId = cardId;
    }

    @Override
    public Bundle getArgs() {
        Bundle b = new Bundle();
        b.putInt("card_id", mCardId);

        return b;
    }
}

/*
 * Fragment request carrying a card id and title, with the show type chosen by the caller.
 */
package com.lanretra.application.events.activity_events;

import android.os.Bundle;

public class ShowCardEvent extends ShowFragmentEvent {

    private final int mCardId;

    private final String mCardTitle;

    public ShowCardEvent(int id, Type type) {
        // The id-only form stores an empty title rather than null.
        this(id, "", type);
    }

    public ShowCardEvent(int id, String text, Type type) {
        super(type);
        mCardId = id;
        mCardTitle = text;
    }

    @Override
    public Bundle getArgs() {
        Bundle b = new Bundle();

        b.putInt("card_id", mCardId);
        b.putString("card_title", mCardTitle);

        return b;
    }
}

/*
 * ADD-type fragment request packing a card id and a show_load flag into a fresh Bundle.
 */
package com.lanretra.application.events.activity_events;

import android.os.Bundle;

public class ShowClipCardEvent extends ShowFragmentEvent {

    private int mCardId = 0;
    private boolean mShowLoad = false;

    /**
     * The show argument becomes mShowLoad, which getArgs writes under show_load.
     */
    public ShowClipCardEvent(int id, boolean show) {
        super(Type.ADD);
        mCardId = id;
        mShowLoad = show;
    }

    @Override
    public Bundle getArgs() {
        Bundle b = new Bundle();

        b.putInt("card_id", mCardId);
        b.putBoolean("show_load", mShowLoad);

        return b;
    }
}

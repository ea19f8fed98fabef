/*
 * ADD-type fragment request with an immutable interest id, title and language code.
 */
package com.lanretra.application.events.activity_events;

import android.os.Bundle;

public class ShowInterestHistoryEvent extends ShowFragmentEvent {

    public final int interestId;
    public final String interestTitle;
    public final String languageCode;

    public ShowInterestHistoryEvent(int id, String interestTitle, String languageCode) {
        super(Type.ADD);
        interestId = id;
        this.interestTitle = interestTitle;
        this.languageCode = languageCode;
    }

    @Override
    public Bundle getArgs() {
        // Unlike the interest-opening request, every key is written even when null, using the same
        // party_ prefixed names.
        Bundle b = new Bundle();

        b.putInt("party_id", interestId);
        b.putString("party_title", interestTitle);
        b.putString("language_code", languageCode);

        return b;
    }
}

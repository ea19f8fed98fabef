/*
 * ADD-type fragment request identifying an interest either by id or by title, plus an optional
 * sort option; getArgs writes only the values that are set.
 */
package com.lanretra.application.events.activity_events;

import android.os.Bundle;

public class ShowInterestEvent extends ShowFragmentEvent {

    public int interestId = 0;
    public String interestTitle = null;
    public String interestSortOption = null;

    public ShowInterestEvent(int id, String sort) {
        super(Type.ADD);
        interestId = id;
        interestSortOption = sort;
    }

    public ShowInterestEvent(String interestTitle, String sort) {
        super(Type.ADD);
        this.interestTitle = interestTitle;
        interestSortOption = sort;
    }

    @Override
    public Bundle getArgs() {
        Bundle b = new Bundle();

        // Zero or negative ids are omitted, so the title-only constructor leaves party_id out; for
        // example, id 5 adds party_id 5.
        if (interestId > 0) {
            b.putInt("party_id", interestId);
        }
        if (interestTitle != null) {
            b.putString("party_title", interestTitle);
        }
        if (interestSortOption != null) {
            b.putString("party_sort", interestSortOption);
        }

        return b;
    }
}

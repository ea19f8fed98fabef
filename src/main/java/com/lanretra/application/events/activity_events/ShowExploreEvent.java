/*
 * Fragment request with a caller-chosen type that passes an explore id and title under keyword_id
 * and keyword_title.
 */
package com.lanretra.application.events.activity_events;

import android.os.Bundle;

public class ShowExploreEvent extends ShowFragmentEvent {

    /**
     * The -1 default is always replaced by the constructor's id.
     */
    public int exploreId = -1;
    public String title = null;

    public ShowExploreEvent(int id, String title, Type type) {
        super(type);
        exploreId = id;
        this.title = title;
    }

    @Override
    public Bundle getArgs() {
        Bundle b = new Bundle();

        b.putInt("keyword_id", exploreId);
        b.putString("keyword_title", title);

        return b;
    }
}

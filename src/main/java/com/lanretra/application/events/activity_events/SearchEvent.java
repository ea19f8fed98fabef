/*
 * Fragment-show request that carries a search query and a search type, handing both to the
 * receiver as a Bundle through getArgs.
 */
package com.lanretra.application.events.activity_events;

import android.os.Bundle;

public class SearchEvent extends ShowFragmentEvent {

    public enum SearchType {
        CARD,
        COLLECTION,
        INTEREST
    }

    private final String mSearchQuery;
    private SearchType mSearchType = null;

    public SearchEvent(String query, SearchType type, Type showingType) {
        super(showingType);
        mSearchQuery = query;
        mSearchType = type;
        // A null type falls back to CARD, so getArgs never serializes a null search type.
        if (mSearchType == null) {
            mSearchType = SearchType.CARD;
        }
    }

    @Override
    public Bundle getArgs() {
        Bundle b = new Bundle();
        b.putString("search_query", mSearchQuery);
        b.putSerializable("search_type", mSearchType);

        return b;
    }
}

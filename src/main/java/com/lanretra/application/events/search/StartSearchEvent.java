package com.lanretra.application.events.search;

import com.lanretra.application.events.activity_events.SearchEvent;

/**
 * Reaches every search tab; only the tab of this type starts its search.
 */
public class StartSearchEvent {

    /**
     * Tabs of any other type ignore the event.
     */
    public final SearchEvent.SearchType type;

    public StartSearchEvent(SearchEvent.SearchType type) {
        this.type = type;
    }
}

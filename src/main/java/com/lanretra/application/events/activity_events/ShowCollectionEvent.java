/*
 * Fragment request with a caller-chosen show type that passes a collection id and title as Bundle
 * arguments.
 */
package com.lanretra.application.events.activity_events;

import android.os.Bundle;

public class ShowCollectionEvent extends ShowFragmentEvent {

    public final int collectionId;
    public final String collectionTitle;

    public ShowCollectionEvent(int id, Type type) {
        // Omitting the title stores an empty string, so collection_title is set for this form.
        this(id, "", type);
    }

    public ShowCollectionEvent(int id, String collectionTitle, Type type) {
        super(type);
        this.collectionId = id;
        this.collectionTitle = collectionTitle;
    }

    @Override
    public Bundle getArgs() {
        Bundle b = new Bundle();

        b.putInt("collection_id", collectionId);
        b.putString("collection_title", collectionTitle);

        return b;
    }
}

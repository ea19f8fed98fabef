/*
 * ADD-type fragment request whose getArgs adds the collection id under collection_id to the base
 * Bundle.
 */
package com.lanretra.application.events.activity_events;

import android.os.Bundle;

public class ShowCollectionFollowersEvent extends ShowFragmentEvent {
    private int mCollectionId;

    public ShowCollectionFollowersEvent(int collectionId) {
        super(Type.ADD);
        mCollectionId = collectionId;
    }

    @Override
    public Bundle getArgs() {
        Bundle b = super.getArgs();
        b.putInt("collection_id", mCollectionId);

        return b;
    }
}

/*
 * Mutable holder of a collection id and a liked flag, both set by the constructor.
 */
package com.lanretra.application.events.activity_events;

public class LikeCollectionEvent {

    public int collectionId = 0;
    public boolean liked = false;

    public LikeCollectionEvent(int collectionId, boolean liked) {
        this.collectionId = collectionId;
        this.liked = liked;
    }
}

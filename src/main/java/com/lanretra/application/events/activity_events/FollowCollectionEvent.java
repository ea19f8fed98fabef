/*
 * Mutable holder of a collection id and a followed flag; the constructor overwrites both field
 * defaults.
 */
package com.lanretra.application.events.activity_events;

public class FollowCollectionEvent {

    public int collectionId = 0;
    public boolean followed = false;

    public FollowCollectionEvent(int collectionId, boolean followed) {
        this.collectionId = collectionId;
        this.followed = followed;
    }
}

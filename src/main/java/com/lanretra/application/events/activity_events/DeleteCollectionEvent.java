/*
 * Immutable pair of a collection id and a flag saying whether that collection has contents.
 */
package com.lanretra.application.events.activity_events;

public class DeleteCollectionEvent {
    public final int collectionId;
    public final boolean hasContents;

    public DeleteCollectionEvent(int collectionId, boolean hasContents) {
        this.collectionId = collectionId;
        this.hasContents = hasContents;
    }
}

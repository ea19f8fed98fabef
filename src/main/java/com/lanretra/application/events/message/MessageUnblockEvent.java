package com.lanretra.application.events.message;

/**
 * Asks to unblock messages from the user with this id.
 */
public class MessageUnblockEvent {

    /**
     * A user id, not the id of a message or room.
     */
    public final int userId;

    public MessageUnblockEvent(int userId) {
        this.userId = userId;
    }
}

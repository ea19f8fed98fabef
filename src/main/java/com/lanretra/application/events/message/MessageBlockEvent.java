package com.lanretra.application.events.message;

/**
 * Asks to block messages from the user with this id.
 */
public class MessageBlockEvent {

    /**
     * A user id, not the id of a message or room.
     */
    public final int userId;

    public MessageBlockEvent(int userId) {
        this.userId = userId;
    }
}

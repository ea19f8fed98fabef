package com.lanretra.application.events.message;

/**
 * Asks to delete (or leave) the message room with this preview id.
 */
public class MessagePreviewDeleteEvent {

    /**
     * A message preview (room) id, not the id of a single message.
     */
    public final int messagePreviewId;

    public MessagePreviewDeleteEvent(int messagePreviewId) {
        this.messagePreviewId = messagePreviewId;
    }
}

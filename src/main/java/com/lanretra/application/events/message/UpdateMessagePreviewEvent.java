package com.lanretra.application.events.message;

/**
 * Tells listeners that the message previews (and their unread count) changed.
 */
public class UpdateMessagePreviewEvent {
}

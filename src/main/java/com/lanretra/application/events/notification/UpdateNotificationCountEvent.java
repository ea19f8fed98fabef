package com.lanretra.application.events.notification;

/**
 * Carries the new number of unread notifications.
 */
public class UpdateNotificationCountEvent {

    /**
     * The total to show, which replaces the old count rather than adding to it.
     */
    public final int count;

    public UpdateNotificationCountEvent(int count) {
        this.count = count;
    }
}

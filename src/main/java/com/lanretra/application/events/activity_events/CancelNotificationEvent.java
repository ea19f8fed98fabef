/*
 * Immutable holder of one int id, fixed at construction.
 */
package com.lanretra.application.events.activity_events;

public class CancelNotificationEvent {
    public final int id;

    public CancelNotificationEvent(int id) {
        this.id = id;
    }
}

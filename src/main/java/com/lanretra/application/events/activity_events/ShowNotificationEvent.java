/*
 * Immutable pair of a notification id and an Android Notification, both stored as given.
 */
package com.lanretra.application.events.activity_events;

import android.app.Notification;

public class ShowNotificationEvent {
    public final int id;
    public final Notification notification;

    public ShowNotificationEvent(int id, Notification notification) {
        this.id = id;
        this.notification = notification;
    }
}

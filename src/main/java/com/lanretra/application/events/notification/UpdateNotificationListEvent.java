package com.lanretra.application.events.notification;

/**
 * Asks the notification list to reload.
 */
public class UpdateNotificationListEvent {
}

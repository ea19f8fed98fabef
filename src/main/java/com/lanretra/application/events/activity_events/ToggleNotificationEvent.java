/*
 * Fragment request with no data that always uses Type.ADD and inherits getArgs unchanged.
 */
package com.lanretra.application.events.activity_events;

public class ToggleNotificationEvent extends ShowFragmentEvent {

    public ToggleNotificationEvent() {
        super(Type.ADD);
    }
}

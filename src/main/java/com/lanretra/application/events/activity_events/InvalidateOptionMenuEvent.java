/*
 * Stateless marker type with only an empty no-argument constructor.
 */
package com.lanretra.application.events.activity_events;

public class InvalidateOptionMenuEvent {

    public InvalidateOptionMenuEvent() {
    }
}

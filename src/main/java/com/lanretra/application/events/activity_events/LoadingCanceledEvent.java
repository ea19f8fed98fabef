/*
 * Stateless marker type with no fields and an empty constructor.
 */
package com.lanretra.application.events.activity_events;

public class LoadingCanceledEvent {

    public LoadingCanceledEvent() {
    }
}

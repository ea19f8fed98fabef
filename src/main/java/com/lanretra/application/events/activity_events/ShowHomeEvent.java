/*
 * Argument-free fragment request using the CLEAR_ALL show type.
 */
package com.lanretra.application.events.activity_events;

public class ShowHomeEvent extends ShowFragmentEvent {
    public ShowHomeEvent() {
        super(Type.CLEAR_ALL);
    }
}

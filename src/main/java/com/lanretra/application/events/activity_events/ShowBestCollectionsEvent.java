/*
 * Argument-free fragment request using CLEAR_ALL and the base class's empty Bundle.
 */
package com.lanretra.application.events.activity_events;

public class ShowBestCollectionsEvent extends ShowFragmentEvent {
    public ShowBestCollectionsEvent() {
        super(Type.CLEAR_ALL);
    }
}

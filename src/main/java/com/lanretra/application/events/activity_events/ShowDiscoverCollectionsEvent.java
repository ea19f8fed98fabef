/*
 * ADD-type fragment request with no arguments beyond the base class's empty Bundle.
 */
package com.lanretra.application.events.activity_events;

public class ShowDiscoverCollectionsEvent extends ShowFragmentEvent {
    public ShowDiscoverCollectionsEvent() {
        super(Type.ADD);
    }
}

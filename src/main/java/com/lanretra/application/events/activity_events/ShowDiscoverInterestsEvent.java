/*
 * Argument-free fragment request fixed to the ADD show type.
 */
package com.lanretra.application.events.activity_events;

public class ShowDiscoverInterestsEvent extends ShowFragmentEvent {
    public ShowDiscoverInterestsEvent() {
        super(Type.ADD);
    }
}

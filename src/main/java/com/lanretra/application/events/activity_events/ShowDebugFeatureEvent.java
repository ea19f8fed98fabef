/*
 * Stateless marker type; it does not extend the fragment request base.
 */
package com.lanretra.application.events.activity_events;

public class ShowDebugFeatureEvent {

    public ShowDebugFeatureEvent() {
    }
}

/*
 * Holds one public, non-final enable flag that can be reassigned after construction.
 */
package com.lanretra.application.events.activity_events;

public class DrawerEnableEvent {
    public boolean enable;

    public DrawerEnableEvent(boolean enable) {
        this.enable = enable;
    }
}

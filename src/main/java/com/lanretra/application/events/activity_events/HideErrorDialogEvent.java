/*
 * Immutable holder of a dialog tag string, stored as given.
 */
package com.lanretra.application.events.activity_events;

public class HideErrorDialogEvent {
    public final String tag;

    public HideErrorDialogEvent(String tag) {
        this.tag = tag;
    }
}

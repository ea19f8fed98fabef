/*
 * Fragment request with CLEAR_ALL and the base class's empty arguments.
 */
package com.lanretra.application.events.activity_events;

public class ShowMessagePreviewEvent extends ShowFragmentEvent {

    public ShowMessagePreviewEvent() {
        super(Type.CLEAR_ALL);
    }
}

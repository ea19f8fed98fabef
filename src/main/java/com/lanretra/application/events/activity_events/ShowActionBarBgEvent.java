/*
 * Immutable holder of one show flag, exposed as isShow.
 */
package com.lanretra.application.events.activity_events;

public class ShowActionBarBgEvent {
    public final boolean isShow;

    public ShowActionBarBgEvent(boolean show) {
        isShow = show;
    }
}

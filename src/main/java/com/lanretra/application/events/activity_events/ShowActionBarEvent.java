/*
 * Immutable single-flag holder; isShow records the constructor's show argument.
 */
package com.lanretra.application.events.activity_events;

public class ShowActionBarEvent {
    public final boolean isShow;

    public ShowActionBarEvent(boolean show) {
        isShow = show;
    }
}

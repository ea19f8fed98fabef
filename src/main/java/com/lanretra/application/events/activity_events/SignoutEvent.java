/*
 * Signals sign-out; the no-argument form sets isAdmin to false.
 */
package com.lanretra.application.events.activity_events;

public class SignoutEvent {
    public final boolean isAdmin;

    public SignoutEvent() {
        this(false);
    }

    public SignoutEvent(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }
}

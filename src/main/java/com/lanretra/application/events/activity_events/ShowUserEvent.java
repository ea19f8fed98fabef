/*
 * Asks for a user fragment in the given mode, identified by numeric id, by username or by both.
 */
package com.lanretra.application.events.activity_events;

import android.os.Bundle;

public class ShowUserEvent extends ShowFragmentEvent {

    public final int userId;
    public final String username;

    public ShowUserEvent(int userId, String username, Type type) {
        super(type);
        this.userId = userId;
        this.username = username;
    }

    /**
     * The username-only form sets userId to 0, so a receiver gets 0 whenever only the name is
     * known.
     */
    public ShowUserEvent(String username, Type type) {
        this(0, username, type);
    }

    @Override
    public Bundle getArgs() {
        // Starts from a new Bundle, so no base-class entries are included.
        Bundle args = new Bundle();
        args.putInt("user_id", userId);
        args.putString("username", username);
        return args;
    }
}

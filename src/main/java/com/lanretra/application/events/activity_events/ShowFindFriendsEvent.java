/*
 * CLEAR_ALL fragment request whose Bundle holds only SideMenu set to true.
 */
package com.lanretra.application.events.activity_events;

import android.os.Bundle;

public class ShowFindFriendsEvent extends ShowFragmentEvent {
    public ShowFindFriendsEvent() {
        super(Type.CLEAR_ALL);
    }

    @Override
    public Bundle getArgs() {
        Bundle b = new Bundle();
        b.putBoolean("SideMenu", true);

        return b;
    }
}

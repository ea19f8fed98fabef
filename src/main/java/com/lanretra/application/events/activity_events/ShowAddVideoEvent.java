/*
 * ADD-type fragment request whose getArgs puts the view name under view_name in the base class's
 * empty Bundle.
 */
package com.lanretra.application.events.activity_events;

import android.os.Bundle;

public class ShowAddVideoEvent extends ShowFragmentEvent {
    public String viewName;

    public ShowAddVideoEvent(String viewName) {
        super(Type.ADD);
        this.viewName = viewName;
    }

    @Override
    public Bundle getArgs() {
        Bundle b = super.getArgs();

        b.putString("view_name", viewName);

        return b;
    }
}

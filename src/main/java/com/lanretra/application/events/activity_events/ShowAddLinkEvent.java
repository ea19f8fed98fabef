/*
 * ADD-type fragment request carrying a view name, an optional URL, a find flag and selected
 * resources, which getArgs adds to the base Bundle.
 */
package com.lanretra.application.events.activity_events;

import android.os.Bundle;

import com.lanretra.application.data.Resource;

import java.util.ArrayList;

public class ShowAddLinkEvent extends ShowFragmentEvent {
    public String viewName;
    public String url;
    public ArrayList<Resource> selectedResources;
    public boolean doFind;

    public ShowAddLinkEvent(String viewName, String url, boolean doFind, ArrayList<Resource> selectedResources) {
        super(Type.ADD);
        this.viewName = viewName;
        this.selectedResources = selectedResources;
        this.url = url;
        this.doFind = doFind;
    }

    /**
     * The short form passes a null url and doFind false.
     */
    public ShowAddLinkEvent(String viewName, ArrayList<Resource> selectedResources) {
        this(viewName, null, false, selectedResources);
    }

    @Override
    public Bundle getArgs() {
        // Starts from the parent's Bundle, which is empty here, and adds four keys to it.
        Bundle b = super.getArgs();

        b.putString("view_name", viewName);
        b.putString("selected_url", url);
        b.putParcelableArrayList("selected_resources", selectedResources);
        b.putBoolean("do_find", doFind);

        return b;
    }
}

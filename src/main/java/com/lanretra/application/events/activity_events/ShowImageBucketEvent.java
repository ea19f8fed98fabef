/*
 * ADD-type fragment request carrying a view name and the selected resources, both added to the
 * base Bundle by getArgs.
 */
package com.lanretra.application.events.activity_events;

import android.os.Bundle;

import com.lanretra.application.data.Resource;

import java.util.ArrayList;

public class ShowImageBucketEvent extends ShowFragmentEvent {
    public String viewName;
    public ArrayList<Resource> selectedResources;

    public ShowImageBucketEvent(String viewName, ArrayList<Resource> selectedResources) {
        super(Type.ADD);
        this.viewName = viewName;
        this.selectedResources = selectedResources;
    }

    @Override
    public Bundle getArgs() {
        Bundle b = super.getArgs();

        // The list field is the same list the caller passed, and it is put as given; a null list
        // stays null in the Bundle.
        b.putParcelableArrayList("selected_resources", selectedResources);
        b.putString("view_name", viewName);

        return b;
    }
}

/*
 * ADD-type fragment request carrying a view name, bucket name, selected resources and image URIs;
 * the public key constants let a receiver read the same Bundle entries back.
 */
package com.lanretra.application.events.activity_events;

import android.net.Uri;
import android.os.Bundle;

import com.lanretra.application.data.Resource;

import java.util.ArrayList;

public class ShowImageSelectEvent extends ShowFragmentEvent {
    /**
     * Key for the selected resources; it matches the literal that other events in this package use
     * for that entry.
     */
    public static final String SELECTED_RESOURCES_KEY = "selected_resources";
    public static final String IMAGE_URIS_KEY = "image_uris";
    public static final String BUCKET_NAME_KEY = "bucket_name";

    public String viewName;
    public final String bucketName;
    public final ArrayList<Resource> selectedResources;
    public final ArrayList<Uri> uris;

    public ShowImageSelectEvent(String viewName, String bucketName, ArrayList<Resource> selectedResources, ArrayList<Uri> uris) {
        super(Type.ADD);
        this.viewName = viewName;
        this.bucketName = bucketName;
        this.selectedResources = selectedResources;
        this.uris = uris;
    }

    @Override
    public Bundle getArgs() {
        Bundle b = super.getArgs();

        // The view name uses a literal key, unlike the other three entries.
        b.putString("view_name", viewName);
        b.putString(BUCKET_NAME_KEY, bucketName);
        b.putParcelableArrayList(SELECTED_RESOURCES_KEY, selectedResources);
        b.putParcelableArrayList(IMAGE_URIS_KEY, uris);

        return b;
    }
}

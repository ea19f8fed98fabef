/*
 * Asks for a fragment to be added, passing along the chosen collections, a show-on-cover flag and
 * a view name; getArgs flattens the collections to their ids so they fit in a Bundle.
 */
package com.lanretra.application.events.activity_events;

import android.os.Bundle;

import com.lanretra.application.json.CardJson;

import java.util.Iterator;
import java.util.Set;

public class ShowPublishCollectionsEvent extends ShowFragmentEvent {
    public Set<CardJson.SimpleCollection> selectedCollections;
    public boolean showOnCover = false;
    public String viewName;

    public ShowPublishCollectionsEvent(String viewName, Set<CardJson.SimpleCollection> selectedCollections, boolean showOnCover) {
        super(Type.ADD);
        this.viewName = viewName;
        this.selectedCollections = selectedCollections;
        this.showOnCover = showOnCover;
    }

    @Override
    public Bundle getArgs(){
        // Starts from a new Bundle instead of super.getArgs(), so only the three keys below are
        // present.
        Bundle args = new Bundle();
        // The array is sized from the set, and the loop stops when either side runs out, so a set
        // of 3 fills indices 0 to 2 in the set's iteration order.
        long[] idArray = new long[this.selectedCollections.size()];
        Iterator<CardJson.SimpleCollection> iterator = this.selectedCollections.iterator();
        for (int i = 0; i < idArray.length && iterator.hasNext(); i ++) {
            CardJson.SimpleCollection collection = iterator.next();
            idArray[i] = collection.id;
        }
        
        args.putLongArray("collection_id", idArray);
        args.putBoolean("show_on_cover", showOnCover);
        args.putString("view_name", this.viewName);
        return args;
    }
}

/*
 * Marks every collection returned by the top-collections request as followed. It also records each
 * id as a pending follow in SPPendingJob before the base handler processes the array.
 */
package com.lanretra.application.sign.up.process.follow_collections;

import android.content.Context;

import com.lanretra.application.common.SPPendingJob;
import com.lanretra.application.common.collection.CollectionListResponseHandler;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.framework.network.APIResponseHandler;

public class TopCollectionListResponseHandler extends CollectionListResponseHandler {

    public TopCollectionListResponseHandler(Context context, String providerFilter, boolean byReset, APIResponseHandler<CollectionJson[]> wire) {
        super(context, providerFilter, byReset, wire);
    }

    @Override
    public void onResponse(CollectionJson[] entries) {
        // Flags are set before calling super so the base handler receives entries already marked
        // followed; an empty array changes nothing in the pending set.
        for (CollectionJson entry : entries) {
            entry.followed = true;
            SPPendingJob.getInstance().addFollowedCollection(entry.id);
        }
        super.onResponse(entries);
    }
}

/*
 * Saves a fetched array of collections into the local provider and, when a filter string was
 * given, also records each one under that filter and tells observers of the matching list URI that
 * it changed. The parent's onResponse runs first, then every collection is inserted, then the
 * filtered-list work follows.
 */
package com.lanretra.application.common.collection;

import android.content.Context;
import android.net.Uri;

import com.lanretra.application.common.SPPendingJob;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.framework.network.APIResponseHandler;

public class CollectionListResponseHandler extends APIResponseHandler<CollectionJson[]> {
    private boolean mExcludeFollowed;
    private String mFilter;

    public CollectionListResponseHandler(Context context, String filter, boolean excludeFollowed,
        APIResponseHandler<CollectionJson[]> next) {
        super(context, next);
        mFilter = filter;
        mExcludeFollowed = excludeFollowed;
    }

    @Override
    public void onResponse(CollectionJson[] collections) {
        super.onResponse(collections);

        // Insert the collections into DB.
        SPPendingJob pr = SPPendingJob.getInstance();
        for (CollectionJson collection : collections) {
            // Any id held by the pending-job singleton forces followed to true before the insert.
            // The flag is never cleared here, so a false value from the response is kept only for
            // ids with no pending entry.
            if (pr.containsCollection(collection.id)) {
                collection.followed = true;
            }
            LanretraProvider.insertCollection(collection);
        }

        // With a null filter, the inserts above still happen, but nothing is added to a filtered
        // list and no change notification is sent.
        if (mFilter != null) {
            for (CollectionJson collection : collections) {
                LanretraProvider.addToFilteredList(mFilter, collection);
            }
            Uri uri = LanretraProvider.getCollectionListUri(mFilter, mExcludeFollowed);
            Context context = getContext();
            // getContext can return null. In that case the data is already stored but the
            // notification is skipped.
            if (context != null) {
                context.getContentResolver().notifyChange(uri, null);
            }
        }
    }
}

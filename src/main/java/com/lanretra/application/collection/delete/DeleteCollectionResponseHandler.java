/*
 * Keeps local collection data in step with a delete request. In onReady it stores a snapshot of
 * the collection, removes it from the curated filtered list and notifies observers. On error it
 * puts the snapshot back; on success it deletes the collection from the provider and posts a
 * ShowUserEvent for the current user. Each callback first calls the superclass, which was given
 * the caller's handler.
 */
package com.lanretra.application.collection.delete;

import android.content.Context;
import android.net.Uri;

import com.android.volley.VolleyError;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.activity_events.ShowFragmentEvent;
import com.lanretra.application.events.activity_events.ShowUserEvent;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

public class DeleteCollectionResponseHandler extends APIResponseHandler<CollectionJson> {
    private int mCollectionId = -1;
    /**
     * Snapshot taken in onReady; the error path needs it to put the removed collection back into
     * the list.
     */
    private CollectionJson mRemovedCollection;
    private final String mFilter;

    public DeleteCollectionResponseHandler(Context context, int collectionId, APIResponseHandler<CollectionJson> responseHandler) {
        super(context, responseHandler);
        mCollectionId = collectionId;

        // The filter is read once at construction, so every callback works on the same filtered
        // list.
        mFilter = LanretraProvider.getCuratedCollectionFilter(getContext());
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // Restores only when onReady stored a snapshot and a filter exists; an error before
        // onReady leaves the list untouched.
        if (mRemovedCollection != null && mFilter != null) {
            LanretraProvider.addToFilteredList(mFilter, mRemovedCollection);
            Uri collectionListUri = LanretraProvider.getCollectionListUri(mFilter);
            Context context = getContext();
            if (context != null) {
                context.getContentResolver().notifyChange(collectionListUri, null);
            }
        }
    }

    @Override
    public void onReady() {
        super.onReady();
        // The snapshot must be taken before removal, since it is the only copy the error path can
        // put back.
        mRemovedCollection = LanretraProvider.getCollection(mCollectionId);
        LanretraProvider.removeFromFilteredList(mFilter, mRemovedCollection);
        Uri collectionListUri = LanretraProvider.getCollectionListUri(mFilter);
        Context context = getContext();
        if (context != null) {
            // Observers of the list URI reload, so the collection vanishes from the list before
            // the server answers.
            context.getContentResolver().notifyChange(collectionListUri, null);
        }
    }

    @Override
    public void onResponse(CollectionJson responseData) {
        super.onResponse(responseData);
        LanretraProvider.deleteCollection(mCollectionId);

        String username = LanretraInstanceData.getCurrentUsername(getContext());
        // Uses a synchronous post, unlike the dialogs' postAsync calls, to replace the current
        // screen with the current user's page.
        LanretraEventBus.getInstance().post(new ShowUserEvent(username, ShowFragmentEvent.Type.REPLACE));
    }
}

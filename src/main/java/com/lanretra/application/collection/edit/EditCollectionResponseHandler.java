/*
 * On a successful rename, applies the server's returned collection to local data: it adds it to
 * the curated filtered list, stores it, notifies list observers and posts an UpdateCollectionEvent
 * with the id. Errors and onReady fall through to the superclass, which was given the caller's
 * handler.
 */
package com.lanretra.application.collection.edit;

import android.content.Context;
import android.net.Uri;

import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.collection.UpdateCollectionEvent;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

public class EditCollectionResponseHandler extends APIResponseHandler<CollectionJson> {
    /**
     * Kept only to name the collection in UpdateCollectionEvent; the stored data comes from the
     * response.
     */
    private int mCollectionId = -1;
    private final String mFilter;

    public EditCollectionResponseHandler(Context context, int collectionId, String collectionTitle, APIResponseHandler<CollectionJson> responseHandler) {
        super(context, responseHandler);
        mCollectionId = collectionId;

        // The filter is read once at construction and used when the response arrives.
        mFilter = LanretraProvider.getCuratedCollectionFilter(getContext());
    }

    @Override
    public void onResponse(CollectionJson responseData) {
        super.onResponse(responseData);
        // The superclass, which was given the caller's handler, runs first; local data is updated
        // after it.
        updateCollection(responseData);
    }

    private void updateCollection(CollectionJson responseData) {
        // The returned collection goes into both the filtered list and the collection store before
        // observers are notified, so a reload sees the new title.
        LanretraProvider.addToFilteredList(mFilter, responseData);
        LanretraProvider.insertCollection(responseData);
        Uri collectionListUri = LanretraProvider.getCollectionListUri(mFilter);
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(collectionListUri, null);
        }
        // Sent after the list notification, so listeners of the single collection can refresh it
        // by id.
        LanretraEventBus.getInstance().postAsync(new UpdateCollectionEvent(mCollectionId));
    }
}

/*
 * Builds the DELETE request for one collection, putting a DeleteCollectionResponseHandler between
 * the network layer and the caller's handler so that local collection data changes along with the
 * request's progress.
 */
package com.lanretra.application.collection.delete;

import android.content.Context;

import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

import java.util.Locale;

public class DeleteCollectionRequest extends DefaultAPIRequest<CollectionJson> {

    private DeleteCollectionRequest(String url,
                                        APIResponseHandler responseHandler) {
        super(com.android.volley.Request.Method.DELETE, url, CollectionJson.class, responseHandler);
    }

    public static DeleteCollectionRequest newRequest(Context context, int collectionId,
                                                     APIResponseHandler responseHandler) {

        LanretraInstanceData.getCurrentUserAuthToken(context);

        // The wrapper gets the collection id so it can remove, restore or delete that collection
        // locally, and the caller's handler is passed into it.
        DeleteCollectionResponseHandler deleteCollectionResponseHandler = new DeleteCollectionResponseHandler(context, collectionId, responseHandler);
        APIURLBuilder builder = new APIURLBuilder(context);
        // For id 7 this gives the path "/api/collections/7", sent with Volley's DELETE method.
        builder.path(String.format(Locale.US, "/api/collections/%d", collectionId));
        return new DeleteCollectionRequest(builder.toString(), deleteCollectionResponseHandler);
    }
}

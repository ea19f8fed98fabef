/*
 * Builds a PUT request that renames a collection. The new title goes as a URL parameter, and the
 * caller's handler is passed into an EditCollectionResponseHandler, which applies the server's
 * reply to local data.
 */
package com.lanretra.application.collection.edit;

import android.content.Context;

import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

import java.util.Locale;

public class EditCollectionRequest extends DefaultAPIRequest<CollectionJson> {

    private EditCollectionRequest(int method,
                                   String url,
                                   APIResponseHandler<CollectionJson> responseHandler) {
        super(method, url, CollectionJson.class, responseHandler);
    }

    public static EditCollectionRequest newRequest(Context context, int collectionId, String collectionTitle,
                                                 APIResponseHandler<CollectionJson> responseHandler) {

        EditCollectionResponseHandler editCollectionResponseHandler = new EditCollectionResponseHandler(context, collectionId, collectionTitle, responseHandler);
        APIURLBuilder builder = new APIURLBuilder(context);
        // For id 7 and title "Trip", the path is "/api/collections/7/title", with the title
        // attached as the "title" parameter.
        builder.path(String.format(Locale.US, "/api/collections/%d/title", collectionId));
        builder.appendParam("title", collectionTitle);
        // The HTTP method is passed in through the private constructor; this factory always uses
        // Volley's PUT.
        return new EditCollectionRequest(com.android.volley.Request.Method.PUT, builder.toString(),
                editCollectionResponseHandler);
    }
}

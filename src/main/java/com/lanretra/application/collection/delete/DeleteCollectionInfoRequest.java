/*
 * Builds a GET request for a collection's delete info, parsed into CollectionDeleteInfoJson and
 * reported straight to the caller's handler, with no local-data handler around it.
 */
package com.lanretra.application.collection.delete;

import android.content.Context;

import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.json.CollectionDeleteInfoJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

import java.util.Locale;

public class DeleteCollectionInfoRequest extends DefaultAPIRequest<CollectionDeleteInfoJson> {

    private DeleteCollectionInfoRequest(String url,
                                        APIResponseHandler responseHandler) {
        super(Method.GET, url, CollectionDeleteInfoJson.class, responseHandler);
    }

    public static DeleteCollectionInfoRequest newRequest(Context context, int collectionId,
                                                         APIResponseHandler responseHandler) {
        APIURLBuilder builder = new APIURLBuilder(context);
        // Locale.US keeps the number in ASCII digits whatever the device locale; id 42 gives
        // "/api/collections/42/delete_info".
        builder.path(String.format(Locale.US, "/api/collections/%d/delete_info", collectionId));
        return new DeleteCollectionInfoRequest(builder.toString(), responseHandler);

    }
}

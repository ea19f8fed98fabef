/*
 * Builds the GET request for one page of a collection's followers, which is parsed into
 * CollectionFollowersJson and passed to the given handler. The constructor is private, so
 * newRequest is the only way to create one.
 */
package com.lanretra.application.collection.followers;

import android.content.Context;

import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.json.CollectionFollowersJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

public class CollectionFollowersRequest extends DefaultAPIRequest<CollectionFollowersJson> {
    private CollectionFollowersRequest(String url, APIResponseHandler<CollectionFollowersJson> responseHandler) {
        super(Method.GET, url, CollectionFollowersJson.class, responseHandler);
    }
    
    public static CollectionFollowersRequest newRequest(Context context, int collectionId, int sequence, 
            APIResponseHandler<CollectionFollowersJson> responseHandler) {
        APIURLBuilder apiBuilder = new APIURLBuilder(context);
        apiBuilder.path("/api/collections/" + collectionId + "/followers");
        
        // A sequence of 0 or less adds no parameter, as the fragment does for the first page. For
        // example, collection 7 with sequence 40 adds sequence=40 to /api/collections/7/followers.
        if (sequence > 0) {
            apiBuilder.appendParam("sequence", String.valueOf(sequence));
        }
        
        return new CollectionFollowersRequest(apiBuilder.toString(), responseHandler);
    }
}

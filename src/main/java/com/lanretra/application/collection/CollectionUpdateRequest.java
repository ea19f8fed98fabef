/*
 * Builds a PUT request that sets whether a collection is public, using PostRetryPolicy for
 * retries. The server's reply is stored in the provider before the caller's handler runs.
 */
package com.lanretra.application.collection;

import android.content.Context;

import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;
import com.lanretra.framework.network.PostRetryPolicy;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CollectionUpdateRequest extends DefaultAPIRequest<CollectionJson> {

	private CollectionUpdateRequest(String url, APIResponseHandler<CollectionJson> responseHandler) {
		super(Method.PUT, url, CollectionJson.class, responseHandler);
		// Every instance gets PostRetryPolicy, since the constructor is private and is only
		// reached through the factory.
		setRetryPolicy(new PostRetryPolicy());
	}

	public static CollectionUpdateRequest newMakePublicRequest(Context context, int collectionId, boolean isPublic, APIResponseHandler<CollectionJson> resultHandler) {
		Map<String, Boolean> publicParam = new HashMap<String, Boolean>();
		publicParam.put("public", isPublic);

		APIURLBuilder builder = new APIURLBuilder(context);
		builder.path(String.format(Locale.US, "/api/collections/%d", collectionId));
		// The public flag is sent as a map under the "collection" parameter, while the id goes in
		// the path.
		builder.appendParam("collection", publicParam);

		APIResponseHandler<CollectionJson> collectionUpdateResponseHandler = new APIResponseHandler<CollectionJson>(context, resultHandler) {
			@Override
			public void onResponse(CollectionJson response) {
				// Stores the collection before calling the caller's handler, the reverse of
				// CollectionResponseHandler, so the caller sees the updated stored collection.
				LanretraProvider.insertCollection(response);
				super.onResponse(response);
			}
		};

		return new CollectionUpdateRequest(builder.toString(), collectionUpdateResponseHandler);
	}

}

/*
 * Builds a request that toggles following a collection: POST to the collection's followings path
 * to follow, and DELETE to unfollow. The choice comes from the cached collection's current
 * followed flag.
 */
package com.lanretra.application.collection;

import android.content.Context;

import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.LanretraAPISimpleRequest;

import java.util.Locale;

public class FollowCollectionRequest extends LanretraAPISimpleRequest {

	private FollowCollectionRequest(int method, String url, APIResponseHandler handler) {
		super(method, url, handler);
	}

	public static FollowCollectionRequest newRequest(Context context, int collectionId, APIResponseHandler handler) {
		// Returns null when the collection is not cached, so callers must check for null before
		// queueing the request.
		CollectionJson collection = LanretraProvider.getCollection(collectionId);
		if (collection == null) {
			return null;
		}

		// checked holds the requested new state, the opposite of the cached flag, and is passed to
		// the response handler as well as choosing the HTTP method.
		boolean checked = !collection.followed;
		LanretraInstanceData.getCurrentUserAuthToken(context);

		FollowCollectionResponseHandler responseHandler = new FollowCollectionResponseHandler(context, collectionId, checked, handler);

		APIURLBuilder builder = new APIURLBuilder(context);
		builder.path(String.format(Locale.US, "/api/collections/%d/followings", collectionId));

		if (checked) {
			return new FollowCollectionRequest(Method.POST, builder.toString(), responseHandler);
		} else {
			return new FollowCollectionRequest(Method.DELETE, builder.toString(), responseHandler);
		}
	}

}

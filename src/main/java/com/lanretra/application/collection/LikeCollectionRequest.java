/*
 * Builds the API request that likes or unlikes a cached collection, choosing the direction from
 * the collection's current liked flag and passing that choice to LikeCollectionResponseHandler.
 */
package com.lanretra.application.collection;

import android.content.Context;

import com.android.volley.Request;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.home.collection.LikeCollectionResponseHandler;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

import java.util.Locale;

/**
 * Toggles the like state of a collection already held by LanretraProvider.
 */
public class LikeCollectionRequest extends DefaultAPIRequest<CollectionJson> {
	private LikeCollectionRequest(int method, String url, APIResponseHandler<CollectionJson> handler) {
		super(method, url, CollectionJson.class, handler);
	}

	/**
	 * Returns null when the provider holds no collection for id, so callers must check before
	 * sending.
	 */
	public static LikeCollectionRequest newRequest(Context context, int id, APIResponseHandler<CollectionJson> invokerResponseHandler) {
		CollectionJson collection = LanretraProvider.getCollection(id);
		if (collection == null) {
			return null;
		}

		// The target state is the inverse of the cached one: liked true gives an unlike sent as
		// DELETE, and false gives a like sent as POST, both to the same likes path.
		boolean like = !collection.liked;
		LikeCollectionResponseHandler handler = new LikeCollectionResponseHandler(context, id, like, invokerResponseHandler);
		APIURLBuilder builder = new APIURLBuilder(context);
		builder.path(String.format(Locale.US, "/api/collections/%d/likes", id));
		if (like) {
			return new LikeCollectionRequest(Request.Method.POST, builder.toString(), handler);
		} else {
			return new LikeCollectionRequest(Request.Method.DELETE, builder.toString(), handler);
		}
	}
}

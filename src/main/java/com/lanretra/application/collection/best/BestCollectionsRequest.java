/*
 * Builds the GET request for the best-collections list in the user's default language and keeps
 * its cached response without a hard expiry.
 */
package com.lanretra.application.collection.best;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.json.BestCollectionsJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

public class BestCollectionsRequest extends DefaultAPIRequest<BestCollectionsJson> {

	private BestCollectionsRequest(String url,
					APIResponseHandler<BestCollectionsJson> handler) {
		super(Request.Method.GET, url, BestCollectionsJson.class, handler);
	}
	
	public static BestCollectionsRequest newRequest(Context context,
							APIResponseHandler<BestCollectionsJson> handler) {
		String language = LanretraPreference.getDefaultLanguageCode(context);
		
		APIURLBuilder builder = new APIURLBuilder(context);
		builder.path("/api/collections/best");
		builder.language(language);
		
		BestCollectionsRequest request = new BestCollectionsRequest(builder.toString(), handler);
		
		return request;
	}
	
	/**
	 * Starts from the entry the base class builds from the response, then sets ttl to
	 * Long.MAX_VALUE so Volley never counts the entry as expired and can always deliver the cached
	 * copy; the soft TTL from the base class is left unchanged.
	 */
	@Override
	protected Cache.Entry getCacheEntry(NetworkResponse response) {
		Cache.Entry result = super.getCacheEntry(response);
		result.ttl = Long.MAX_VALUE; // never expire
		return result;
	}
}

/*
 * Builds the GET request for the home collection list, parsed into an array of HomeCollectionJson,
 * and keeps responses that are already expired when they arrive in the cache as stale but usable
 * data.
 */
package com.lanretra.application.home.collection;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.json.HomeCollectionJson;
import com.lanretra.framework.TimeHelper;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

public class HomeCollectionListRequest extends DefaultAPIRequest<HomeCollectionJson[]> {
	private HomeCollectionListRequest(String url, APIResponseHandler<HomeCollectionJson[]> listener) {
		super(Method.GET, url, HomeCollectionJson[].class, listener);
	}
	
	/**
	 * Repeats the path used by newRequest and returns the same URL string, so the two paths must
	 * change together.
	 */
	public static String getCacheKey(Context context) {
		APIURLBuilder builder = new APIURLBuilder(context);
		builder.path("/api/me/home/collections");
		return builder.toString();
	}
	
	public static HomeCollectionListRequest newRequest(Context context, APIResponseHandler<HomeCollectionJson[]> responseHandler) {
		if(responseHandler == null) {
			// A null handler is replaced by one with a null delegate, so the request always has a
			// listener.
			responseHandler = new APIResponseHandler<HomeCollectionJson[]>(context, null);
		}
		
		APIURLBuilder builder = new APIURLBuilder(context);
		builder.path("/api/me/home/collections");
		return new HomeCollectionListRequest(builder.toString(), responseHandler);
	}
	
	@Override
	protected Cache.Entry getCacheEntry(NetworkResponse response) {
		Cache.Entry e = super.getCacheEntry(response);
		long now = System.currentTimeMillis();
		// Entries whose response headers give a future expiry keep their own times; only entries
		// already expired on arrival are changed.
		if (e.isExpired()) {
			// Keep expired entries usable and refresh them after a day.
			e.ttl = Long.MAX_VALUE;
			e.softTtl = now + TimeHelper.daysToMillis(1);
		}
		return e;
	}
}

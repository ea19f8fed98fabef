/*
 * Builds a GET request for one interest's summarized feed, asking for six cards in the user's
 * default language, and parses the reply as an array of header cards.
 */
package com.lanretra.application.home.interest;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.json.HomeInterestHeaderJson;
import com.lanretra.framework.TimeHelper;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

public class HomeInterestHeaderCardRequest extends DefaultAPIRequest<HomeInterestHeaderJson.Card[]> {

    private HomeInterestHeaderCardRequest(String url, APIResponseHandler<HomeInterestHeaderJson.Card[]> responseHandler) {
        super(Method.GET, url, HomeInterestHeaderJson.Card[].class, responseHandler);
    }

    public static HomeInterestHeaderCardRequest newRequest(Context context, int interestId, APIResponseHandler<HomeInterestHeaderJson.Card[]> responseHandler) {
        String language = LanretraPreference.getDefaultLanguageCode(context);
        APIURLBuilder urlBuilder = new APIURLBuilder(context);
        urlBuilder.path("api/parties/" + interestId + "/feed/summarized.json");
        urlBuilder.appendParam("count", String.valueOf(6));
        urlBuilder.language(language);
        return new HomeInterestHeaderCardRequest(urlBuilder.toString(), responseHandler);
    }

    /**
     * Once the server's hard expiry has passed, the entry is made never to hard-expire and gets a
     * soft expiry 30 minutes out. Volley can then serve it from cache and fetch a refresh once
     * that soft expiry passes. Entries still within their server lifetime are returned unchanged.
     */
    @Override
    protected Cache.Entry getCacheEntry(NetworkResponse networkResponse) {
        Cache.Entry cacheEntry = super.getCacheEntry(networkResponse);
        if (cacheEntry.isExpired()) {
            long now = System.currentTimeMillis();
            cacheEntry.ttl = Long.MAX_VALUE;
            cacheEntry.softTtl = now + TimeHelper.minutesToMillis(30);
        }
        return cacheEntry;
    }
}

/*
 * Builds the GET request for the current user's home interest headers in their default language
 * and parses the reply as an array of headers. getCacheKey rebuilds the same URL, so callers can
 * find the cached reply without sending a request.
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

public class HomeInterestHeaderRequest extends DefaultAPIRequest<HomeInterestHeaderJson[]> {

    private HomeInterestHeaderRequest(String url,
                                APIResponseHandler<HomeInterestHeaderJson[]> responseHandler) {
        super(Method.GET, url, HomeInterestHeaderJson[].class, responseHandler);
    }

    public static HomeInterestHeaderRequest newRequest(Context context,
                                     APIResponseHandler<HomeInterestHeaderJson[]> responseHandler) {
        String language = LanretraPreference.getDefaultLanguageCode(context);

        APIURLBuilder urlBuilder = new APIURLBuilder(context);
        urlBuilder.path("/api/me/home/parties/header");
        urlBuilder.language(language);
        return new HomeInterestHeaderRequest(urlBuilder.toString(), responseHandler);
    }

    /**
     * After the server's expiry passes, the hard TTL is set to Long.MAX_VALUE so the entry stays
     * usable. The soft TTL is set to 30 minutes from now, after which Volley refreshes it from the
     * network.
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

    /**
     * Must build exactly the same path and language as newRequest; if either one changes alone,
     * the key stops matching the requested URL.
     */
    public static String getCacheKey(Context context) {
        String language = LanretraPreference.getDefaultLanguageCode(context);

        APIURLBuilder urlBuilder = new APIURLBuilder(context);
        urlBuilder.path("/api/me/home/parties/header");
        urlBuilder.language(language);
        return urlBuilder.toString();
    }
}

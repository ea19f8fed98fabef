/*
 * Builds the GET request for the current user's list of home interests in their default language
 * and parses the reply as an array of interests. It also exposes the matching URL as a cache key.
 */
package com.lanretra.application.home.interest;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.json.HomeInterestJson;
import com.lanretra.framework.TimeHelper;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

public class HomeInterestListRequest extends DefaultAPIRequest<HomeInterestJson[]> {

    private HomeInterestListRequest(String url,
                                APIResponseHandler<HomeInterestJson[]> responseHandler) {
        super(Method.GET, url, HomeInterestJson[].class, responseHandler);
    }

    public static HomeInterestListRequest newRequest(Context context,
                                             APIResponseHandler<HomeInterestJson[]> responseHandler) {
        String language = LanretraPreference.getDefaultLanguageCode(context);

        APIURLBuilder urlBuilder = new APIURLBuilder(context);
        urlBuilder.path("/api/me/home/parties");
        urlBuilder.language(language);
        return new HomeInterestListRequest(urlBuilder.toString(), responseHandler);
    }

    /**
     * Uses the same cache scheme as the header requests, but with a soft expiry of one day: once
     * the server's expiry has passed, the entry never hard-expires and is refreshed after 24
     * hours.
     */
    @Override
    protected Cache.Entry getCacheEntry(NetworkResponse networkResponse) {
        Cache.Entry cacheEntry = super.getCacheEntry(networkResponse);
        if (cacheEntry.isExpired()) {
            long now = System.currentTimeMillis();
            cacheEntry.ttl = Long.MAX_VALUE;
            cacheEntry.softTtl = now + TimeHelper.daysToMillis(1);
        }
        return cacheEntry;
    }

    public static String getCacheKey(Context context) {
        String language = LanretraPreference.getDefaultLanguageCode(context);

        return getCacheKey(context, language);
    }

    /**
     * Taking the language explicitly lets a caller compute the key for a language other than the
     * current default. The path must stay equal to the one in newRequest.
     */
    public static String getCacheKey(Context context, String language) {
        APIURLBuilder urlBuilder = new APIURLBuilder(context);
        urlBuilder.path("/api/me/home/parties");
        urlBuilder.language(language);
        return urlBuilder.toString();
    }
}

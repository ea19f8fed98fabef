package com.lanretra.application.helper;

import com.android.volley.Cache;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.application.json.HomeCollectionJson;
import com.lanretra.application.json.HomeInterestHeaderJson;
import com.lanretra.application.json.HomeInterestJson;
import com.lanretra.application.json.InterestJson;
import com.lanretra.framework.BackgroundHandler;
import com.lanretra.framework.GsonWrapper;
import com.lanretra.framework.network.LanretraVolley;

import java.util.ArrayList;

/**
 * Edits the JSON body cached for the home feed in place, so screens show changes without a
 * refetch. Every method returns false when no entry exists for the url, and saving never creates a
 * new entry.
 */
public class HomeCacheHelper {

    /**
     * A parse failure of the cached body invalidates that url's entry, so a corrupt cache is
     * refetched instead of read again.
     */
    private static GsonWrapper getGsonWrapper(final String url) {
        GsonWrapper gw = new GsonWrapper();
        gw.setGsonErrorHandler(new GsonWrapper.GsonErrorHandler() {
            @Override
            public void onFromJsonError(Exception e) {
                invalidateCache(true, url);
            }
        });
        return gw;
    }

    public static HomeInterestHeaderJson[] getInterestHeader(String url) {
        GsonWrapper gsonWrapper = getGsonWrapper(url);
        String responseData = loadCacheData(url);
        if (responseData == null) return null;
        return gsonWrapper.fromJson(responseData, HomeInterestHeaderJson[].class);
    }

    public static boolean insertToCache(CollectionJson inserted, String url) {
        GsonWrapper gsonWrapper = getGsonWrapper(url);
        String responseData = loadCacheData(url);
        if (responseData == null) {
            return false;
        } else {
            HomeCollectionJson homeCollectionJson = HomeCollectionJson.fromCollectionJson(inserted);
            HomeCollectionJson[] cachedData;
            cachedData = gsonWrapper.fromJson(responseData, HomeCollectionJson[].class);
            if (cachedData == null){
                cachedData = new HomeCollectionJson[0];
            }
            ArrayList<HomeCollectionJson> newData = new ArrayList<HomeCollectionJson>();
            // The new item goes first, then the old items in their order, so the newest appears at
            // the top.
            newData.add(homeCollectionJson);

            for (HomeCollectionJson cache : cachedData) {
                // Duplicate id aborts without saving; the collection is already cached and stays
                // where it was.
                if (inserted.id == cache.collection_id) return false;
                newData.add(cache);
            }
            responseData = gsonWrapper.toJson((newData.toArray(new HomeCollectionJson[newData.size()])), HomeCollectionJson[].class);
            saveCacheData(responseData, url);
            return true;
        }
    }

    public static boolean insertToCache(InterestJson inserted, String url) {
        GsonWrapper gsonWrapper = getGsonWrapper(url);
        String responseData = loadCacheData(url);

        if (responseData == null) {
            return false;
        } else {
            HomeInterestJson homeInterestJson = HomeInterestJson.fromInterestJson(inserted);
            HomeInterestJson[] cachedData;
            cachedData = gsonWrapper.fromJson(responseData, HomeInterestJson[].class);
            if (cachedData == null) {
                cachedData = new HomeInterestJson[0];
            }
            ArrayList<HomeInterestJson> newData = new ArrayList<HomeInterestJson>();
            newData.add(homeInterestJson);

            for (HomeInterestJson cache : cachedData) {
                // Same rule as for collections: an interest whose party_id is already cached is
                // not inserted twice.
                if (inserted.id == cache.party_id) return false;
                newData.add(cache);
            }

            responseData = gsonWrapper.toJson((newData.toArray(new HomeInterestJson[newData.size()])), HomeInterestJson[].class);
            saveCacheData(responseData, url);
            return true;
        }
    }

    public static void invalidateCache(final boolean allExpired, final String url) {
        final Cache cache = LanretraVolley.getHomeQueue().getCache();
        // Posted to a background handler, so the invalidation lands after this call returns and a
        // read right after may still see the old entry.
        BackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                cache.invalidate(url, allExpired);
            }
        });
    }

    private static String loadCacheData(String url) {
        final Cache.Entry entry = LanretraVolley.getHomeQueue().getCache().get(url);
        if (entry == null) return null;
        // Decodes with the platform default charset; saveCacheData encodes the same way, so the
        // two must change together.
        return new String(entry.data);
    }

    public static boolean removeFromCache(CollectionJson removed, String url) {
        GsonWrapper gsonWrapper = getGsonWrapper(url);

        String responseData = loadCacheData(url);
        if (responseData == null) return false;

        int target = removed.id;
        // Unlike insert, a null parse result is not replaced by an empty array here, so the loop
        // needs a parsed array.
        HomeCollectionJson[] cachedData = gsonWrapper.fromJson(responseData, HomeCollectionJson[].class);

        ArrayList<HomeCollectionJson> newData = new ArrayList<HomeCollectionJson>();
        for (HomeCollectionJson cache : cachedData) {
            if (cache.collection_id != target) newData.add(cache);
        }
        responseData = gsonWrapper.toJson((newData.toArray(new HomeCollectionJson[newData.size()])), HomeCollectionJson[].class);
        saveCacheData(responseData, url);

        // Returns true whenever an entry existed, even if no item matched the id.
        return true;
    }

    public static boolean removeFromCache(InterestJson removed, String url) {
        GsonWrapper gsonWrapper = getGsonWrapper(url);
        String responseData = loadCacheData(url);
        if (responseData == null) return false;

        int target = removed.id;
        HomeInterestJson[] cachedData = gsonWrapper.fromJson(responseData, HomeInterestJson[].class);

        ArrayList<HomeInterestJson> newData = new ArrayList<HomeInterestJson>();
        for (HomeInterestJson cache : cachedData) {
            if (cache.party_id != target) newData.add(cache);
        }
        responseData = gsonWrapper.toJson((newData.toArray(new HomeInterestJson[newData.size()])), HomeInterestJson[].class);
        saveCacheData(responseData, url);

        return true;
    }

    private static void saveCacheData(String responseData, String url) {
        final Cache cache = LanretraVolley.getHomeQueue().getCache();
        Cache.Entry entry = cache.get(url);
        // Only the body is replaced; headers and expiry of the existing entry are kept, so an edit
        // does not extend its life.
        if (entry != null) {
            entry.data = responseData.getBytes();
            cache.put(url, entry);
        }
    }

    public static boolean updateCollectionCacheReadCount(int target, String url) {
        GsonWrapper gsonWrapper = getGsonWrapper(url);
        String responseData = loadCacheData(url);
        if (responseData == null) {
            return false;
        } else {
            HomeCollectionJson[] cached = gsonWrapper.fromJson(responseData, HomeCollectionJson[].class);
            ArrayList<HomeCollectionJson> newData = new ArrayList<HomeCollectionJson>();
            boolean needSave = false;
            for (HomeCollectionJson cache : cached) {
                if(target == cache.collection_id) {
                    cache.unread_count = 0;
                    needSave = true;
                }
                newData.add(cache);
            }
            // Skips the write when no item matched, but still returns true because the entry was
            // found.
            if (needSave) {
                responseData = gsonWrapper.toJson((newData.toArray(new HomeCollectionJson[newData.size()])), HomeCollectionJson[].class);
                saveCacheData(responseData, url);
            }

            return true;
        }
    }

    /**
     * The header cache is touched only when the main list entry existed and parsed; if the list
     * was not cached, headers keep their old count.
     */
    public static boolean updateInterestCacheReadCount(int target, int unreadCount, String url, String headerUrl) {
        boolean needToChange = updateInterestCacheReadCountIfNeeded(target, unreadCount, url);
        if (!needToChange)
            return false;

        updateInterestHeaderCacheReadCount(target, unreadCount, headerUrl);
        return true;
    }

    /**
     * Marks an interest as fully read by setting its unread count to 0.
     */
    public static boolean updateInterestCacheReadCount(int party_id, String url, String headerUrl) {
        return updateInterestCacheReadCount(party_id, 0, url, headerUrl);
    }

    private static boolean updateInterestCacheReadCountIfNeeded(int target, int unreadCount, String url) {
        GsonWrapper gsonWrapper = getGsonWrapper(url);
        String responseData = loadCacheData(url);

        if (responseData == null) {
            return false;
        } else {
            HomeInterestJson[] cached = gsonWrapper.fromJson(responseData, HomeInterestJson[].class);
            if (cached == null) {
                return false;
            }
            ArrayList<HomeInterestJson> newData = new ArrayList<HomeInterestJson>();
            boolean needSave = false;
            for (HomeInterestJson cache : cached) {
                if (target == cache.party_id) {
                    cache.unread_count = unreadCount;
                    needSave = true;
                }
                newData.add(cache);
            }
            if (needSave) {
                responseData = gsonWrapper.toJson((newData.toArray(new HomeInterestJson[newData.size()])), HomeInterestJson[].class);
                saveCacheData(responseData, url);
            }
            return true;
        }
    }

    private static boolean updateInterestHeaderCacheReadCount(int target, int unreadPostsCount, String url) {
        GsonWrapper gsonWrapper = getGsonWrapper(url);
        String responseData = loadCacheData(url);
        if (responseData == null) {
            return false;
        }
        HomeInterestHeaderJson[] cached = gsonWrapper.fromJson(responseData, HomeInterestHeaderJson[].class);
        if (cached == null) {
            return false;
        }
        ArrayList<HomeInterestHeaderJson> newData = new ArrayList<HomeInterestHeaderJson>();
        boolean needSave = false;
        for (HomeInterestHeaderJson cache : cached) {
            // Assumes each header has a party; a header without one would stop the loop.
            if(target == cache.party.id) {
                cache.unread_posts_count = unreadPostsCount;
                needSave = true;
            }
            newData.add(cache);
        }
        if (needSave) {
            responseData = gsonWrapper.toJson((newData.toArray(new HomeInterestHeaderJson[newData.size()])), HomeInterestHeaderJson[].class);
            saveCacheData(responseData, url);
        }
        return true;
    }
}

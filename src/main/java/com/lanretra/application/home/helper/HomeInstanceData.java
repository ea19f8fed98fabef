/*
 * Holds the latest home-screen lists (collections, interests, interest headers) in static fields
 * shared across the process. Setters replace a list's contents from an array. Getters return a
 * fresh array copy, or an empty array when nothing has been set since start or since
 * clearInstanceData. A null passed to a setter creates an empty list if none exists, but leaves
 * any stored contents as they were.
 */
package com.lanretra.application.home.helper;

import com.lanretra.application.json.HomeCollectionJson;
import com.lanretra.application.json.HomeInterestHeaderJson;
import com.lanretra.application.json.HomeInterestJson;

import java.util.ArrayList;
import java.util.Collections;

public class HomeInstanceData {
    private static ArrayList<HomeCollectionJson> sHomeCollections = null;
    private static ArrayList<HomeInterestJson> sHomeInterests = null;
    private static ArrayList<HomeInterestHeaderJson> sHomeInterestHeader = null;

    /**
     * Resets all three lists to null, so every getter returns an empty array until its setter runs
     * again.
     */
    public static void clearInstanceData() {
        sHomeCollections = null;
        sHomeInterests = null;
        sHomeInterestHeader = null;
    }

    /**
     * toArray copies into a new array, so callers can change the result without touching the
     * stored list.
     */
    public static HomeCollectionJson[] getHomeCollections() {
        if (sHomeCollections == null) {
            return new HomeCollectionJson[]{};
        } else {
            return sHomeCollections.toArray(new HomeCollectionJson[sHomeCollections.size()]);
        }
    }

    public static HomeInterestHeaderJson[] getHomeInterestHeader() {
        if (sHomeInterestHeader == null) {
            return new HomeInterestHeaderJson[]{};
        } else {
            return sHomeInterestHeader.toArray(new HomeInterestHeaderJson[sHomeInterestHeader.size()]);
        }
    }

    public static HomeInterestJson[] getHomeInterests() {
        if (sHomeInterests == null) {
            return new HomeInterestJson[]{};
        } else {
            return sHomeInterests.toArray(new HomeInterestJson[sHomeInterests.size()]);
        }
    }

    /**
     * Runs under the class lock. A null argument keeps the current contents; a non-null one, even
     * an empty one, replaces them.
     */
    public static void setHomeCollections(HomeCollectionJson[] homeCollections) {
        synchronized (HomeInstanceData.class) {
            if (sHomeCollections == null) {
                sHomeCollections = new ArrayList<HomeCollectionJson>();
            }
            if (homeCollections == null) {
                return;
            }
            sHomeCollections.clear();
            Collections.addAll(sHomeCollections, homeCollections);
        }
    }

    public static void setHomeInterestHeader(HomeInterestHeaderJson[] homeInterestHeader) {
        if (sHomeInterestHeader == null) {
            sHomeInterestHeader = new ArrayList<HomeInterestHeaderJson>();
        }
        if (homeInterestHeader == null) {
            return;
        }
        sHomeInterestHeader.clear();
        Collections.addAll(sHomeInterestHeader, homeInterestHeader);
    }

    public static void setHomeInterests(HomeInterestJson[] homeInterests) {
        synchronized (HomeInstanceData.class) {
            if (sHomeInterests == null) {
                sHomeInterests = new ArrayList<HomeInterestJson>();
            }
            if (homeInterests == null) {
                return;
            }
            sHomeInterests.clear();
            Collections.addAll(sHomeInterests, homeInterests);
        }
    }
}

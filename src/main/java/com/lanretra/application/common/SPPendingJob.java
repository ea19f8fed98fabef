/*
 * Keeps, in a lazily created singleton, the collection ids and interest ids chosen while no user
 * is stored (needToPending), plus a flag for GCM registration. Ids live in HashSets and are read
 * back as counts, membership tests, a Gson JSON array or a comma-joined string. destory drops the
 * instance, so the next getInstance starts with empty sets and the flag false.
 */
package com.lanretra.application.common;

import android.content.Context;

import com.google.gson.Gson;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.framework.StringHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SPPendingJob {
    /**
     * Created by the first getInstance call and kept until destory sets it back to null.
     */
    private static SPPendingJob sSPPendingJob = null;

    private final Gson mGson = new Gson();

    /**
     * HashSets, so adding an id twice keeps one copy and iteration order is unspecified.
     */
    private final Set<Integer> mFollowedCollections;
    private final Set<Integer> mJoinedInterests;
    private boolean mNeedToRegisterGCM = false;

    private SPPendingJob() {
        mJoinedInterests = new HashSet<Integer>();
        mFollowedCollections = new HashSet<Integer>();
    }

    public static void destory() {
        sSPPendingJob = null;
    }

    public static SPPendingJob getInstance() {
        if (sSPPendingJob == null) {
            sSPPendingJob = new SPPendingJob();
        }

        return sSPPendingJob;
    }

    /**
     * Pending is needed exactly when LanretraInstanceData returns no current user.
     */
    public static boolean needToPending(final Context context) {
        return (LanretraInstanceData.getCurrentUser(context) == null);
    }

    public void addFollowedCollection(final int id) {
        mFollowedCollections.add(id);
    }

    public void addJoinedInterest(final int id) {
        mJoinedInterests.add(id);
    }

    public void clearFollowedCollections() {
        mFollowedCollections.clear();
    }

    public void clearJoinedInterests() {
        mJoinedInterests.clear();
    }

    public boolean containsCollection(final int id) {
        return mFollowedCollections.contains(id);
    }

    public boolean containsInterest(final int id) {
        return mJoinedInterests.contains(id);
    }

    /**
     * Serialises the set with Gson as a JSON array, e.g. ids 3 and 7 give "[3,7]" or "[7,3]"
     * depending on set order.
     */
    public String getCollectionIds() {
        return mGson.toJson(mFollowedCollections);
    }

    public int getCollectionsCount() {
        return mFollowedCollections.size();
    }

    public String getInterestIdsJson() {
        return mGson.toJson(mJoinedInterests);
    }

    /**
     * Converts each id to a string and joins them with commas through StringHelper, e.g. {3, 7}
     * gives "3,7" in set order.
     */
    public String getInterestIdsWithCommas() {
        List<String> list = new ArrayList<String>();
        for (int id : mJoinedInterests) {
            list.add(String.valueOf(id));
        }
        return StringHelper.join(",", list);
    }

    public int getInterestsCount() {
        return mJoinedInterests.size();
    }

    public boolean isNeedToRegisterGCM() {
        return mNeedToRegisterGCM;
    }

    public void removeFollowedCollection(final int id) {
        mFollowedCollections.remove(id);
    }

    public void removeJoinedInterest(final int id) {
        mJoinedInterests.remove(id);
    }

    public void setNeedToRegisterGCM(final boolean needToRegisterGCM) {
        this.mNeedToRegisterGCM = needToRegisterGCM;
    }
}

/*
 * Applies the local effects of a join or leave call once it ends. On success it sets the
 * interest's joined flag and moves fan and party counts in the requested direction, adds or
 * removes the interest in the username's filtered list, and updates the home cache on a background
 * handler before posting a home update. On error the same steps run with the direction reversed.
 * Both paths then post UpdateInterestEvent, which AbstractInterestsGridFragment's dispatcher uses
 * to refresh a visible tile.
 */
package com.lanretra.application.common.interest;

import android.content.Context;

import com.android.volley.VolleyError;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.home.UpdateHomeEvent;
import com.lanretra.application.events.interest.UpdateInterestEvent;
import com.lanretra.application.helper.HomeCacheHelper;
import com.lanretra.application.json.AuthJson;
import com.lanretra.application.json.InterestJson;
import com.lanretra.framework.BackgroundHandler;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

public class JoinInterestResponseHandler extends APIResponseHandler
{
    private int mInterestId = -1;
    private boolean mIsJoin = false;
    private String mUsername = null;
    private String mCacheKey = null;

    public JoinInterestResponseHandler(Context context, String username, int interestId, boolean isJoin, String cacheKey, APIResponseHandler responseHandler) {
        super(context, responseHandler);

        mInterestId = interestId;
        mIsJoin = isJoin;
        mUsername = username;
        mCacheKey = cacheKey;
    }

    @Override
    public void onReady() {
        super.onReady();

        // Read before updateInterestJoinStatus runs; the background runnables below use this
        // reference.
        final InterestJson interestJson = LanretraProvider.getInterest(mInterestId);
        updateInterestJoinStatus(mInterestId, mIsJoin);

        if (mIsJoin) {
            LanretraProvider.addToFilteredList(mUsername, interestJson);
            // The filtered-list change happens on the calling thread; the cache write and the home
            // update event run later on BackgroundHandler, in that order.
            BackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    HomeCacheHelper.insertToCache(interestJson, mCacheKey);
                    LanretraEventBus.getInstance().postAsync(new UpdateHomeEvent(UpdateHomeEvent.Type.INTEREST));
                }
            });
        }
        else {
            LanretraProvider.removeFromFilteredList(mUsername, interestJson);
            BackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    HomeCacheHelper.removeFromCache(interestJson, mCacheKey);
                    LanretraEventBus.getInstance().postAsync(new UpdateHomeEvent(UpdateHomeEvent.Type.INTEREST));
                }
            });
        }

        // Posted for both directions, after the background work is queued but not necessarily
        // after it has run.
        LanretraEventBus.getInstance().postAsync(new UpdateInterestEvent(mInterestId));
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        final InterestJson interestJson = LanretraProvider.getInterest(mInterestId);
        // Applies the opposite of the requested direction: a failed join sets joined to false and
        // lowers the counts by one.
        updateInterestJoinStatus(mInterestId, !mIsJoin);

        if (!mIsJoin) {
            LanretraProvider.addToFilteredList(mUsername, interestJson);
            BackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    HomeCacheHelper.insertToCache(interestJson, mCacheKey);
                    LanretraEventBus.getInstance().postAsync(new UpdateHomeEvent(UpdateHomeEvent.Type.INTEREST));
                }
            });
        }
        else {
            LanretraProvider.removeFromFilteredList(mUsername, interestJson);
            BackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    HomeCacheHelper.removeFromCache(interestJson, mCacheKey);
                    LanretraEventBus.getInstance().postAsync(new UpdateHomeEvent(UpdateHomeEvent.Type.INTEREST));
                }
            });
        }

        LanretraEventBus.getInstance().postAsync(new UpdateInterestEvent(mInterestId));
        // The wrapped handler is told of the error only after the local state and events are
        // handled.
        super.onErrorResponse(error);
    }

    /**
     * Requires the interest to be in the provider, since the result of getInterest is used without
     * a null check. A join turns fans_count 10 into 11 and raises the current user's parties_count
     * by one when that user is known; nothing keeps either count from going below zero.
     */
    private void updateInterestJoinStatus(int interestId, boolean isJoin) {
        final InterestJson interestJson = LanretraProvider.getInterest(interestId);
        interestJson.joined = isJoin;

        final AuthJson myJson = LanretraInstanceData.getCurrentUser(getContext());
        if(isJoin) {
            interestJson.fans_count += 1;
            if(myJson != null) {
                myJson.parties_count += 1;
            }
        } else {
            interestJson.fans_count -= 1;
            if(myJson != null) {
                myJson.parties_count -= 1;
            }
        }

        // Writes the changed interest back so the new flag and count are stored in the provider.
        LanretraProvider.insertInterest(interestJson);
    }
}

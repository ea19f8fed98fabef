/*
 * Shows a grid of interests read through a cursor over LanretraProvider's filtered interest list,
 * while an IFeeder fetches pages through getLanretraService into that list. The feeder's provider
 * filter picks the content URI the loader queries and the list the adapter is built for, so the
 * loader and adapter both depend on the feeder set in setInterestFeeder. onStart registers the
 * event dispatcher and starts the loader, onStop unregisters it and stops the feed, and
 * onDestroyView drops the loader. A join or unjoin updates the adapter first, then either queues
 * the change in SPPendingJob and refreshes the tile directly, or sends a JoinInterestRequest whose
 * handler later posts UpdateInterestEvent back to the dispatcher.
 */
package com.lanretra.application.common.interest;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.lanretra.android.R;
import com.lanretra.application.common.AbstractGridFragment;
import com.lanretra.application.common.IFeeder;
import com.lanretra.application.common.SPPendingJob;
import com.lanretra.application.common.LanretraCursorLoader;
import com.lanretra.application.common.adapters.InterestsGridAdapter;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.activity_events.ShowInterestEvent;
import com.lanretra.application.events.interest.UpdateInterestEvent;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.json.InterestJson;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.LanretraViewTager;

/**
 * Base grid of interests fed by an IFeeder and loaded from LanretraProvider through a cursor loader.
 * setInterestFeeder must be called after onActivityCreated, or it throws.
 */
abstract public class AbstractInterestsGridFragment
        extends AbstractGridFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener
{
    /**
     * Null until setInterestFeeder runs; getJoinedCount guards against that, but setJoined uses it
     * unguarded.
     */
    protected InterestsGridAdapter mAdapter = null;
    /**
     * Read only when setInterestFeeder creates the adapter, so changing it afterwards does not
     * affect the current adapter.
     */
    protected boolean mAllowJoinInterest = true;
    /**
     * When false, tapping a tile toggles its join state instead of posting ShowInterestEvent.
     */
    private boolean mAllowGoToShowInterest = true;
    /**
     * Reset to false whenever startFeed runs; set to true only when the feeder reports completion
     * while the fragment is still added.
     */
    protected boolean mIsFeedComplete = false;
    /**
     * Gates the analytics events sent by joinInterest and unjoinInterest; the join itself happens
     * either way.
     */
    private boolean mSendEventWhenJoinStateChanged = true;
    /**
     * True from onActivityCreated until onDestroyView; setInterestFeeder throws while it is false.
     */
    private boolean mViewCreated = false;

    private IFeeder mFeeder = null;
    /**
     * A single instance, so the register call in onStart and the unregister call in onStop act on
     * the same subscriber.
     */
    private final EventDispatcher mEventDispatcher = new EventDispatcher();

    /**
     * Otto subscriber that refreshes the visible tile of an interest whose data changed;
     * updateJoinedStateImmediately also calls it directly.
     */
    public class EventDispatcher {
        @Subscribe
        public void onUpdateInterest(UpdateInterestEvent event) {
            final int interestId = event.interestId;
            final Activity activity = getActivity();
            final boolean activityAvailable = activity != null && isAdded();
            // Ignores events once the fragment is detached, and any id of zero or less.
            if (!activityAvailable || interestId <= 0) {
                return;
            }

            // Grid views are touched only on the UI thread, whichever thread delivers the event.
            activity.runOnUiThread(new Runnable() {
                public void run() {

                    // Only views currently attached to the grid are scanned, so off-screen tiles
                    // are not touched here; the loop stops at the first tile whose id matches.
                    final int childCount = mGrid.getChildCount();
                    for(int i = 0; i < childCount; i++) {
                        final View childView = mGrid.getChildAt(i);
                        final int childInterestId = LanretraViewTager.getInterestIdTag(childView);
                        if (childInterestId == interestId) {
                            // Re-reads the interest from the provider so the tile shows its latest
                            // joined state and counts.
                            InterestJson interestJson = LanretraProvider.getInterest(childInterestId);
                            mAdapter.updateView(interestJson, childView);
                            break;
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mViewCreated = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mViewCreated = false;
        getLoaderManager().destroyLoader(LOADER_INTEREST_LIST);
    }

    @Override
    public void onDrawFragment(boolean draw) {
        // Starts a feed every time draw is true, even for an exhausted feeder, unlike
        // startFeedIfPossible.
        if (draw) {
            startFeed();
        }
    }

    /**
     * Does nothing when no feeder is set or the feeder reports no more content.
     */
    protected void startFeedIfPossible() {
        if (mFeeder == null || mFeeder.hasNoMoreContent()) {
            return;
        }

        startFeed();
    }

    protected void startFeed() {
        if (mFeeder != null) {
            mIsFeedComplete = false;
            // Shown first: a feeder with no more content reports completion inside startFeed.
            mLoadingView.setVisibility(View.VISIBLE);
            mFeeder.startFeed(getLanretraService());

            mFeeder.setOnFeedCompletedListener(new IFeeder.OnFeedCompletedListener() {
                public void onRefreshComplete() {
                    //no-op
                }
                public void onFeedComplete() {
                    // Ignores completion after the fragment is detached.
                    if (!isAdded()) {
                        return;
                    }

                    mLoadingView.setVisibility(View.GONE);
                    mIsFeedComplete = true;
                }
            });
        }
    }

    protected void stopFeed() {
        if (mFeeder != null) {
            mFeeder.stopFeed();
        }
    }

    /**
     * Loader id shared by initLoader in onStart and destroyLoader in onDestroyView.
     */
    private final static int LOADER_INTEREST_LIST = 0;
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final Activity activity = getActivity();
        // The filter comes from the feeder; before a feeder is set, getProviderFilter returns null
        // and the URI is built from that null.
        final Uri uri = LanretraProvider.getInterestListUri(getProviderFilter());
        final LanretraCursorLoader loader = new LanretraCursorLoader(activity, uri);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (mAdapter != null) {
            // Swaps the adapter onto the new cursor; onLoaderReset passes null so the adapter lets
            // go of the old one.
            mAdapter.changeCursor(data);
        }

        mLoadingView.setVisibility(View.GONE);
        Uri uri = LanretraProvider.getInterestListUri(getProviderFilter());
        // Ties the cursor to the filtered-list URI, so a notifyChange on that URI, as
        // InterestsListResponseHandler sends, marks this cursor's data as changed.
        data.setNotificationUri(getActivity().getContentResolver(), uri);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        LanretraEventBus.getInstance().register(mEventDispatcher);

        // initLoader reuses an existing loader with this id rather than creating a new one on each
        // start.
        getLoaderManager().initLoader(LOADER_INTEREST_LIST, null, this);
    }
    @Override
    public void onStop() {
        super.onStop();

        LanretraEventBus.getInstance().unregister(mEventDispatcher);
        // The feed is not restarted here on start; onDrawFragment or startFeedIfPossible starts it
        // again.
        stopFeed();
    }

    @Override
    public void onClick(View view) {
        // Both handled view ids carry the interest id tag, so it is read once before branching.
        final int interestId = LanretraViewTager.getInterestIdTag(view);
        switch(view.getId()) {
            case R.id.interest_item_selector: {
                if (mAllowGoToShowInterest) {
                    LanretraEventBus.getInstance().post(new ShowInterestEvent(interestId, null));
                } else {
                    // In toggle mode the current state is read from the selected flag of the
                    // joined mark inside the tile.
                    View checkView = view.findViewById(R.id.interest_joined_mark);
                    boolean isInterestJoined = checkView.isSelected();

                    if(isInterestJoined) {
                        unjoinInterest(interestId);
                    } else {
                        joinInterest(interestId);
                    }
                }
                break;
            }
            case R.id.interest_joined_mark: {
                boolean isInterestJoined = view.isSelected();

                if(isInterestJoined) {
                    unjoinInterest(interestId);
                } else {
                    joinInterest(interestId);
                }
                break;
            }
        }
    }
    public void setAllowGoToShowInterest(boolean allow) {
        mAllowGoToShowInterest = allow;
    }

    /**
     * Each call builds a fresh adapter for the new feeder's filter and replaces the grid's adapter
     * with it.
     */
    public void setInterestFeeder(final IFeeder feeder) {
        if (!mViewCreated) {
            throw new IllegalStateException("setInterestFeeder should be called after onCreateView callback");
        }
        
        this.mFeeder = feeder;

        final String filter = getProviderFilter();
        mAdapter = InterestsGridAdapter.create(
                getActivity(),
                filter,
                mHeaderHeight,
                mAllowJoinInterest,
                this);

        mGrid.setAdapter(mAdapter);
    }

    /**
     * Returns 0 until an adapter exists.
     */
    public int getJoinedCount() {
        return (mAdapter != null) ? mAdapter.getJoinedCount() : 0;
    }

    /**
     * The analytics event is sent after setJoined, whichever path setJoined takes.
     */
    public void joinInterest(int interestId) {
        setJoined(interestId, true);
        if (mSendEventWhenJoinStateChanged) {
            LanretraGoogleAnalyticsHelper.sendEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidUserAction,
                    LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                    LanretraGoogleAnalyticsHelper.EventName.InterestJoin);
        }
    }

    public void unjoinInterest(int interestId) {
        setJoined(interestId, false);
        if (mSendEventWhenJoinStateChanged) {
            LanretraGoogleAnalyticsHelper.sendEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidUserAction,
                    LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                    LanretraGoogleAnalyticsHelper.EventName.InterestUnJoin);
        }
    }

    /**
     * Null while no feeder is set.
     */
    protected String getProviderFilter() {
        return (mFeeder == null) ? null : mFeeder.getProviderFilter();
    }

    /**
     * Requires setInterestFeeder to have run, because mAdapter is used here unguarded. The adapter
     * is updated before either path runs, so the tile reflects the request at once.
     */
    public void setJoined(int interestId, boolean isJoinRequest) {
        mAdapter.setJoined(interestId, isJoinRequest);
        // Pending path: the change is recorded in SPPendingJob and the cached interest is flipped
        // locally; no fan or party counts change here.
        if (SPPendingJob.needToPending(getActivity())) {
            if (isJoinRequest) {
                SPPendingJob.getInstance().addJoinedInterest(interestId);
            } else {
                SPPendingJob.getInstance().removeJoinedInterest(interestId);
            }

            updateJoinedStateImmediately(interestId, isJoinRequest);
        }
        else {
            final String currentLanguage = LanretraPreference.getDefaultLanguageCode(getActivity());

            // Server path: the request's handler adjusts the joined flag and counts and posts the
            // update events; no extra response handler is passed.
            getLanretraService().request(JoinInterestRequest.newRequest(getActivity(), isJoinRequest, interestId,
                    currentLanguage, null));
        }
    }

    /**
     * Sets joined on the InterestJson returned by the provider without saving it back through
     * insertInterest, and leaves fans_count unchanged. The dispatcher is called directly rather
     * than through the bus, so the tile refreshes even while the dispatcher is unregistered.
     */
    private void updateJoinedStateImmediately(int interestId, boolean setJoined) {
        InterestJson interestJson = LanretraProvider.getInterest(interestId);
        if(interestJson != null) {
            interestJson.joined = setJoined;
        }

        mEventDispatcher.onUpdateInterest(new UpdateInterestEvent(interestId));
    }

    protected void setSendEventWhenJoinStateChanged(boolean sendEvent) {
        mSendEventWhenJoinStateChanged = sendEvent;
    }
}

/*
 * Interest tab of the search screen: a grid of interests matching the query, loaded page by page
 * through an InterestsGridFeeder driven by SearchInterestRequestBuilder. The query is read from
 * the arguments in onAttach and used when the feeder is built in onActivityCreated. While started,
 * the fragment listens on the event bus, and a StartSearchEvent for INTEREST restarts the feed.
 * Each finished load posts the row count, shows or hides the empty message, and sends one
 * analytics event per search.
 */
package com.lanretra.application.search;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.lanretra.android.R;
import com.lanretra.application.common.IScrollable;
import com.lanretra.application.common.interest.AbstractInterestsGridFragment;
import com.lanretra.application.common.interest.InterestsGridFeeder;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.events.activity_events.SearchEvent;
import com.lanretra.application.events.interest.InterestJoinedEvent;
import com.lanretra.application.events.interest.InterestLoadedEvent;
import com.lanretra.application.events.search.StartSearchEvent;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.framework.DipPixelHelper;
import com.lanretra.framework.ViewHelper;
import com.lanretra.framework.LanretraEventBus;

public class SearchInterestFragment extends AbstractInterestsGridFragment implements IScrollable {
    private String mQuery;
    /**
     * Empty-result message, looked up and hidden in onViewCreated.
     */
    private View mEmptyDescription;
    /**
     * Lets only one of Search or NoSearchResult be sent per search; reset by onStartSearch.
     */
    private boolean mGAsent = false;

    public String getQuery() {
        return mQuery;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final String language_code = LanretraPreference.getDefaultLanguageCode(getActivity());
        // Relies on mQuery, which onAttach has already set since attach comes before activity
        // creation.
        setInterestFeeder(new InterestsGridFeeder(new SearchInterestRequestBuilder(getActivity()), mQuery, language_code));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mQuery = getArguments().getString("search_query");
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        
        // After the base click handling, broadcasts how many interests the adapter reports as
        // joined.
        LanretraEventBus.getInstance().post(new InterestJoinedEvent(mAdapter.getJoinedCount()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        final View pull_to_refresh_main_layout = view.findViewById(R.id.content);
        if (pull_to_refresh_main_layout != null) {
            // Drops only the top padding; left, right and bottom are kept.
            pull_to_refresh_main_layout.setPadding(pull_to_refresh_main_layout.getPaddingLeft(), 0,
                    pull_to_refresh_main_layout.getPaddingRight(), pull_to_refresh_main_layout.getPaddingBottom());
        }
        return view;
    }

    @Override
    public void onDrawFragment(boolean visible) {
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        // data must be non-null; its row count is posted after the base class has handled the
        // load.
        LanretraEventBus.getInstance().post(new InterestLoadedEvent(data.getCount()));
        // An empty cursor counts as no results only once the feed is complete; with 0 rows and the
        // feed still running, neither branch runs and nothing changes.
        if (data.getCount() == 0 && mIsFeedComplete) {
            mEmptyDescription.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
            if(!mGAsent) { 
                sendGAEvent(LanretraGoogleAnalyticsHelper.EventName.NoSearchResult);
                mGAsent = true;
            }
        } else if(data.getCount() > 0) {
            mEmptyDescription.setVisibility(View.GONE);
            if(!mGAsent) {
                sendGAEvent(LanretraGoogleAnalyticsHelper.EventName.Search);
                mGAsent = true;
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mAdapter != null) {
            final int adapter_count = mAdapter.getCount();
            // Requests the next page when the visible window reaches the end, e.g. first 10 plus 8
            // visible against 18 items; an empty adapter never triggers paging here.
            if (adapter_count != 0 && firstVisibleItem + visibleItemCount >= adapter_count) {
                startFeedIfPossible();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so bus events are only handled while started.
        LanretraEventBus.getInstance().register(this);

        registerPendingGA(-1, null);
        notifyGAReady();
    }

    @Subscribe
    public void onStartSearch(StartSearchEvent event) {
        // Search-start events for other tabs are ignored.
        if(SearchEvent.SearchType.INTEREST.equals(event.type)) {
            mGAsent = false;
            startFeed();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LanretraEventBus.getInstance().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This fragment's onScroll drives paging.
        mGrid.setOnScrollListener(this);
        ViewHelper.setOverscrollDisabled(mGrid);

        mEmptyDescription = getView().findViewById(R.id.grid_empty_description);
        final TextView description = (TextView) mEmptyDescription.findViewById(R.id.description);
        description.setText(getStringWithoutException(R.string.search_interest_list_empty_header_text));
        // 8 dp on left, top and right, none at the bottom.
        mEmptyDescription.setPadding(DipPixelHelper.getPixel(getActivity(), 8),
                DipPixelHelper.getPixel(getActivity(), 8),
                DipPixelHelper.getPixel(getActivity(), 8), 0);
        mEmptyDescription.setVisibility(View.GONE);
    }

    @Override
    public void scrollToTop() {
        // Smooth-scrolls first, then jumps straight to position 0 after 400 ms; isAdded skips the
        // jump if the fragment was removed meanwhile.
        mGrid.smoothScrollToPosition(0);
        mGrid.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    mGrid.setSelection(0);
                }
            }
        }, 400);
    }

    @Override
    protected boolean shouldHaveOptionsMenu() {
        // No menu of its own; the hosting frame owns the search view.
        return false;
    }
}

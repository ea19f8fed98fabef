/*
 * Lists collections that match a search query. A feeder requests result pages from the server,
 * while a cursor loader reads the provider's collection list under the feeder's provider filter
 * and feeds the adapter. Scrolling to the end asks the feeder for more, and a collection-type
 * StartSearchEvent received between onStart and onStop starts a new feed. Each loader result
 * decides whether the empty-result footer shows and which single analytics event, Search or
 * NoSearchResult, is sent for the current search.
 */
package com.lanretra.application.search;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.lanretra.android.R;
import com.lanretra.application.common.IFeeder;
import com.lanretra.application.common.IScrollable;
import com.lanretra.application.common.InterestHeaderScrollHelper;
import com.lanretra.application.common.LanretraCursorLoader;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.common.adapters.CollectionListAdapter;
import com.lanretra.application.common.collection.CollectionGridFeeder;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.activity_events.SearchEvent;
import com.lanretra.application.events.activity_events.ShowCollectionEvent;
import com.lanretra.application.events.activity_events.ShowFragmentEvent;
import com.lanretra.application.events.activity_events.ShowUserEvent;
import com.lanretra.application.events.search.StartSearchEvent;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.framework.DipPixelHelper;
import com.lanretra.framework.ViewHelper;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.LanretraLog;
import com.lanretra.framework.LanretraViewTager;

public class SearchCollectionFragment extends LanretraFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, IScrollable {
    private String mQuery = null;
    private String mLanguageCode = "";
    protected View mEmptyDescription;
    protected View mLoading;
    protected ListView mListView;
    protected IFeeder mFeeder = null;
    protected CollectionListAdapter mAdapter = null;
    /**
     * Row count of the most recent cursor; the feed-complete callback reads it to judge whether
     * the search came back empty.
     */
    protected int mCursorCount = 0;
    /**
     * Set only when the feed completes with no rows in the adapter or the last cursor;
     * onLoadFinished needs it before it shows the empty footer.
     */
    protected boolean mIsFeedComplete = false;
    /**
     * Limits analytics to one event per search; onStartSearch clears it for the next one.
     */
    private boolean mGAsent = false;

    private InterestHeaderScrollHelper mInterestHeaderHelper;

    protected String getProviderFilter() {
        // Null until onCreateView creates the feeder, which happens before the adapter and the
        // loader ask for the filter.
        return mFeeder == null ? null : mFeeder.getProviderFilter();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Arguments must be set with search_query; the query and language read here are passed to
        // the feeder when it is created in onCreateView.
        mQuery = getArguments().getString("search_query");
        mLanguageCode = LanretraPreference.getDefaultLanguageCode(getActivity());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.username:
                String username = LanretraViewTager.getUsernameTag(view);
                LanretraEventBus.getInstance().post(new ShowUserEvent(username, ShowFragmentEvent.Type.ADD));
                break;
            case R.id.collection_item:
                int collectionId = LanretraViewTager.getCollectionIdTag(view);
                LanretraEventBus.getInstance().post(new ShowCollectionEvent(collectionId, ShowFragmentEvent.Type.ADD));
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = LanretraProvider.getCollectionListUri(getProviderFilter(), false);
        return new LanretraCursorLoader(getActivity(), uri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.collection_list, container, false);
        mListView = (ListView) view.findViewById(android.R.id.list);
        ViewHelper.setOverscrollDisabled(mListView);
        // A header_height of 0 or absent adds neither the spacer header nor the scroll helper;
        // header_content_height is used only by that helper.
        int minContentHeight = getArguments().getInt("header_content_height", 0);
        int headerHeight = getArguments().getInt("header_height", 0);
        if (headerHeight > 0) {
            View headerView = new View(view.getContext());
            headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
            mListView.addHeaderView(headerView);

            mInterestHeaderHelper = new InterestHeaderScrollHelper(headerView, minContentHeight);
        }
        // Footers are added in a fixed order: loading indicator, empty-result text, then an 8-unit
        // spacer.
        mLoading = inflater.inflate(R.layout.card_deck_loading_footer, null);
        mListView.addFooterView(mLoading);
        mEmptyDescription = getLayoutInflater(null).inflate(R.layout.no_contents_text_box, null);
        ((TextView) mEmptyDescription.findViewById(R.id.description)).setText(getStringWithoutException(R.string.search_collection_list_empty_header_text));
        mListView.addFooterView(mEmptyDescription);
        // Kept invisible rather than removed until onLoadFinished decides to show it or to remove
        // it for good.
        mEmptyDescription.setVisibility(View.INVISIBLE);

        View spaceView = new View(getActivity());
        spaceView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DipPixelHelper.getPixel(getActivity(), 8)));
        mListView.addFooterView(spaceView);

        // An existing feeder is kept, so a recreated view reuses the same feeder instead of
        // starting a fresh one.
        if (mFeeder == null)
            mFeeder = new CollectionGridFeeder(new SearchCollectionsRequest.Builder(getActivity()), mQuery, mLanguageCode);

        mFeeder.setOnFeedCompletedListener(new IFeeder.OnFeedCompletedListener() {
            @Override
            public void onFeedComplete() {
                // The loading footer is removed when the feed completes and is not added back
                // anywhere in this class.
                mListView.removeFooterView(mLoading);
                // Empty only if both the adapter and the last cursor have no rows at completion;
                // rows already stored keep this false.
                if (mAdapter != null && mAdapter.getCount() == 0 && mCursorCount == 0)
                    mIsFeedComplete = true;

            }

            @Override
            public void onRefreshComplete() {
            }
        });

        // Created after the feeder so getProviderFilter returns the feeder's filter rather than
        // null.
        mAdapter = CollectionListAdapter.create(getActivity(), getProviderFilter(), this);
        mListView.setAdapter(mAdapter);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mInterestHeaderHelper != null)
                    mInterestHeaderHelper.onScroll(view);

                if (mAdapter == null)
                    return;

                int count = mAdapter.getCount();
                if (count == 0)
                    return;

                // Loads more once the last visible position reaches the adapter count, e.g. 20
                // rows with first visible 15 and 5 visible gives 20 >= 20; positions also count
                // the header, so with a header this fires slightly earlier.
                if (firstVisibleItem + visibleItemCount >= count && !mFeeder.hasNoMoreContent()) {
                    startFeed();
                }
            }
        });

        // Loader id 0; onCreateLoader builds its URI from the feeder's filter, which exists by
        // this point.
        getLoaderManager().initLoader(0, null, this);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops any running feed once the fragment leaves its activity.
        if (mFeeder != null)
            mFeeder.stopFeed();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        if (mAdapter != null)
            mAdapter.swapCursor(cursor);
        LanretraLog.LogDebug(TAG, "Load Finished:" + cursor.getCount());
        mCursorCount = cursor.getCount();

        Uri uri = LanretraProvider.getCollectionListUri(getProviderFilter(), false);
        // Attaches the same list URI to the cursor, so change notifications on that URI reach it.
        cursor.setNotificationUri(getActivity().getContentResolver(), uri);

        // Three cases: feed done and no rows shows the empty text and sends NoSearchResult once;
        // any rows drop the empty footer and send Search once; no rows before completion changes
        // nothing.
        if (cursor.getCount() == 0 && mIsFeedComplete) {
            mEmptyDescription.setVisibility(View.VISIBLE);
            if (!mGAsent) {
                sendGAEvent(LanretraGoogleAnalyticsHelper.EventName.NoSearchResult);
                mGAsent = true;
            }
        } else if (mCursorCount > 0) {
            // Once removed, the empty footer is not re-added, so a later empty result in this view
            // shows no empty text.
            mListView.removeFooterView(mEmptyDescription);
            if (!mGAsent) {
                sendGAEvent(LanretraGoogleAnalyticsHelper.EventName.Search);
                mGAsent = true;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null)
            mAdapter.swapCursor(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribed only between onStart and onStop, so search events posted while stopped are
        // not received.
        LanretraEventBus.getInstance().register(this);
    }

    @Subscribe
    public void onStartSearch(StartSearchEvent event) {
        if (SearchEvent.SearchType.COLLECTION.equals(event.type)) {
            // Cleared so the new search sends its own analytics event.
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
    public void scrollToTop() {
        // A smooth scroll can stop short, so after 400 ms the list jumps to row 0, but only if the
        // fragment is still added.
        mListView.smoothScrollToPosition(0);
        mListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded())
                    mListView.setSelection(0);
            }
        }, 400);
    }

    @Override
    protected boolean shouldHaveOptionsMenu() {
        return false;
    }

    protected void startFeed() {
        // Each call passes the service from the base fragment to the feeder, which does the actual
        // request.
        mFeeder.startFeed(getLanretraService());
    }
}

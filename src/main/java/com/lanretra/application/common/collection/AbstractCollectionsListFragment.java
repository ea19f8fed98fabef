/*
 * A list fragment that shows collections read from the content provider while a feeder pulls more
 * pages from the server into it. A loader supplies the cursor when the fragment starts. Each time
 * the feeder finishes a session, feedCompleted runs a fresh query and swaps it into the adapter.
 * Scrolling to the end starts another feeder session. When the arguments give a header height, a
 * blank header row keeps room for an external interest header, which InterestHeaderScrollHelper
 * keeps in step with the list. Footers show a loading row, an empty-state text, and an 8dp spacer.
 */
package com.lanretra.application.common.collection;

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

import com.lanretra.android.R;
import com.lanretra.application.common.IFeeder;
import com.lanretra.application.common.IForceScroll;
import com.lanretra.application.common.IInterestScroller;
import com.lanretra.application.common.InterestHeaderScrollHelper;
import com.lanretra.application.common.LanretraCursorLoader;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.common.adapters.CollectionListAdapter;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.activity_events.ShowCollectionEvent;
import com.lanretra.application.events.activity_events.ShowFragmentEvent;
import com.lanretra.application.events.activity_events.ShowUserEvent;
import com.lanretra.application.events.feed.FeedLoadCompleteEvent;
import com.lanretra.application.events.interest.InterestHeaderScrollHelperCreateEvent;
import com.lanretra.framework.DipPixelHelper;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.LanretraLog;
import com.lanretra.framework.LanretraViewTager;

public abstract class AbstractCollectionsListFragment extends LanretraFragment
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, IForceScroll, InterestHeaderScrollHelper.ForceScrollListener, IInterestScroller {

    protected ListView mListView;
    protected AbsCollectionGridFeeder mFeeder = null;
    protected CollectionListAdapter mAdapter = null;
    protected InterestHeaderScrollHelper mInterestHeaderHelper;
    protected boolean mIsLoading = false;
    /**
     * Row count of the last loader cursor; it alone decides whether content exists in
     * updateEmptyBox.
     */
    protected int mCursorCount = 0;
    protected boolean mIsFeedComplete = false;

    protected View mLoading;
    protected View mEmptyDescription;
    private boolean mExcludeFollowed;
    private int mHeaderContentHeight;
    private int mHeaderContainerHeight;
    /**
     * The cursor this fragment queried itself in feedCompleted. Only this one is closed by the
     * fragment when it is replaced, because swapCursor does not close the old cursor and a cursor
     * from the loader is not the fragment's to close.
     */
    private Cursor mFeedCursor;

    protected abstract String getLanguageCode();

    protected abstract AbsCollectionGridFeederRequestBuilder getFeedRequestBuilder();

    protected abstract Object getFeedKey();

    public AbstractCollectionsListFragment() {
    }

    private void feedCompleted() {

        mListView.removeFooterView(mLoading);
        mIsLoading = false;

        Uri uri = LanretraProvider.getCollectionListUri(getProviderFilter(), mExcludeFollowed);

        // Queries again instead of waiting for the loader, so rows stored during the feed session
        // appear right away. Setting the notification URI makes the new cursor follow later
        // provider changes too.
        Cursor newCursor = getActivity().getContentResolver().query(uri, null, null, null, null);

        Cursor oldCursor = mAdapter.swapCursor(newCursor);
        if (oldCursor != null && oldCursor == mFeedCursor) {
            oldCursor.close();
        }
        mFeedCursor = newCursor;
        newCursor.setNotificationUri(getActivity().getContentResolver(), uri);

        LanretraEventBus.getInstance().post(new FeedLoadCompleteEvent(this));

        // The feed counts as finished and empty only when both the adapter and the last loader
        // result have no rows; nothing here sets the flag back to false.
        if (mAdapter != null && mAdapter.getCount() == 0 && mCursorCount == 0) {
            mIsFeedComplete = true;
        }

        updateEmptyBox();

    }

    private void updateEmptyBox() {
        if (mCursorCount > 0) {
            //contents exist

            mListView.removeFooterView(mEmptyDescription);

        } else if (mCursorCount == 0 && mIsFeedComplete) {

            mEmptyDescription.setVisibility(View.VISIBLE);
            // The filler row fills the rest of the screen under the empty text, less the part of
            // the header that sits outside its content. For example, a 1000px view, a 200px text,
            // and a 300px header with 250px of content give 1000 - 200 - 50 = 750px.
            int height = getView().getMeasuredHeight() - mEmptyDescription.getMeasuredHeight() - (mHeaderContainerHeight - mHeaderContentHeight);
            View view = new View(mEmptyDescription.getContext());
            view.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    height));
            mListView.addFooterView(view);
        }
    }

    @Override
    public void forceScroll(int scroll) {
        if (mInterestHeaderHelper != null) {
            mInterestHeaderHelper.forceScrollTo(scroll);
        }
    }

    protected String getProviderFilter() {
        if (mFeeder == null) {
            return null;
        }
        return mFeeder.getProviderFilter();
    }

    /**
     * Changes the URI that onCreateLoader and feedCompleted build, so it has to be called before
     * initLoader runs in onViewCreated; otherwise it throws.
     */
    protected void hideFollowedCollections(boolean flag) {
        if (getLoaderManager().hasRunningLoaders()) {
            throw new IllegalStateException("hideFollowed should be called before init loader");
        }
        mExcludeFollowed = flag;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.username:
                String username = LanretraViewTager.getUsernameTag(v);
                LanretraEventBus.getInstance().post(new ShowUserEvent(username, ShowFragmentEvent.Type.ADD));
                break;

            case R.id.collection_item:
                int collectionId = LanretraViewTager.getCollectionIdTag(v);
                LanretraEventBus.getInstance().post(new ShowCollectionEvent(collectionId, ShowFragmentEvent.Type.ADD));
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = LanretraProvider.getCollectionListUri(getProviderFilter(), mExcludeFollowed);
        return new LanretraCursorLoader(getActivity(), uri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.collection_list, container, false);
        mListView = (ListView) view.findViewById(android.R.id.list);

        // getArguments() must be non-null here. A header height of 0 means no header spacer and no
        // scroll helper, and the helper-dependent methods then do nothing.
        mHeaderContentHeight = getArguments().getInt("header_content_height", 0);
        mHeaderContainerHeight = getArguments().getInt("header_height", 0);
        if (mHeaderContainerHeight > 0) {
            // move header aside
            View headerView = new View(view.getContext());
            headerView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    mHeaderContainerHeight
            ));
            mListView.addHeaderView(headerView);
            mInterestHeaderHelper = new InterestHeaderScrollHelper(headerView, mHeaderContentHeight);
            mInterestHeaderHelper.setForceScrollListener(this);

            LanretraEventBus.getInstance().post(new InterestHeaderScrollHelperCreateEvent());
        }

        mLoading = inflater.inflate(R.layout.card_deck_loading_footer, null);
        mListView.addFooterView(mLoading);
        mIsLoading = true;

        mEmptyDescription = getLayoutInflater(null).inflate(R.layout.no_contents_text_box, null);
        mListView.addFooterView(mEmptyDescription);
        mEmptyDescription.setVisibility(View.GONE);

        View spacerView = new View(getActivity());
        spacerView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                DipPixelHelper.getPixel(getActivity(), 8.0f))
        );
        mListView.addFooterView(spacerView);

        // The feeder survives view recreation, so paging carries on from the page it had reached
        // instead of starting over.
        if (mFeeder == null) {
            mFeeder = new CollectionGridFeeder(getFeedRequestBuilder(), getFeedKey(), getLanguageCode());

        }

        mFeeder.startFeed(this.getLanretraService());
        mFeeder.setOnFeedCompletedListener(new IFeeder.OnFeedCompletedListener() {

            @Override
            public void onRefreshComplete() {

            }

            @Override
            public void onFeedComplete() {
                if (AbstractCollectionsListFragment.this.isAdded()) {
                    feedCompleted();
                }
            }

        });

        // The adapter starts with whatever the provider already holds for this filter;
        // onLoadFinished and feedCompleted replace its cursor later.
        mAdapter = CollectionListAdapter.create(getActivity(), getProviderFilter(), this);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mAdapter == null) {
                    return;
                }

                if (mInterestHeaderHelper != null) {
                    mInterestHeaderHelper.onScroll(view);
                }

                int count = mAdapter.getCount();
                if (count == 0) {
                    return;
                }

                // firstVisibleItem counts the header spacer too, so the sum can reach the adapter
                // count a row or so before the last collection is on screen. Calls made while a
                // session is running are ignored by startFeed.
                int currentCount = (firstVisibleItem + visibleItemCount);
                if ((currentCount) >= count) {
                    if (mFeeder.hasNoMoreContent() == false) {
                        mFeeder.startFeed(AbstractCollectionsListFragment.this.getLanretraService());

                        // mIsLoading keeps the loading footer from being added twice;
                        // feedCompleted removes it and clears the flag.
                        if (mIsLoading == false) {
                            mListView.addFooterView(mLoading);

                            mIsLoading = true;
                        }
                    }

                }
            }
        });

        return view;
    }


    @Override
    public void onDetach() {
        // Stops the feeder so that no further requests or callbacks reach a fragment that has been
        // detached.
        super.onDetach();
        if (mFeeder != null) {
            mFeeder.stopFeed();
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (mAdapter != null) {
            // changeCursor closes the previous cursor, including one that feedCompleted set, so
            // mFeedCursor may point to a closed cursor afterwards; it is only compared, never
            // read.
            mAdapter.changeCursor(cursor);
        }

        LanretraLog.LogError(TAG, "Load Finished:" + cursor.getCount());
        mCursorCount = cursor.getCount();

        Uri uri = LanretraProvider.getCollectionListUri(getProviderFilter(), mExcludeFollowed);
        cursor.setNotificationUri(getActivity().getContentResolver(), uri);

        updateEmptyBox();

        LanretraEventBus.getInstance().post(new FeedLoadCompleteEvent(this));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
        }
    }

    @Override
    public void onNeedToForceScroll(int scroll) {
        // Puts the first list item, the header spacer, scroll pixels above the top edge, which
        // moves the list to that scroll offset.
        mListView.setSelectionFromTop(0, -scroll);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loader id 0 is the only loader; its URI uses mExcludeFollowed as it is at this moment.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void setOnScrollListener(IInterestScroller.OnScrollListener listener) {
        if (mInterestHeaderHelper != null) {
            mInterestHeaderHelper.setOnScrollListener(listener);
        }
    }

    protected void setNoContentsText(String text) {
        if (mEmptyDescription == null) {
            return;
        }
        TextView noContentDescriptionTextView = (TextView) mEmptyDescription.findViewById(R.id.description);
        noContentDescriptionTextView.setText(text);
    }

    @Override
    public void setOnUpdateScrollEnabled(boolean enabled) {
        if (mInterestHeaderHelper != null) {
            mInterestHeaderHelper.setOnUpdateScrollEnabled(enabled);
        }
    }
}

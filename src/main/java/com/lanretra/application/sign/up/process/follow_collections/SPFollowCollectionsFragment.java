/*
 * Runs the grid screen where a signing-up user picks collections to follow. onActivityCreated
 * creates the feeder and starts its network feed. It then builds the adapter from an immediate
 * provider query and starts a loader whose cursors replace the adapter's. Feeder callbacks hide
 * the loading view and set the adapter's section boundary. Clicks either send a follow request or
 * toggle a pending follow kept in SPPendingJob, and event bus updates redraw the matching visible
 * cell. Anything that calls getProviderFilter needs mFeeder, so it depends on onActivityCreated
 * having run.
 */
package com.lanretra.application.sign.up.process.follow_collections;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.actionbarsherlock.app.ActionBar;
import com.squareup.otto.Subscribe;
import com.lanretra.android.R;
import com.lanretra.application.collection.FollowCollectionRequest;
import com.lanretra.application.common.AbstractGridFragment;
import com.lanretra.application.common.SPPendingJob;
import com.lanretra.application.common.LanretraCursorLoader;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.collection.UpdateCollectionEvent;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.LanretraLog;
import com.lanretra.framework.LanretraViewTager;

import org.holoeverywhere.widget.GridView;

public class SPFollowCollectionsFragment extends AbstractGridFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	protected FollowingCollectionGridFeeder mFeeder = null;
	protected FollowingCollectionGridAdapter mAdapter = null;

	/**
	 * Counts only followed collections under this fragment's provider filter; the cursor is
	 * closed before returning.
	 */
	public int getFollowedCount() {
		Context context = getActivity();
		// The onlyFollowed query parameter narrows the same list URI the grid uses to the followed
		// rows.
		Uri uri = LanretraProvider.getCollectionListUri(getProviderFilter()).buildUpon()
                .appendQueryParameter("onlyFollowed", "true")
                .build();
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

    public String getProviderFilter() {
        // Delegates to the feeder, so it can only be called once onActivityCreated has created
        // mFeeder.
        return mFeeder.getProviderFilter();
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        mFeeder = new FollowingCollectionGridFeeder(getActivity(), LanretraInstanceData.getCurrentUsername(getActivity()));
        mFeeder.setOnFeedCompletedListener(new FollowingCollectionGridFeeder.OnSectionedFeedCompletedListener() {
            @Override
            public void onFirstSecetionFeedCompleted(int sectionChildNumber) {
                // An empty first section keeps the loading view up until onFeedComplete hides it.
                if (getActivity() != null && sectionChildNumber > 0) {
                    mLoadingView.setVisibility(View.GONE);
                }
                // A count of 0 puts every position, including 0, into the second section.
                mAdapter.setFirstSectionChildNumber(sectionChildNumber);
            }

            @Override
            public void onFeedComplete() {
                if (getActivity() != null) {
                    mLoadingView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onRefreshComplete() {
            }
        });
		mFeeder.startFeed(getLanretraService());

		// The direct query gives the grid rows before the loader delivers; mHeaderHeight is passed
		// as the action bar height used for header padding.
		mAdapter = FollowingCollectionGridAdapter.create(getActivity(), getProviderFilter(), mHeaderHeight);
		mGrid.setAdapter(mAdapter);
		mGrid.setOnItemClickListener(this);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Clears the collections stored under this filter before loading, so each new loader
        // starts from an empty list that the feeder refills.
        LanretraProvider.clearFilteredCollections(getProviderFilter());
		Uri uri = LanretraProvider.getCollectionListUri(getProviderFilter());
		return new LanretraCursorLoader(getActivity(), uri);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.follow_collection_content, container, false);
		mGrid = (GridView) view.findViewById(R.id.home_collection_grid);
        mLoadingView = view.findViewById(R.id.loading);

        Bundle args = getArguments();
        // The header is initialised only once; when the view is recreated with an existing header,
        // only the scroll listener is attached again.
        if (args != null && mHeader == null) {
            int headerId = args.getInt("header_id");
            View header = getActivity().findViewById(headerId);
            initHeader(header, args.getInt("header_height"));
        } else if (mHeader != null) {
            mGrid.setOnScrollListener(this);
        }

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mFeeder.stopFeed();
	}

    @Override
    protected void onInitActionBar(ActionBar actionBar) {
        super.onInitActionBar(actionBar);
        actionBar.setDisplayShowHomeEnabled(false);
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int collectionId = LanretraViewTager.getCollectionIdTag(view);
        CollectionJson collection = LanretraProvider.getCollection(collectionId);
        // Without pending mode, the follow goes to the server directly; in pending mode, the
        // followed flag flips locally and the id is added to or removed from the pending set.
        if (! SPPendingJob.needToPending(view.getContext())) {
            getLanretraService().request(FollowCollectionRequest.newRequest(getActivity(), collectionId, null));
        } else {
            collection.followed = !collection.followed;
            if (collection.followed) {
                SPPendingJob.getInstance().addFollowedCollection(collectionId);
            } else {
                SPPendingJob.getInstance().removeFollowedCollection(collectionId);
            }
        }
        // Each grid cell is a ViewGroup whose first child is the Checkable ImageView that
        // updateView expects.
        mAdapter.updateView(collection, ((ViewGroup) view).getChildAt(0));
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (mAdapter != null)
			mAdapter.changeCursor(null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (mAdapter != null) {
			mAdapter.changeCursor(cursor);
		}
		LanretraLog.LogDebug(TAG, "Load Finished:" + cursor.getCount());

		Uri uri = LanretraProvider.getCollectionListUri(getProviderFilter());
		// Registering the list URI lets the cursor be notified when the provider signals changes
		// to this filter's collections.
		cursor.setNotificationUri(getActivity().getContentResolver(), uri);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

		if (mAdapter != null && totalItemCount != 0) {
			// Loads more when within one screen of the end, e.g. total 40 and visible 10 trigger
			// from first item 20 on (20 + 10 >= 30).
			if (firstVisibleItem + visibleItemCount >= totalItemCount - visibleItemCount) {
				mFeeder.startFeed(getLanretraService());
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering in onStart and unregistering in onStop limits event handling to the time the
		// fragment is started.
		LanretraEventBus.getInstance().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		LanretraEventBus.getInstance().unregister(this);
	}

	@Subscribe
	public void onUpdateCollection(UpdateCollectionEvent event) {
		int collectionId = event.collectionId;
		// Events with non-positive ids are ignored.
		if (collectionId > 0) {
			int childCount = mGrid.getChildCount();
			// Only the cells currently on screen are scanned; cells bound later pick up provider
			// state through bindView.
			for (int index = 0; index < childCount; index++) {
				ViewGroup gridItem = (ViewGroup) mGrid.getChildAt(index);
				int currentCollectionId = LanretraViewTager.getCollectionIdTag(gridItem);
				if (currentCollectionId == event.collectionId) {
					CollectionJson collection = LanretraProvider.getCollection(currentCollectionId);
					mAdapter.updateView(collection, gridItem.getChildAt(0));
					break;
				}

			}
		}
	}

}

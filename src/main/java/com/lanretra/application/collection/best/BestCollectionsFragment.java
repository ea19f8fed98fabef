/*
 * Shows the best collections in a grid under a header view that slides up as the grid scrolls.
 * onViewCreated reads the column count and sends the request, and waits for the header's first
 * layout before building the adapter with the header height. updateAdapterItems drains the queued
 * response only once both the adapter and the response exist, so whichever of the two arrives last
 * fills the grid. The options menu sets up a share provider whose chosen target decides how the
 * page link is sent. A load error or a response without collections posts a back-press event and
 * shows a connection toast.
 */
package com.lanretra.application.collection.best;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.actionbarsherlock.widget.ShareActionProvider.OnShareTargetSelectedListener;
import com.actionbarsherlock.widget.VingleActivitySortHelper;
import com.android.volley.VolleyError;
import com.lanretra.android.R;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.common.LanretraUrl;
import com.lanretra.application.events.activity_events.BackPressedWithoutPropagationToFragmentEvent;
import com.lanretra.application.helper.ShareHelper;
import com.lanretra.application.json.BestCollectionsJson;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.custom_view.LanretraToast;
import com.lanretra.framework.ViewHelper;
import com.lanretra.framework.ViewHelper.OnGlobalLayoutListener;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

public class BestCollectionsFragment extends LanretraFragment
									 implements OnScrollListener {

	private GridView mGrid;
	private ArrayAdapter<CollectionJson> mAdapter;
	/**
	 * Holds the response items until the adapter exists; emptied as they move into the adapter.
	 */
	private Queue<CollectionJson> mBestCollections;
	private View mHeaderView;
	private View mLoadingView;
	/**
	 * Header offset applied in the previous scroll callback, so the header is moved by the
	 * difference only.
	 */
	private int mLastYPosition;
	private int mColumnCount = 0;

	private String getAppUri() {
		return new LanretraUrl(LanretraUrl.Type.BEST_COLLECTIONS).getAppUri().toString();
	}

	private int getColumnCount() {
		return mColumnCount;
	}

	/**
	 * Works out how far above its resting place the header should sit, from the first visible
	 * cell. In row 0 this is that cell's top. Deeper in the grid, the spacer row and the full rows
	 * above are subtracted: top -30, header 200, item 300 and row 3 give -30 - (200 + 600) = -830.
	 */
	private int getNeededScrollAmount(AbsListView grid) {
		View topCell = grid.getChildAt(0);
		if (topCell == null ) {
			return 0;
		}
		
		int itemHeight = topCell.getMeasuredHeight();
		// Dividing by the column count turns the first visible position into a row index;
		// onViewCreated must already have set the count.
		int topRowIndex = grid.getFirstVisiblePosition() / getColumnCount();
		
		int scrollAmount = topCell.getTop();

		// adjust scroll amount by the size of row its above.
		if (topRowIndex >= 1) {
			scrollAmount -= mHeaderView.getMeasuredHeight() + itemHeight * (topRowIndex-1);
		}

		return scrollAmount;
	}

	private APIResponseHandler<BestCollectionsJson> mResponseHandler =
			new APIResponseHandler<BestCollectionsJson>() {

		private void goBackWithErrorMessage() {
			LanretraEventBus.getInstance().postAsync(new BackPressedWithoutPropagationToFragmentEvent());
			LanretraToast.show(getActivity(), getStringWithoutException(R.string.fail_to_connect_a_server));
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// just in case the activity is already dead.
			if (!isAdded()) {
				return;
			}

			goBackWithErrorMessage();
		}

		@Override
		public void onResponse(BestCollectionsJson response) {
			// just in case the activity is already dead.
			if (!isAdded()) {
				return;
			}

			// A null response or null collections array ends in the NullPointerException branch,
			// which is handled like a network failure.
			try {
				CollectionJson[] bestCollections = response.collections;

				mBestCollections = new LinkedList<CollectionJson>(
										Arrays.asList(bestCollections));
				updateAdapterItems();
				// The spinner is hidden once data arrives even if the adapter is not built yet;
				// the layout callback then calls updateAdapterItems again.
				mLoadingView.setVisibility(View.GONE);
			} catch (NullPointerException e) {
				goBackWithErrorMessage();
			}
		}
	};

	private String getWebUrl() {
		return new LanretraUrl(LanretraUrl.Type.BEST_COLLECTIONS).getWebUrl().toString();
	}
	
	private void initShareActionProvider(ShareActionProvider shareProvider) {
		OnShareTargetSelectedListener listener = new OnShareTargetSelectedListener() {
			@Override
			public boolean onShareTargetSelected(
					ShareActionProvider source, Intent intent) {
				return shareCard(intent);
			}
		};

		shareProvider.setOnShareTargetSelectedListener(listener);
		shareProvider.setShareHistoryFileName(null);

		// A plain-text ACTION_SEND lets the provider list apps that accept shared text; the link
		// itself is added only after a target is chosen.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND).setType("text/plain");
		shareProvider.setShareIntent(intent);
	}

	/**
	 * offsetTopAndBottom moves by a relative amount, so only the change since the last call is
	 * applied: going from -100 to -130 moves the header up 30 pixels.
	 */
	private void scrollView(View gridCellInfoView,
							int newYPosition) {

		int delta = newYPosition - mLastYPosition;
		mLastYPosition = newYPosition;
		
		gridCellInfoView.offsetTopAndBottom(delta);
	}

	/**
	 * Routes the chosen target by package name: three packages go to dedicated ShareHelper paths,
	 * and every other target gets the web URL with a source query appended and is launched
	 * directly, returning true.
	 */
	private boolean shareCard(Intent intent) {
		String packageName = intent.getComponent().getPackageName();
		VingleActivitySortHelper.share(getActivity(), packageName);

		String webUrl = getWebUrl();
		
		if (packageName.contains("com.kakao.talk")) {
			return handleKaKaoShare();
		} else if (packageName.contains("com.facebook.katana")) {
			return handleFacebookShare(intent);
		} else if (packageName.contains("com.twitter.android")) {
			return handleTwitterShare(intent);
		} else {
			String url = null;
			if (packageName.contains("com.kakao.story")) {
				url = webUrl + "?cshsrc==ks";
			} else {
				url = webUrl + "?cshsrc==v";
			}			
			intent.putExtra(Intent.EXTRA_TEXT, url);
			startActivity(intent);
		}

		return true;
	}
	
	protected boolean handleFacebookShare(Intent intent) {
		return ShareHelper.handleFacebookShare(getActivity(), intent, getWebUrl());
	}

	protected boolean handleKaKaoShare() {
		String title = getStringWithoutException(R.string.best_100_collections_share_title);
		String thumbnail = getStringWithoutException(R.string.best_100_collections_image_url);
		String webUrl = getWebUrl() + "?cshsrc=ka";
		String appUri = getAppUri();

		String appName = getStringWithoutException(R.string.app_name);

		// Tries the newer helper first and falls back to the older one only when it returns false.
		if (!ShareHelper.handleKakaoShare(getActivity(), thumbnail, 600, 790, webUrl, appUri, title)) {
			return ShareHelper.handleKakaoShareOld(getActivity(), webUrl, appName, title);
		} else {
			return true;
		}
	}
	
	protected boolean handleTwitterShare(Intent intent) {
		String text = getStringWithoutException(R.string.best_100_collections_share_title) + " " +
						getWebUrl() + " via " + "@exampleapp";

		return ShareHelper.handleTwitterShare(getActivity(), intent, text);
	}

	@Override
	protected boolean onCreateOptionsMenuImpl(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.share_menu, menu);

		MenuItem shareMenu = menu.findItem(R.id.menu_share);

		if (shareMenu != null) {
			initShareActionProvider((ShareActionProvider)shareMenu.getActionProvider());
		}

		return true;
	}


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.best_collections, parent, false);
    }

    @Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		// Recomputed from cell positions on every callback; the callback's arguments are not used.
		int newYPosition = getNeededScrollAmount(view);
		
		scrollView(mHeaderView, newYPosition);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onStart() {
		super.onStart();
		sendGAView("Best_Collections");
	}
    
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Must be set before the adapter or any scroll calculation reads it.
		mColumnCount = getActivity().getResources().getInteger(R.integer.best_collection_num_columns);
		
		mGrid = (GridView) view.findViewById(R.id.best_collection_grid);
		mHeaderView = view.findViewById(R.id.header_container);
		
		// The adapter is created only after the header has a measured height, because its spacer
		// cells copy that height.
		ViewHelper.addFirstGlobalLayoutListener(mHeaderView,
									new OnGlobalLayoutListener() {
										
			@Override
			public void onGlobalLayout(View v) {
				mAdapter = new BestCollectionsAdapter(getActivity(), v.getHeight(), getColumnCount());
				mGrid.setAdapter(mAdapter);
				// Covers the case where the response arrived before layout.
				updateAdapterItems();
			}
		});
		
		mLoadingView = view.findViewById(R.id.best_collection_loading);
		mGrid.setOnScrollListener(this);
		
		// The request goes out at once, so its handler may run before or after the layout callback
		// above.
		getLanretraService().request(BestCollectionsRequest.newRequest(getActivity(), mResponseHandler));
	}
    
    /**
     * Moves the queued collections into the adapter and leaves the queue empty, so a later call
     * cannot add them twice.
     */
    public void updateAdapterItems() {
    	if (mAdapter == null || mBestCollections == null) {
    		return;
    	}
    	
    	while (!mBestCollections.isEmpty()) {
    		mAdapter.add(mBestCollections.poll());
    	}
    }
}

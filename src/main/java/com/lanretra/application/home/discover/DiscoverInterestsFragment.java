/*
 * Shows a grid of interests on the discover screen. onCreateView inflates the layout and fills the
 * base class's grid, loading view and header fields. onActivityCreated, which Android calls after
 * onCreateView, then attaches a DiscoverInterestsGridFeeder for the current user and default
 * language. Scrolling to the end of the adapter asks the base class for another page. Between
 * onStart and onStop the fragment listens on the event bus, and an InterestLoadedEvent with a
 * positive count hides the first-load header.
 */
package com.lanretra.application.home.discover;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.squareup.otto.Subscribe;
import com.lanretra.android.R;
import com.lanretra.application.common.interest.AbstractInterestsGridFragment;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.events.interest.InterestLoadedEvent;
import com.lanretra.framework.LanretraEventBus;

import org.holoeverywhere.widget.GridView;

public class DiscoverInterestsFragment extends AbstractInterestsGridFragment {

	private View mLoadingHeader;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The current username is passed as the feeder's accessToken argument. The feeder uses
		// that same string in request paths and in its provider filter.
		String accessToken = LanretraInstanceData.getCurrentUsername(getActivity());
		String languageCode = LanretraPreference.getDefaultLanguageCode(getActivity());

		setInterestFeeder(new DiscoverInterestsGridFeeder(getActivity(), accessToken, languageCode));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.discover_interest_grid, container, false);

		// These assignments fill fields inherited from the base class, so they must be set before
		// the base class uses the grid or the loading view.
		mGrid = (GridView) view.findViewById(R.id.home_collection_grid);
		mLoadingHeader = view.findViewById(R.id.loading_at_first);
		mLoadingView = view.findViewById(R.id.loading);

		mHeader = view.findViewById(R.id.grid_header);
		((TextView)mHeader.findViewById(R.id.grid_header_text)).setText(getStringWithoutException(R.string.pick_your_interests_to_join_parties));
		// Converts 47dp to pixels for the current screen density, so a density of 2.0 gives 94 px.
		// The cast truncates any fraction.
		int allCategoryHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 47, getResources().getDisplayMetrics());
		initHeader(mHeader, allCategoryHeight);


        setAllowGoToShowInterest(true);
		return view;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		if (mAdapter == null) {
			return;
		}

		int count = mAdapter.getCount();
		// While the adapter is empty, scrolling never triggers paging, so the first page must come
		// from the feeder being started elsewhere.
		if (count == 0)
			return;

		// Fires once the last adapter item is on screen. For example, with count 40,
		// firstVisibleItem 32 and visibleItemCount 8, 32 + 8 = 40 >= 40, so the next page is
		// requested.
		if (firstVisibleItem + visibleItemCount >= count) {
			startFeedIfPossible();
		}

	}

	@Override
	protected void onInitActionBar(ActionBar actionBar) {
		super.onInitActionBar(actionBar);
		actionBar.setDisplayShowTitleEnabled(true);
		showActionbarUpIcon();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(getStringWithoutException(R.string.discover_parties));
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering only while started means the loaded event is not handled while the fragment
		// is stopped. A load that finishes then leaves the header showing until a later event
		// arrives.
		LanretraEventBus.getInstance().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		LanretraEventBus.getInstance().unregister(this);
	}

	@Subscribe
	public void onFeedLoaded(InterestLoadedEvent event) {

		// A zero count, which the feeder posts on a failed suggested load, leaves the first-load
		// header visible.
		if (event.getCount() > 0) {
			mLoadingHeader.setVisibility(View.GONE);
		}

	}
	@Override
	public boolean sendGAView() {
		sendGAView("Discovery_Interests");
		return true;
	}

}

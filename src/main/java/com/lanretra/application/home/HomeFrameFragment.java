/*
 * Home screen with three swipeable tabs in a ViewPager under a tab strip, Feed (0), Interests (1)
 * and Collections (2), plus a search action view in the options menu. It opens on Interests. The
 * first selection of Feed or Collections posts an UpdateHomeEvent for that page, and every
 * selection records the index as the last session and sends an analytics view. Reselecting a tab
 * scrolls an IScrollable page to the top, and a submitted search posts a SearchEvent typed by the
 * current tab. The bus registration lasts from onStart to onStop, so language changes are heard
 * only then.
 */
package com.lanretra.application.home;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;
import com.lanretra.android.R;
import com.lanretra.application.common.IScrollable;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.events.activity_events.SearchEvent;
import com.lanretra.application.events.activity_events.ShowFragmentEvent;
import com.lanretra.application.events.home.UpdateHomeEvent;
import com.lanretra.application.events.settings.ChangeDefaultLanguageEvent;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.home.collection.HomeCollectionsFragment;
import com.lanretra.application.home.feed.HomeFeedFragment;
import com.lanretra.application.home.interest.HomeInterestsFragment;
import com.lanretra.custom_view.PagerSlidingTabStrip;
import com.lanretra.custom_view.LanretraSearchView;
import com.lanretra.framework.DipPixelHelper;
import com.lanretra.framework.KeyboardHelper;
import com.lanretra.framework.LanretraEventBus;

import java.lang.ref.WeakReference;

public class HomeFrameFragment extends LanretraFragment {
	private PagerAdapter mPagerAdapter;
	private ViewPager mViewPager;
	/**
	 * Set once the Feed update event has been posted; a language change resets it so the next Feed
	 * selection posts the event again.
	 */
	private boolean mLoadFeed = false;
	/**
	 * The same guard for Collections; nothing in this class resets it, so its event is posted at
	 * most once per fragment instance.
	 */
	private boolean mLoadCollection = false;

	public class PagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Weak references to pages made by getItem, keyed by position, so reselection can reach a
		 * live page without the adapter keeping it alive.
		 */
		private SparseArray<WeakReference<LanretraFragment>> mItems = new SparseArray(
				3);

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 3;
		}

		/**
		 * Returns null when no page was created for that position through getItem or the page has
		 * since been garbage collected.
		 */
		public LanretraFragment getInstantiatedItem(int position) {
			WeakReference<LanretraFragment> ref = mItems.get(position);
			return ref != null ? ref.get() : null;
		}

		@Override
		public Fragment getItem(int position) {
			LanretraFragment fragment = null;
			switch (position) {
			case 0:
				fragment = new HomeFeedFragment();
				break;
			case 1:
				fragment = new HomeInterestsFragment();
				break;
			case 2:
				fragment = new HomeCollectionsFragment();
				break;
			default:
				fragment = new HomeInterestsFragment();
				break;
			}
			// Each page receives this frame fragment's own arguments bundle.
			fragment.setArguments(getArguments());
			mItems.put(position, new WeakReference<LanretraFragment>(fragment));
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0:
				return getStringWithoutException(R.string.feed);
			case 1:
				return getStringWithoutException(R.string.interests);
			case 2:
				return getStringWithoutException(R.string.collections);
			default:
				return getStringWithoutException(R.string.interests);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		KeyboardHelper.setAdjustPan(activity);
	}

	@Override
	public boolean onBackPressed() {
		// An expanded search view consumes Back: the query is cleared and the view collapsed
		// instead of leaving the screen.
		if (mSearchView != null && !mSearchView.isIconified()) {
			mSearchView.setQuery("", false);
			mSearchView.setIconified(true);
			return true;
		} else {
			return super.onBackPressed();
		}
	}

	private LanretraSearchView mSearchView;

	@Override
	protected boolean onCreateOptionsMenuImpl(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.search_noti_menu, menu);
		MenuItem item = menu.findItem(R.id.menu_search);
		if (item != null) {
			mSearchView = new LanretraSearchView(getActivity());
			mSearchView.setQueryHint(getString(R.string.search_query_hint));
			mSearchView.setOnQueryTextListener(mSearchListener);
			item.setActionView(mSearchView);
		}
		inflateNotificationIcon(menu);
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.home_frame, container, false);
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) root
				.findViewById(R.id.tabs);
		tabs.setAllCaps(false);
		mViewPager = (ViewPager) root.findViewById(R.id.pager);
		int margin = DipPixelHelper.getPixel(getActivity(), 4);
		mViewPager.setPageMargin(margin);
		mPagerAdapter = new PagerAdapter(getChildFragmentManager());
		mViewPager.setAdapter(mPagerAdapter);
		// The page-change listener is attached only below, so the last session and analytics view
		// for this start page are recorded directly here.
		mViewPager.setCurrentItem(1);
		LanretraPreference.setLastSession(getActivity(), 1);
		sendGAView();
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int index) {
				// Only Feed and Collections post an update, each on first selection; Interests
				// gets no event here. E.g. selecting Feed twice posts one FEED event unless a
				// language change reset mLoadFeed in between.
				switch (index) {
				case 0:
					if (!mLoadFeed) {
						LanretraEventBus
								.getInstance()
								.postAsync(
										new UpdateHomeEvent(UpdateHomeEvent.Type.FEED));
						mLoadFeed = true;
					}
					break;
				case 2:
					if (!mLoadCollection) {
						LanretraEventBus
								.getInstance()
								.postAsync(
										new UpdateHomeEvent(
												UpdateHomeEvent.Type.COLLECTION));
						mLoadCollection = true;
					}
					break;
				}
				LanretraPreference.setLastSession(getActivity(), index);
				sendGAView();
				KeyboardHelper.hide(getActivity(), getView());
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		tabs.setOnPageReSelectedListener(new PagerSlidingTabStrip.OnPageReSelectedListener() {

			@Override
			public void onPageReSelected(int index) {
				LanretraFragment fragment = mPagerAdapter
						.getInstantiatedItem(index);
				// Pages that are not IScrollable, or whose reference is gone, ignore reselection.
				if (fragment != null && fragment instanceof IScrollable) {
					((IScrollable) fragment).scrollToTop();
				}
			}
		});
		tabs.setViewPager(mViewPager);
		return root;
	}

	@Subscribe
	public void onLanguageChanged(final ChangeDefaultLanguageEvent e) {
		// Only the Feed flag is reset, so the next Feed selection posts a fresh FEED update while
		// Collections is not reloaded.
		mLoadFeed = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home/up clears search focus and, if the view is expanded, collapses it and consumes the
		// event; otherwise the event goes on to the superclass.
		if (isHomeMenuItem(item)) {
			if (mSearchView != null) {
				mSearchView.clearFocus();
				if (!mSearchView.isIconified()) {
					mSearchView.setIconified(true);
					return true;
				}
			}
		} else {
			switch (item.getItemId()) {
			case R.id.menu_search:
				// Forces the item to always show in the action bar, then expands the search view;
				// the event still goes on to the superclass.
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				mSearchView.setIconified(false);
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		LanretraEventBus.getInstance().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		LanretraEventBus.getInstance().unregister(this);
	}

	private final LanretraSearchView.OnQueryTextListener mSearchListener = new LanretraSearchView.OnQueryTextListener() {

		@Override
		public boolean onQueryTextChange(String newText) {
			return false;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			KeyboardHelper.hide(getActivity(), getView());
			SearchEvent.SearchType type = SearchEvent.SearchType.CARD;
			// Maps the visible tab to a search type: 0 cards, 1 interests, 2 collections, with
			// CARD kept for any other index.
			switch (mViewPager.getCurrentItem()) {
			case 0:
				type = SearchEvent.SearchType.CARD;
				break;
			case 1:
				type = SearchEvent.SearchType.INTEREST;
				break;
			case 2:
				type = SearchEvent.SearchType.COLLECTION;
				break;
			}
			LanretraEventBus.getInstance().post(
					new SearchEvent(query, type, ShowFragmentEvent.Type.ADD));
			return true;
		}
	};

	private void sendGAView(int index) {
		switch (index) {
		case 0:
			LanretraGoogleAnalyticsHelper.sendView(getActivity(),
					"Home_Feed", null);
			break;
		case 1:
			LanretraGoogleAnalyticsHelper.sendView(getActivity(),
					"Home_Interest", null);
			break;
		case 2:
			LanretraGoogleAnalyticsHelper.sendView(getActivity(),
					"Home_Collection", null);
			break;
		}
	}

	@Override
	public boolean sendGAView() {
		// Before the pager exists, the Interests view is sent to match the start page; the result
		// is true either way.
		if (mViewPager != null) {
			sendGAView(mViewPager.getCurrentItem());
			return true;
		}
		sendGAView(1);
		return true;
	}
}

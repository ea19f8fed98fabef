/*
 * Hosts the search screen: a search view in the action bar over a three-tab pager for cards,
 * interests and collections. The "search_query" and "search_type" arguments set the starting query
 * and tab, and mType is kept in step with the visible tab. Submitting a query posts a SearchEvent
 * for that type, and changing tabs posts a StartSearchEvent for the new type. Analytics views are
 * held back until the posted initial tab selection has run. The inner adapter creates each tab's
 * fragment with this fragment's arguments and keeps weak references to them, so a reselected tab
 * can be scrolled to the top.
 */
package com.lanretra.application.search;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lanretra.android.R;
import com.lanretra.application.common.IScrollable;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.events.activity_events.BackPressedWithoutPropagationToFragmentEvent;
import com.lanretra.application.events.activity_events.SearchEvent;
import com.lanretra.application.events.activity_events.ShowFragmentEvent;
import com.lanretra.application.events.search.StartSearchEvent;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.custom_view.PagerSlidingTabStrip;
import com.lanretra.custom_view.LanretraSearchView;
import com.lanretra.framework.KeyboardHelper;
import com.lanretra.framework.LanretraEventBus;

import java.lang.ref.WeakReference;

public class SearchFrameFragment extends LanretraFragment implements LanretraSearchView.OnQueryTextListener {
    /**
     * Tab index to open once the view is laid out: 0 cards, 1 interests, 2 collections, derived
     * from mType in onCreate.
     */
    private int mPos;
    private ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Search type of the visible tab; taken from the arguments, then replaced on every page
     * selection, and sent with submitted queries.
     */
    private SearchEvent.SearchType mType;
    private String mQuery = null;
    /**
     * False until the posted initial setCurrentItem(mPos) has run; sendGAView does nothing while
     * it is false.
     */
    private boolean mCanSendView = false;
    private LanretraSearchView mSearchView = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        KeyboardHelper.setAdjustPan(activity);
    }

    @Override
    public boolean onBackPressed() {
        // An expanded search view is cleared and collapsed first, but the press is still passed to
        // the superclass either way.
        if (mSearchView != null && !mSearchView.isIconified()) {
            mSearchView.setQuery("", false);
            mSearchView.setIconified(true);
        }
        return super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCanSendView = false;
        // Needs arguments holding both keys; a missing "search_type" makes the switch below throw
        // NullPointerException.
        mQuery = getArguments().getString("search_query");
        mType = (SearchEvent.SearchType) getArguments().getSerializable("search_type");
        // Any type other than the three listed falls back to the cards tab.
        switch (mType) {
        case CARD:
            mPos = 0;
            break;
        case INTEREST:
            mPos = 1;
            break;
        case COLLECTION:
            mPos = 2;
            break;
        default:
            mPos = 0;
            break;
        }
    }

    @Override
    protected boolean onCreateOptionsMenuImpl(Menu menu, MenuInflater inflator) {
        inflator.inflate(R.menu.search_noti_menu, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        if (searchMenuItem != null) {
            // Built with the action bar's themed context so it matches the bar's styling.
            mSearchView = new LanretraSearchView(getSherlockActivity().getSupportActionBar().getThemedContext());
            mSearchView.setQueryHint(getString(R.string.search_query_hint));
            // A non-empty starting query opens the view expanded and sets the query with submit
            // on; the listener is only registered after this call.
            if (mQuery != null && mQuery.length() > 0) {
                mSearchView.setIconified(false);
                mSearchView.setQuery("" + mQuery, true);
            } else {
                mSearchView.setIconified(true);
            }
            mSearchView.setOnQueryTextListener(this);
            // Cleared and made non-focusable so building the menu doesn't move focus into the
            // search field.
            mSearchView.clearFocus();
            mSearchView.setFocusable(false);
            searchMenuItem.setActionView(mSearchView);
            searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        inflateNotificationIcon(menu);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.explore_frame, container, false);
        final PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        tabs.setAllCaps(false);
        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        mPagerAdapter = new PagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);

        // ViewPager skips its selection callback when the item doesn't change, so starting away
        // from 0 makes the later setCurrentItem(0) a real change.
        if (mPos == 0) {
            // If pos is card, set to interest first.
            mViewPager.setCurrentItem(1);
        }

        // 4 dp in pixels for this screen's density, e.g. 8 px at density 2.0.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                .getDisplayMetrics());
        mViewPager.setPageMargin(pageMargin);

        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Inverse of the mapping in onCreate; an out-of-range index counts as cards.
                switch (position) {
                case 0:
                    mType = SearchEvent.SearchType.CARD;
                    break;
                case 1:
                    mType = SearchEvent.SearchType.INTEREST;
                    break;
                case 2:
                    mType = SearchEvent.SearchType.COLLECTION;
                    break;
                default:
                    mType = SearchEvent.SearchType.CARD;
                    break;
                }
                // Sends the analytics view (only once mCanSendView is set), tells the tab
                // fragments which search to run, and hides the keyboard.
                sendGAView();
                LanretraEventBus.getInstance().post(new StartSearchEvent(mType));
                KeyboardHelper.hide(getActivity(), getView());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        tabs.setOnPageReSelectedListener(new PagerSlidingTabStrip.OnPageReSelectedListener() {
            @Override
            public void onPageReSelected(int position) {
                // Null when the tab's fragment was never created through getItem or has been
                // garbage-collected; only IScrollable fragments are scrolled.
                final LanretraFragment fragment = mPagerAdapter.getInstantiatedItem(position);
                if (fragment != null && fragment instanceof IScrollable) {
                    ((IScrollable) fragment).scrollToTop();
                }
            }
        });
        tabs.setViewPager(mViewPager);

        // Runs on a later turn of the main looper, after onCreateView has returned and the strip
        // is bound to the pager.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                mViewPager.setCurrentItem(mPos);
                mCanSendView = true;
            }
        }, 0);

        return view;
    }

    @Override
    protected void onInitActionBar(ActionBar actionBar) {
        super.onInitActionBar(actionBar);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        // Title display stays on but empty, leaving the bar to the up icon and search view.
        actionBar.setTitle("");
        showActionbarUpIcon();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up posts a back event and consumes the item; the query is cleared 50 ms later, with
        // mSearchView checked again inside the runnable.
        if (isHomeMenuItem(item)) {
            LanretraEventBus.getInstance().post(new BackPressedWithoutPropagationToFragmentEvent());
            if (mSearchView != null) {
                mSearchView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mSearchView != null) {
                            mSearchView.setQuery("", false);
                        }
                    }
                }, 50);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the view's own handling.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning true marks the submission handled after the SearchEvent for the current type
        // is posted.
        KeyboardHelper.hide(getActivity(), getView());
        LanretraEventBus.getInstance().post(new SearchEvent(query, mType, ShowFragmentEvent.Type.REPLACE));
        return true;
    }

    /**
     * Maps a tab index to its screen name; indices outside 0 to 2 send nothing.
     */
    protected void sendGAView(final int position) {
        switch (position) {
        case 0:
            LanretraGoogleAnalyticsHelper.sendView(getActivity(), "Search/Card", 0, mQuery);
            break;
        case 1:
            LanretraGoogleAnalyticsHelper.sendView(getActivity(), "Search/Interest", 0, mQuery);
            break;
        case 2:
            LanretraGoogleAnalyticsHelper.sendView(getActivity(), "Search/Collection", 0, mQuery);
            break;
        }
    }

    @Override
    public boolean sendGAView() {
        // Prefers the pager's live position and falls back to mPos before the pager exists;
        // returns true in every case.
        if (mCanSendView == true) {
            if (mViewPager != null) {
                sendGAView(mViewPager.getCurrentItem());
            } else {
                sendGAView(mPos);
            }
        }
        return true;
    }

    /**
     * Three fixed pages; mItems holds weak references so the adapter doesn't keep pages alive
     * after the state adapter drops them.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {
        private SparseArray<WeakReference<LanretraFragment>> mItems = new SparseArray<WeakReference<LanretraFragment>>(3);

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
            case 0:
                return getStringWithoutException(R.string.cards);
            case 1:
                return getStringWithoutException(R.string.interests);
            case 2:
                return getStringWithoutException(R.string.collections);
            default:
                return getStringWithoutException(R.string.cards);
            }
        }

        public LanretraFragment getInstantiatedItem(int position) {
            final WeakReference<LanretraFragment> ref = mItems.get(position);
            return ref != null ? ref.get() : null;
        }

        @Override
        public Fragment getItem(int position) {
            LanretraFragment fragment;
            switch (position) {
            case 0:
                fragment = new SearchFeedFragment();
                break;
            case 1:
                fragment = new SearchInterestFragment();
                break;
            case 2:
                fragment = new SearchCollectionFragment();
                break;
            default:
                fragment = new SearchFeedFragment();
                break;
            }
            // Every tab receives this fragment's arguments, so all read the same "search_query".
            fragment.setArguments(getArguments());
            mItems.put(position, new WeakReference<LanretraFragment>(fragment));
            return fragment;
        }
    }
}

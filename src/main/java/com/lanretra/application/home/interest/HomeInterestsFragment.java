/*
 * Shows a grid of interest entries beneath a swipeable header pager of featured interests, both
 * filled from data held in HomeInstanceData. An INTEREST update event, fired after the first
 * global layout and again after a language change, queues a grid-list request and a header-list
 * request. Each response stores its array and then refreshes the grid or builds or refreshes the
 * header adapter. For the current, previous and next header pages, any entry without cards has its
 * cards fetched with staggered delays; the cards are attached to the matching entry and the header
 * is redrawn. A wrapping FrameLayout routes each touch gesture either to the pager and the grid
 * together or to the grid alone.
 */
package com.lanretra.application.home.interest;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.squareup.otto.Subscribe;
import com.lanretra.android.R;
import com.lanretra.application.events.activity_events.ShowDiscoverInterestsEvent;
import com.lanretra.application.events.activity_events.ShowInterestEvent;
import com.lanretra.application.events.home.UpdateHomeEvent;
import com.lanretra.application.events.settings.ChangeDefaultLanguageEvent;
import com.lanretra.application.helper.HomeCacheHelper;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.home.common.AbsHomeGridFragment;
import com.lanretra.application.home.helper.HomeInstanceData;
import com.lanretra.application.json.HomeInterestHeaderJson;
import com.lanretra.application.json.HomeInterestJson;
import com.lanretra.custom_view.viewpager.gallery_like.GalleryLikeViewPager;
import com.lanretra.custom_view.viewpager.gallery_like.infinite.InfiniteViewPager;
import com.lanretra.framework.BackgroundHandler;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

import org.holoeverywhere.widget.GridView;

public class HomeInterestsFragment extends AbsHomeGridFragment<HomeInterestJson> implements GalleryLikeViewPager.OnHeightChangeListener, InfiniteViewPager.OnPageChangeListener {

    /**
     * Grid
     */
    private final APIResponseHandler<HomeInterestJson[]> mResponseHandler;

    /**
     * Header
     */
    private final APIResponseHandler<HomeInterestHeaderJson[]> mHeaderResponseHandler;
    private GalleryLikeViewPager mViewPager;
    private HomeInterestHeaderPagerAdapter mHeaderAdapter;
    /**
     * Snapshot of the stored header array that requestHeaderCards indexes by page; it is re-read
     * on every updateInterestsHeader call.
     */
    private HomeInterestHeaderJson[] mHomeInterestHeaderJson;
    /**
     * Reused on every touch-down hit test so no Rect is allocated per event.
     */
    private Rect mViewPagerRect = new Rect();
    /**
     * True while the current gesture started inside the visible header area; cleared once the
     * pager stops handling the gesture.
     */
    private boolean mIsHeaderTouched = false;
    /**
     * Set when the pager reports a drag, after which the grid stops receiving the header gesture's
     * events.
     */
    private boolean mIsHeaderDragStarted = false;

    public HomeInterestsFragment() {
        super();
        mResponseHandler = new APIResponseHandler<HomeInterestJson[]>() {
            @Override
            public void onResponse(HomeInterestJson[] parties) {
                HomeInstanceData.setHomeInterests(parties);
                if (isAdded()) {
                    updateGridViewDatas();
                    if (parties.length == 0) {
                        showGridView();
                    }
                }
            }
        };

        mHeaderResponseHandler = new APIResponseHandler<HomeInterestHeaderJson[]>() {
            @Override
            public void onResponse(final HomeInterestHeaderJson[] interests) {
                HomeInstanceData.setHomeInterestHeader(interests);
                if (isAdded()) {
                    if (interests == null || interests.length <= 0) return;

                    // Cache keys are read here on the calling thread because they need getActivity
                    // while the fragment is known to be added; only the cache writes run on the
                    // background handler.
                    final String interestCacheKey = HomeInterestListRequest.getCacheKey(getActivity());
                    final String headerCacheKey = HomeInterestHeaderRequest.getCacheKey(getActivity());
                    BackgroundHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (HomeInterestHeaderJson json : interests) {
                                HomeCacheHelper.updateInterestCacheReadCount(json.party.id, json.unread_posts_count,
                                        interestCacheKey, headerCacheKey);
                            }
                        }
                    });
                    updateInterestsHeader();
                }
            }
        };
    }

    @Override
    protected TextView getJoinedTextView(View rootView) {
        return (TextView) rootView.findViewById(R.id.home_interest_joined_interest_networks);
    }

    @Override
    protected int getJoinedTextViewFormatResId() {
        return R.string.main_interest_header_joined_interest_networks_format;
    }

    @Override
    protected View getHeaderView(View rootView) {
        return rootView.findViewById(R.id.home_interest_header);
    }

    @Override
    protected View getLoadingView(View rootView) {
        return rootView.findViewById(R.id.home_interest_loading);
    }

    @Override
    protected HomeInterestJson[] getInstanceValues() {
        return HomeInstanceData.getHomeInterests();
    }

    @Override
    protected GridView getGridView(View rootView) {
        return (GridView) rootView.findViewById(R.id.home_interest_grid);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 그리드 뷰를 전부 드래그하려면, 그리드 뷰와 헤더 뷰를 감싸는 FrameLayout이 필요하다. 터치 이벤트를 조작하기 위해 사용.
        ViewGroup parent = new FrameLayout(getActivity()) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                // Masking drops the pointer-index bits, so a secondary pointer's DOWN is not taken
                // as ACTION_DOWN.
                final int action = event.getAction() & MotionEvent.ACTION_MASK;
                // Coordinates come from the first pointer in the event.
                final int pointerIndex = MotionEventCompat.findPointerIndex(event, MotionEventCompat.getPointerId(event, 0));
                final float x = MotionEventCompat.getX(event, pointerIndex);
                final float y = MotionEventCompat.getY(event, pointerIndex);
                if (action == MotionEvent.ACTION_DOWN) {
                    mIsHeaderDragStarted = false;

                    // The DOWN is fed to both the pager and the grid so either can take over the
                    // gesture; returning true makes the rest of the gesture arrive at this frame's
                    // onTouchEvent.
                    if (isHeaderContains(x, y)) {
                        mIsHeaderTouched = true;
                        mViewPager.onInterceptTouchEvent(event);
                        performGridViewInterceptTouchEvent(event);
                        return true;
                    } else {
                        // touched gridView
                        mIsHeaderTouched = false;
                        return performGridViewInterceptTouchEvent(event);
                    }
                } else {
                    // Only DOWN events are routed by hand; for all other events the frame keeps
                    // the default FrameLayout interception.
                    return super.onInterceptTouchEvent(event);
                }
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (mIsHeaderTouched) {
                    boolean handled = false;
                    // Until the pager starts a drag, the grid also gets the events, so a vertical
                    // scroll that starts on the header still scrolls the grid, while a horizontal
                    // swipe stops feeding it.
                    if (!mIsHeaderDragStarted) {
                        handled |= performGridViewTouchEvent(event);
                    }

                    boolean pagerHandled = mViewPager.onTouchEvent(event);
                    handled |= pagerHandled;

                    // Once the pager declines an event, the rest of the gesture goes to the grid
                    // only.
                    if (!pagerHandled) {
                        mIsHeaderTouched = false;
                    }
                    return handled;
                } else {
                    // touched gridView
                    return performGridViewTouchEvent(event);
                }
            }
        };

        View rootView = inflater.inflate(R.layout.home_interest_grid, container, false);
        parent.addView(rootView);
        return parent;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewPager = (GalleryLikeViewPager) view.findViewById(R.id.home_interest_pager_container);
        // Lets neighbouring pages draw outside the pager's own bounds.
        mViewPager.setClipChildren(false);
        mViewPager.setOnHeightChangeListener(this);
        mViewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only grid item views carry this tag; the last cover view is recognised by its id
        // instead.
        Object gridId = view.getTag(R.id.grid_id);
        if (gridId != null) {
            LanretraEventBus.getInstance().post(new ShowInterestEvent((Integer) gridId, null));

            LanretraGoogleAnalyticsHelper.sendEvent(
                    LanretraGoogleAnalyticsHelper.EventCategory.AndroidInterest,
                    LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                    LanretraGoogleAnalyticsHelper.EventName.HomeListInterestView);

        } else if (view.getId() == R.id.last_cover) {
            LanretraEventBus.getInstance().post(new ShowDiscoverInterestsEvent());
        }
    }

    @Override
    protected String getGridViewLastButtonText() {
        return getStringWithoutException(R.string.discover_more_parties);
    }

    @Subscribe
    public void onUpdateInterestList(UpdateHomeEvent event) {
        if (UpdateHomeEvent.Type.INTEREST.equals(event.type)) {
            // Both requests are queued together, and their responses arrive and update the view
            // independently.
            getLanretraService().requestToHomeQueue(HomeInterestListRequest.newRequest(getActivity(), mResponseHandler));
            getLanretraService().requestToHomeQueue(HomeInterestHeaderRequest.newRequest(getActivity(), mHeaderResponseHandler));
        }
    }

    @Subscribe
    public void onLanguageChanged(ChangeDefaultLanguageEvent event) {
        // Dropping the adapter makes the next header response build a fresh one through
        // initHeaderAdapter.
        resetHeader();

        // Cleared so that data fetched in the previous language is not shown while the new
        // requests are pending.
        HomeInstanceData.clearInstanceData();

        onUpdateInterestList(new UpdateHomeEvent(UpdateHomeEvent.Type.INTEREST));
    }

    @Override
    protected void onAfterGlobalLayout() {
        super.onAfterGlobalLayout();
        // Initial load, run once the base class reports that layout is done.
        onUpdateInterestList(new UpdateHomeEvent(UpdateHomeEvent.Type.INTEREST));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Pages can be selected before any header data has arrived; the adapter only exists after
        // a non-empty header response.
        if (mHeaderAdapter == null) return;

        requestHeaderCards(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // 1: dragging
        if (state == 1) {
            mIsHeaderDragStarted = true;
        }
    }

    /**
     * Prefetches cards for a window of three pages around the selection, at delays of 0 ms for the
     * current page, 300 ms for the next and 500 ms for the previous. Example: with 5 pages and
     * position 7, the current page is 2, the previous is 1 and the next is 3; at position 0 the
     * previous page wraps to 4.
     */
    private void requestHeaderCards(int position) {
        int totalCount = mHeaderAdapter.getCount();
        int currentPageIndex = getPositiveIndex(position, totalCount);
        // Adding totalCount before subtracting 1 keeps the argument non-negative when the current
        // index is 0.
        int previousPageIndex = getPositiveIndex(currentPageIndex + totalCount - 1, totalCount);
        int nextPageIndex = getPositiveIndex(currentPageIndex + 1, totalCount);

        // currentPage
        if (mHomeInterestHeaderJson[currentPageIndex].updated_cards == null) {
            int interestId = mHomeInterestHeaderJson[currentPageIndex].party.id;
            requestToHomeQueueWithDelay(getHeaderCardRequest(interestId), 0);
        }

        // previousPage
        if (mHomeInterestHeaderJson[previousPageIndex].updated_cards == null) {
            int interestId = mHomeInterestHeaderJson[previousPageIndex].party.id;
            requestToHomeQueueWithDelay(getHeaderCardRequest(interestId), 500);
        }

        // nextPage
        if (mHomeInterestHeaderJson[nextPageIndex].updated_cards == null) {
            int interestId = mHomeInterestHeaderJson[nextPageIndex].party.id;
            requestToHomeQueueWithDelay(getHeaderCardRequest(interestId), 300);
        }
    }

    /**
     * Java's % keeps the sign of the dividend, so -1 % 5 is -1, and adding 5 maps it to 4.
     */
    private int getPositiveIndex(int index, int totalCount) {
        int remainder = index % totalCount;
        return remainder < 0 ?
                remainder + totalCount :
                remainder;
    }

    private Request getHeaderCardRequest(final int interestId) {
        return HomeInterestHeaderCardRequest.newRequest(getActivity(), interestId, new APIResponseHandler<HomeInterestHeaderJson.Card[]>(getActivity()) {
            @Override
            public void onResponse(HomeInterestHeaderJson.Card[] cards) {
                super.onResponse(cards);
                // Matches by id against the array stored now rather than by index, because the
                // stored array may have been replaced since the request was sent; if no entry
                // matches, the cards are dropped.
                HomeInterestHeaderJson[] headerJsons = HomeInstanceData.getHomeInterestHeader();
                if (headerJsons == null) {
                    return;
                }

                // attach the received cards to the matching header entry
                for (HomeInterestHeaderJson json : headerJsons) {
                    if (json.party.id == interestId) {
                        json.updated_cards = cards;
                        // Redraws the header and re-runs the prefetch; the entry just filled is
                        // skipped because its cards are no longer null.
                        updateInterestsHeader();
                        return;
                    }
                }
            }
        });
    }

    private void updateInterestsHeader() {
        // Re-reads the shared array so the adapter and the prefetch indexes use the latest header
        // data.
        mHomeInterestHeaderJson = HomeInstanceData.getHomeInterestHeader();

        if (mHomeInterestHeaderJson.length > 0) {

            if (mHeaderAdapter == null) {
                initHeaderAdapter();
            } else {
                mHeaderAdapter.setItems(mHomeInterestHeaderJson);
            }

            // Prefetches around whatever page the pager currently shows, which covers the first
            // page right after the adapter is created.
            requestHeaderCards(mViewPager.getCurrentItem());
        }
    }

    private void initHeaderAdapter() {
        mHeaderAdapter = new HomeInterestHeaderPagerAdapter(getActivity(), mHomeInterestHeaderJson);
        mViewPager.setPagerAdapter(mHeaderAdapter);
    }

    @Override
    protected void onInvisible() {
        // While hidden, the pager's drawing cache and the adapter's images are released; onVisible
        // then tells the adapter its data changed so the pages rebind.
        super.onInvisible();
        if (mViewPager != null) {
            mViewPager.destroyDrawingCache();
        }
        if (mHeaderAdapter != null) {
            mHeaderAdapter.clearAllImages();
        }
    }

    @Override
    public void onHeightChanged(int height) {
        // Any change in the pager's height is passed on to updateHeaderViewHeight.
        updateHeaderViewHeight();
    }

    @Override
    protected void onVisible() {
        super.onVisible();

        if (mHeaderAdapter != null) {
            mHeaderAdapter.notifyDataSetChanged();
        }
    }

    private void resetHeader() {
        mHeaderAdapter = null;
    }

    /**
     * Utils
     */
    private boolean isHeaderContains(float x, float y) {
        // The header is hit-tested only while the scroll amount is smaller than the pager's
        // height, that is, while part of the header is still on screen.
        if (Math.abs(mHeaderScrollAmount) < mViewPager.getHeight()) {
            // Checks the touch point against the size of the pager's visible part, measured from
            // 0. Example: if the visible part is 720 by 300, a touch at (100, 250) is inside and
            // one at (100, 320) is not.
            mViewPager.getLocalVisibleRect(mViewPagerRect);

            int width = mViewPagerRect.right - mViewPagerRect.left;
            int height = mViewPagerRect.bottom - mViewPagerRect.top;
            if (width > 0 && height > 0) {
                if (x >= 0 && x < width &&
                        y >= 0 && y < height) {
                    return true;
                }
            }
        }
        return false;
    }

    private void requestToHomeQueueWithDelay(final Request req, long delay) {
        // The request is queued on the home queue only after the delay has passed on sHandler; the
        // delay is in milliseconds.
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getLanretraService().requestToHomeQueue(req);
            }
        }, delay);
    }

    @Subscribe
    public void onHomeInterestHeaderClicked(HomeInterestHeaderClickEvent event) {
        // Example: a click on the first header page, position 0, is reported with the label "1".
        LanretraGoogleAnalyticsHelper.sendEvent(
                LanretraGoogleAnalyticsHelper.EventCategory.AndroidInterest,
                LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                LanretraGoogleAnalyticsHelper.EventName.HomeHeaderInterest,
                String.valueOf(1 + event.getPosition())); // start with index 1
    }
}

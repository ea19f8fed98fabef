/*
 * Shows one interest's page: a header with title, editor, member and publisher counts, description
 * and action buttons, sitting above a two-tab pager of a card feed and a collections list.
 * onCreateView builds the header from any cached interest and always requests fresh data; each
 * successful response fills the header, builds the pager and tabs, and decides whether the
 * detailed section starts open. The header's measured height is pushed to the child pages through
 * the adapter, and the pages report scrolling back through onScroll, which moves the header
 * container and keeps the other pages at the same offset. Event bus handlers receive events only
 * between onStart and onStop, and the tabs are enabled only after both pages report a finished
 * load.
 */
package com.lanretra.application.interest;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.ArrowKeyMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.VolleyError;
import com.squareup.otto.Subscribe;
import com.lanretra.android.R;
import com.lanretra.application.common.IForceScroll;
import com.lanretra.application.common.IInterestScroller;
import com.lanretra.application.common.IScrollable;
import com.lanretra.application.common.InterestHeaderScrollHelper;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.common.collection.AbstractCollectionsListFragment;
import com.lanretra.application.common.feed.AbsCardFeeder;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.activity_events.BackPressedWithPropagationToFragmentEvent;
import com.lanretra.application.events.activity_events.BackPressedWithoutPropagationToFragmentEvent;
import com.lanretra.application.events.activity_events.HideLoadingEvent;
import com.lanretra.application.events.activity_events.JoinInterestEvent;
import com.lanretra.application.events.activity_events.SearchEvent;
import com.lanretra.application.events.activity_events.ShowFragmentEvent;
import com.lanretra.application.events.activity_events.ShowInterestHistoryEvent;
import com.lanretra.application.events.activity_events.ShowUserEvent;
import com.lanretra.application.events.feed.FeedLoadCompleteEvent;
import com.lanretra.application.events.interest.InterestHeaderScrollHelperCreateEvent;
import com.lanretra.application.events.interest.UpdateInterestEvent;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.helper.LanretraLinkify;
import com.lanretra.application.interest.collection.InterestCollectionsFragment;
import com.lanretra.application.interest.feed.InterestFeedFragment;
import com.lanretra.application.interest.share.InterestInviteDialogFragment;
import com.lanretra.application.interest.share.InterestShareDialogFragment;
import com.lanretra.application.json.InterestJson;
import com.lanretra.custom_view.PagerSlidingTabStrip;
import com.lanretra.custom_view.LanretraRelativeLayout;
import com.lanretra.custom_view.LanretraSearchView;
import com.lanretra.custom_view.LanretraToast;
import com.lanretra.custom_view.LanretraViewPager;
import com.lanretra.framework.CloudinaryUrl;
import com.lanretra.framework.DipPixelHelper;
import com.lanretra.framework.FormatHelper;
import com.lanretra.framework.KeyboardHelper;
import com.lanretra.framework.StringHelper;
import com.lanretra.framework.ViewHelper;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.picasso.LanretraPicasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InterestFrameFragment extends LanretraFragment implements LanretraSearchView.OnQueryTextListener,
        IInterestScroller.OnScrollListener {
    /**
     * Shown as the editor name when the interest has no moderator in the current language; the
     * click handler compares the view's tag with this value and opens no user profile when they
     * match.
     */
    public static final String NO_INTEREST_EDITOR_VALUE = "-";

    /**
     * Set by onFeedLoadCompleted from the sender type of each load-complete event; the tabs are
     * enabled and pending jobs run only once both flags are true, in either order.
     */
    private boolean mIsFeedLoaded;
    private boolean mIsCollectionsLoaded;

    /**
     * Wraps a fixed list of prebuilt page fragments, and getItem returns the stored instance
     * instead of creating one, so the broadcast helpers below reach the same fragments the pager
     * shows.
     */
    private static class PagerAdapter extends FragmentStatePagerAdapter {
        private final List<FragmentTitlePair> mFragmentTitlePair;

        public PagerAdapter(FragmentManager fragmentManager, Bundle args,
                            List<FragmentTitlePair> fragmentTitlePairs) {
            super(fragmentManager);
            mFragmentTitlePair = fragmentTitlePairs;
            // Every page receives the same Bundle instance, so a value put into it is seen by all
            // pages.
            setArgs(args);
        }

        public void setArgs(Bundle args) {
            for (FragmentTitlePair ft : mFragmentTitlePair) {
                ft.fragment.setArguments(args);
            }
        }

        /**
         * Forwards the container height (content plus tabs) and the header content height to each
         * page that implements the header-height listener; other pages are skipped.
         */
        public void notifyHeaderHeightChanged(int headerHeight, int headerContentHeight) {
            for (int i = 0, fragmentsSize = getCount(); i < fragmentsSize; ++i) {
                Fragment item = getItem(i);
                if (item instanceof InterestHeaderScrollHelper.OnHeaderHeightChangeListener) {
                    ((InterestHeaderScrollHelper.OnHeaderHeightChangeListener) item).
                            onHeaderHeightChanged(headerHeight, headerContentHeight);
                }
            }
        }

        /**
         * Registers the host as scroll listener on every page that implements IInterestScroller,
         * so header movement follows whichever page reports scrolling.
         */
        public void setHeaderScrollListener(IInterestScroller.OnScrollListener headerScrollListener) {
            for (int i = 0, fragmentsSize = getCount(); i < fragmentsSize; ++i) {
                Fragment item = getItem(i);
                if (item instanceof IInterestScroller) {
                    ((IInterestScroller) item).setOnScrollListener(headerScrollListener);
                }
            }
        }

        /**
         * Only pages implementing IForceScroll respond; others ignore the request.
         */
        public void forceScrollAt(int i, int y) {
            Fragment item = getItem(i);
            if (item instanceof IForceScroll) {
                ((IForceScroll) item).forceScroll(y);
            }
        }

        /**
         * Pages that are not IInterestScroller are left unchanged.
         */
        public void setUpdateScrollEnableAt(int i, boolean enable) {
            Fragment item = getItem(i);
            if (item instanceof IInterestScroller) {
                ((IInterestScroller) item).setOnUpdateScrollEnabled(enable);
            }
        }

        /**
         * Casts without a type check, so every page in the list must be a LanretraFragment or this
         * throws ClassCastException.
         */
        public void setPageVisibilityAt(int i, boolean isVisible) {
            LanretraFragment fragment = (LanretraFragment) getItem(i);
            fragment.setFragmentVisible(isVisible);
        }

        /**
         * Run from onFeedLoadCompleted once both pages have loaded, giving each IPendingJob page a
         * chance to run work it deferred.
         */
        public void executePendingJobs() {
            for (int i = 0, fragmentsSize = getCount(); i < fragmentsSize; ++i) {
                Fragment item = getItem(i);
                if (item instanceof IPendingJob) {
                    ((IPendingJob) item).runPendingJobs();
                }
            }
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentTitlePair.get(position).fragment;
        }

        @Override
        public int getCount() {
            return mFragmentTitlePair.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitlePair.get(position).title;
        }

        /**
         * Builds the sort label for analytics from page 0 only; it returns "" when that page is
         * not an InterestFeedFragment, has no sort option, or has an option outside the five cases
         * below.
         */
        public String getCardSortOption() {
            Fragment item = mFragmentTitlePair.get(0).fragment;
            if (null == item || !(item instanceof InterestFeedFragment)) {
                return "";
            }
            AbsCardFeeder.CardSortOption sortOption = ((InterestFeedFragment) item).getSortOption();
            if (sortOption == null) {
                return "";
            }
            switch (sortOption) {
                case Recommend:
                    return "Recommended";
                case Comment:
                    return "MostCommented";
                case Like:
                    return "MostLiked";
                case Clip:
                    return "MostClipped";
                case Recent:
                    return "Recent";
            }
            return "";
        }
    }

    private static class FragmentTitlePair {
        public final Fragment fragment;
        public final String title;

        public FragmentTitlePair(Fragment fragment, String title) {
            this.fragment = fragment;
            this.title = title;
        }
    }

    private LanretraSearchView mSearchView;
    
    /**
     * -1 until onCreate reads the "party_id" argument (defaulting to 0); replaced by the server's
     * id in every successful response.
     */
    private int mInterestId = -1;
    private String mInterestTitle = null;
    private String mInterestSortOption = null;

    private PagerSlidingTabStrip mTabs;
    private LanretraViewPager mViewPager;
    private View mHeader;
    private View mContentFrame;
    private LanretraRelativeLayout mHeaderContainer;

    private PagerAdapter mPagerAdapter;

    /**
     * Tab strip height in pixels (45dp), added to the header content height to give the full
     * container height sent to the pages.
     */
    private int mTabHeight;
    private int mHeaderContainerHeight;
    private int mHeaderContentHeight;

    private String mLanguageCode = "";
    private String mLanguageName = "";
    /**
     * -1 means no colour has been applied yet, so the first updateTabBgColorIfNeeded call always
     * sets the tab background.
     */
    private int mTabColor = -1;
    /**
     * Negated y from the last onScroll; used to force non-current pages to the same position when
     * paging.
     */
    private int mLastScrollY;
    /**
     * Last offset applied to the header container, kept so scrollHeader can move it by the
     * difference, since offsetTopAndBottom is relative.
     */
    private int mLastYPosition;

    /**
     * Makes createDetailedInterestHeader run once, whether it is first reached from onDrawFragment
     * or from the network response.
     */
    private boolean mIsCreatedDetailedInterestHeader;
    /**
     * Chosen from the A/B test preference in createBasicInterestHeader and read by the click
     * handler to pick the share or invite dialog.
     */
    private boolean mIsShare;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Counts a view for the interest id read in onCreate, which runs before this callback.
        LanretraPreference.increaseInterestViewCount(getActivity(), mInterestId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        KeyboardHelper.setAdjustPan(activity);
    }

    @Override
    public boolean onBackPressed() {
        // An expanded search view is collapsed and cleared first and the press is consumed; only
        // otherwise does back go to the base fragment.
        if (mSearchView != null && !mSearchView.isIconified()) {
            mSearchView.setQuery("", false);
            mSearchView.setIconified(true);
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must be read here, before onCreateView, because initHeader uses mInterestId for both the
        // cache lookup and the request.
        mInterestId = getArguments().getInt("party_id", 0);
        mInterestTitle = getArguments().getString("party_title");
        mInterestSortOption = getArguments().getString("party_sort");
        
        mLanguageCode = LanretraPreference.getDefaultLanguageCode(getActivity());
        mLanguageName = LanretraPreference.getDefaultLanguageName(getActivity());

        mTabHeight = DipPixelHelper.getPixel(getActivity(), 45f);
    }

    @Override
    public boolean onCreateOptionsMenuImpl(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_noti_menu, menu);
        MenuItem item = menu.findItem(R.id.menu_search);

        if (item != null) {
            // Uses the action bar's themed context so the search view is styled to match the
            // action bar.
            mSearchView = new LanretraSearchView(getSherlockActivity().getSupportActionBar().getThemedContext());
            mSearchView.setQueryHint(getString(R.string.search_query_hint));
            mSearchView.setOnQueryTextListener(this);
            item.setActionView(mSearchView);
        }
        
        inflateNotificationIcon(menu);

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated frame holds the header container, tab strip and pager that initHeader and
        // initTabContents look up later.
        mContentFrame = inflater.inflate(R.layout.collection_and_card_frame, container, false);

        // Building the header here also starts the interest request, so the pager is created only
        // later, from the response.
        initHeader(mContentFrame);

        return mContentFrame;
    }

    /**
     * On every layout pass the header's current measured height is stored and pushed to the pages,
     * which keeps them in step when header content changes size.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            updateAndNotifyMeasuredHeaderHeight();    
        }
    };

    /**
     * The global layout listener is removed in onDestroyView, while the header is still attached,
     * and again here.
     */
    @Override
    public void onDestroyView() {
        ViewHelper.removeOnGlobalLayoutListener(mHeader, mOnGlobalLayoutListener);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ViewHelper.removeOnGlobalLayoutListener(mHeader, mOnGlobalLayoutListener);
    }

    @Override
    public void onDrawFragment(boolean viewFirstCreated) {
        super.onDrawFragment(viewFirstCreated);
        if (!viewFirstCreated)
            return;
        Context ctx = getActivity();
        if (ctx == null)
            return;
        
        InterestJson json = LanretraProvider.getInterest(mInterestId);
        if (json == null)
            return;
        
        createDetailedInterestHeader(json);
    }

    @Subscribe
    public void onFeedLoadCompleted(FeedLoadCompleteEvent event) {
        // Identifies which page finished by the event sender's type; events from other senders set
        // neither flag but still trigger the check below.
        if (event.sender instanceof AbstractCollectionsListFragment) {
            mIsCollectionsLoaded = true;
        } else if (event.sender instanceof InterestFeedFragment) {
            mIsFeedLoaded = true;
        }
        if (mIsCollectionsLoaded && mIsFeedLoaded) {
            // mTabs and mPagerAdapter exist only after initTabContents, so a load completing
            // earlier enables nothing here.
            if (mTabs != null) {
                mTabs.setEnabled(true);
            }
            if (mPagerAdapter != null) {
                mPagerAdapter.executePendingJobs();
            }
        }
    }
    
    @Override
    protected void onInitActionBar(ActionBar actionBar) {
        super.onInitActionBar(actionBar);
        showActionbarUpIcon();
    }

    @Subscribe
    public void onInterestHeaderScrollHelperCreated(InterestHeaderScrollHelperCreateEvent event) {
        if (mPagerAdapter != null) {
            mPagerAdapter.setHeaderScrollListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home first clears search focus; an expanded search is collapsed and the press ends
        // there, otherwise a back event is posted that is not passed to fragments.
        if (isHomeMenuItem(item)) {
            if (mSearchView != null) {
                mSearchView.clearFocus();
                if (!mSearchView.isIconified()) {
                    mSearchView.setIconified(true);
                    return true;
                }
            }
            LanretraEventBus.getInstance().post(new BackPressedWithoutPropagationToFragmentEvent());
            return true;
        } else {
            switch (item.getItemId()) {
                case R.id.menu_search:
                    // Pins the search item visible while it is expanded, then opens the view for
                    // typing.
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mSearchView.setIconified(false);
                    break;
            }

            // Returning false lets other handlers also process the item.
            return false;
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the search view's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Hides the keyboard before posting a card search, which is added as a new fragment on top
        // of this one.
        KeyboardHelper.hide(getActivity(), getView());
        LanretraEventBus.getInstance().post(new SearchEvent(query, SearchEvent.SearchType.CARD, ShowFragmentEvent.Type.ADD));
        return true;
    }

    @Override
    public void onScroll(int y) {
        // True whenever y is 0 or differs from the header's measured height, so it is false only
        // when y equals that height exactly; with a 300px header, y=300 gives false and y=120
        // gives true.
        final boolean isCollapsed = y == 0 || y != mHeader.getMeasuredHeight();
        updateTabBgColorIfNeeded(isCollapsed);
        // Stored negated so the header moves opposite the reported value; the first call with
        // y=120 sets -120, and scrollHeader moves the container up 120px from offset 0.
        mLastScrollY = -y;
        scrollHeader(mLastScrollY);

        // Reload the header image when the header content comes back into view
        if (!mIsHeaderContentShowing && isCollapsed) {
            InterestJson json = LanretraProvider.getInterest(mInterestId);
            if (json != null) {
                loadHeaderImage(json);
            }
        }
        // Remembered so the next call can detect the change from hidden to showing, which reloads
        // the image.
        mIsHeaderContentShowing = isCollapsed;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here and removal in onStop limit every @Subscribe handler in this class to
        // the started state.
        LanretraEventBus.getInstance().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        LanretraEventBus.getInstance().unregister(this);
    }

    @Subscribe
    public void onUpdateInterestHeader(UpdateInterestEvent updateInterestEvent) {
        // Ignored when the view is gone or the header or cached interest is missing; only the
        // basic header is redrawn.
        if (null != getView()) {
            InterestJson interest = LanretraProvider.getInterest(mInterestId);
            if (mHeader != null && interest != null) {
                createBasicInterestHeader(interest);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The header always starts closed on view creation; the first response may reopen it
        // through updateDetailedHeaderOpenState.
        closeDetailedInfo();
    }

    @Override
    public boolean sendGAView() {
        // Before the pager exists nothing is sent, but true is still returned.
        if (mViewPager != null) {
            sendGAView(mViewPager.getCurrentItem());
        }
        return true;
    }

    @Override
    public void setFragmentVisible(boolean isVisible) {
        super.setFragmentVisible(isVisible);
        if (mPagerAdapter != null) {
            // Loops over a fixed two pages, matching the two built in makeContentPagerItems; only
            // the current page keeps scroll updates on.
            for (int i = 0; i < 2; i++) {
                if (i == mViewPager.getCurrentItem()) {
                    mPagerAdapter.setUpdateScrollEnableAt(i, true);
                } else {
                    mPagerAdapter.setUpdateScrollEnableAt(i, false);
                }
            }
        }
    }

    private void closeDetailedInfo() {
        LanretraViewTager.findViewByIdInTag(mHeader, R.id.interest_header_open_close_button)
                .setBackgroundResource(R.drawable.ad_button_003_02_more_open_xx);
        setVisibilityOfDetailedContent(View.GONE);
        // Closed headers get 12dp bottom padding and open ones 18dp; callers must re-measure
        // afterwards for the pages to see the new height.
        setHeaderBottomPadding(12);
        mIsDetailedInfoOpened = false;
    }

    /**
     * Fills the always-visible header views from the interest data; called from the cache, from
     * each response, from the update event and after a language change.
     */
    private void createBasicInterestHeader(InterestJson json) {
        mHeader.setVisibility(View.VISIBLE);
        
        TextView titleTextView = (TextView) LanretraViewTager.findViewByIdInTag(mHeader, R.id.interest_header_title);
        titleTextView.setText(json.getTitle());

        TextView editorName = (TextView) LanretraViewTager.findViewByIdInTag(mHeader, R.id.interest_header_meta_interest_editor_value);
        String editorNameValue = "";
        // With a moderator the name is shown bold in green; without one the placeholder is shown
        // in normal grey.
        if (json.current_moderator_in_language != null) {
            editorNameValue = json.current_moderator_in_language.username;
            editorName.setTextColor(getResources().getColor(R.color.lanretra_green));
            editorName.setTypeface(null, Typeface.BOLD);
        } else {
            editorNameValue = NO_INTEREST_EDITOR_VALUE;
            editorName.setTextColor(getResources().getColor(R.color.grey_hex_99));
            editorName.setTypeface(null, Typeface.NORMAL);
        }
        // The tag holds the shown value so the click handler can tell a real username from the
        // placeholder.
        editorName.setTag(R.id.username, editorNameValue);
        editorName.setOnClickListener(mClickListener);
        editorName.setText(editorNameValue);

        TextView memberTextView = (TextView) LanretraViewTager
                .findViewByIdInTag(mHeader, R.id.interest_header_meta_members_value);
        memberTextView.setText(FormatHelper.geFormattedNumberString(json.fans_count_in_language));

        TextView publisherTextView = (TextView) LanretraViewTager
                .findViewByIdInTag(mHeader, R.id.interest_header_meta_publishers_value);
        publisherTextView.setText(FormatHelper.geFormattedNumberString(json.publishers_count_in_language));

        //인터레스트 설명
        TextView interestDescription = (TextView) LanretraViewTager.findViewByIdInTag(mHeader, R.id.interest_header_meta_description);
        final String description = json.description_in_language;
        final int bottomMargin;
        // An empty or missing description hides the text and gives the divider a 14dp bottom
        // margin; otherwise the text shows with an 8dp margin.
        if (description == null || description.length() == 0) {
            bottomMargin = DipPixelHelper.getPixel(getActivity(), 14);
            interestDescription.setVisibility(View.GONE);
        } else {
            bottomMargin = DipPixelHelper.getPixel(getActivity(), 8);
            interestDescription.setVisibility(View.VISIBLE);
        }
        interestDescription.setText(description);
        // User links are added first, then email addresses as mailto: links and web URLs under the
        // app's webview: scheme, all in the card link style.
        LanretraLinkify.addUserLinks(interestDescription);
        LanretraLinkify.TextStyle style = LanretraLinkify.TextStyle.createCardShowLinkStyle(interestDescription.getContext());
        LanretraLinkify.addLinks(interestDescription, android.util.Patterns.EMAIL_ADDRESS, "mailto:", style);
        LanretraLinkify.addLinks(interestDescription, android.util.Patterns.WEB_URL, "webview:", style);
        // setTextIsSelectable exists only from API 11, so older devices get plain linked text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            interestDescription.setMovementMethod(ArrowKeyMovementMethod.getInstance());
            interestDescription.setTextIsSelectable(true);
        }

        View desc_divider = LanretraViewTager.findViewByIdInTag(mHeader, R.id.interest_desc_divider);
        RelativeLayout.LayoutParams paramsDivider = (RelativeLayout.LayoutParams) desc_divider.getLayoutParams();
        paramsDivider.bottomMargin = bottomMargin;
        desc_divider.setLayoutParams(paramsDivider);
        
        Button historyBtn = (Button) LanretraViewTager.findViewByIdInTag(mHeader, R.id.interest_header_history);
        historyBtn.setOnClickListener(mClickListener);

        Button openCloseBtn = (Button) LanretraViewTager.findViewByIdInTag(mHeader, R.id.interest_header_open_close_button);
        openCloseBtn.setOnClickListener(mClickListener);

        Button joinButton = (Button) LanretraViewTager.findViewByIdInTag(mHeader, R.id.interest_header_join);
        // The selected state mirrors the joined flag, and the join click handler reads it to
        // decide the next state.
        joinButton.setSelected(json.joined);
        if (json.joined) {
            joinButton.setText("Joined");
        } else {
            joinButton.setText("Join");
        }
        joinButton.setOnClickListener(mClickListener);
        
        final Button shareButton = (Button) LanretraViewTager.findViewByIdInTag(mHeader, R.id.interest_header_share);
        // Any A/B group other than A gets the share dialog; group A gets invite.
        mIsShare = LanretraPreference.getInterestShareInviteABTest(getActivity()) != LanretraPreference.ABTest.A;
        if (mIsShare) {
            shareButton.setText( R.string.interest_header_share );
        } else {
            shareButton.setText( R.string.interest_header_invite );
        }
        shareButton.setOnClickListener(mClickListener);
    }

    private void createDetailedInterestHeader(InterestJson json) {
        if (mIsCreatedDetailedInterestHeader) {
            return;
        }
        mIsCreatedDetailedInterestHeader = true;

        loadHeaderImage(json);        
        
        // Language selection is set up only when the interest lists languages; otherwise the
        // spinner keeps whatever it had.
        Spinner languageSpinner = (Spinner) mHeader.findViewById(R.id.interest_header_language_spinner);
        if (json.languages != null) {
            ArrayList<InterestJson.SimpleLanguage> list = new ArrayList<InterestJson.SimpleLanguage>();
            Collections.addAll(list, json.languages);

            LanguageAdapter languageAdapter = new LanguageAdapter(getActivity(), list);
            languageSpinner.setAdapter(languageAdapter);
            // The listener is detached while the adapter and selection are set, so these
            // programmatic selections cannot trigger a language change; it is reattached at the
            // end.
            languageSpinner.setOnItemSelectedListener(null);
            languageSpinner.setSelection(AdapterView.INVALID_POSITION);
            boolean found = false;
            // Selects the entry whose code matches the current language, stopping at the first
            // match.
            for (int i = 0, len = json.languages.length; i < len; i++) {
                if (json.languages[i].language_code.equals(mLanguageCode)) {
                    languageSpinner.setSelection(i);
                    found = true;
                    break;
                }
            }
            // When the current language is not among the interest's languages, a placeholder entry
            // with zero followers is appended and selected, so the spinner still shows the
            // language in use.
            if (!found) {
                InterestJson.SimpleLanguage language = new InterestJson.SimpleLanguage();
                language.followers_count = 0;
                language.language = mLanguageName;
                language.language_code = mLanguageCode;
                languageAdapter.add(language);
                languageSpinner.setSelection(languageAdapter.getCount() - 1);
            }
            languageSpinner.setOnItemSelectedListener(mLanguageSelectListener);
        }
    }

    /**
     * The header is measured first so the argument bundle carries current heights when the pages
     * are created.
     */
    private void initContentPager() {
        updateAndNotifyHeaderHeight();

        mPagerAdapter = new PagerAdapter(getChildFragmentManager(), makeContentPagerBundle(), makeContentPagerItems());
        mViewPager.setAdapter(mPagerAdapter);
        // The 4dp gap between pages is converted to pixels for this display.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
                .getDisplayMetrics());
        mViewPager.setPageMargin(pageMargin);
    }

    private void initHeader(View view) {
        mHeaderContainer = (LanretraRelativeLayout) view.findViewById(R.id.header_container);
        mHeader = view.findViewById(R.id.home_interest_header);
        // Removed again in onDestroyView and onDestroy.
        mHeader.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);

        InterestJson json = LanretraProvider.getInterest(mInterestId);
        // true lets the first response choose whether the detailed section opens; language changes
        // pass false and keep the current state.
        tryCreateInterestHeader(json, true);
    }

    private void initTabContents() {
        // Skipped when the fragment is detached or the service is unavailable, leaving the pager
        // unset.
        if (!isAdded() || getLanretraService() == null) {
            return;
        }

        mViewPager = (LanretraViewPager) mContentFrame.findViewById(R.id.content_pager);
        initContentPager();

        mTabs = (PagerSlidingTabStrip) mContentFrame.findViewById(R.id.tabs);
        mTabs.setViewPager(mViewPager);
        mTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // While swiping, every page except the current one is forced to the shared header
                // offset, so the incoming page lines up with the header.
                int pagerCount = mPagerAdapter.getCount();
                for (int i = 0; i < pagerCount; i++) {
                    if (mViewPager.getCurrentItem() != i) {
                        mPagerAdapter.forceScrollAt(i, mLastScrollY);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                sendGAView();
                // The new page is scrolled to the shared offset, then only it keeps scroll
                // updates, so only it moves the header.
                mPagerAdapter.forceScrollAt(position, mLastScrollY);

                int pagerCount = mPagerAdapter.getCount();
                for (int i = 0; i < pagerCount; i++) {

                    if (mViewPager.getCurrentItem() == i) {
                        mPagerAdapter.setUpdateScrollEnableAt(i, true);
                    } else {
                        mPagerAdapter.setUpdateScrollEnableAt(i, false);
                    }
                }
                mPagerAdapter.setPageVisibilityAt(position, true);
            }
        });
        // Tapping the tab of the page already shown scrolls that page to the top if it supports
        // it.
        mTabs.setOnPageReSelectedListener(new PagerSlidingTabStrip.OnPageReSelectedListener() {
            @Override
            public void onPageReSelected(int position) {
                Fragment fragment = mPagerAdapter.getItem(position);
                if (fragment instanceof IScrollable) {
                    ((IScrollable) fragment).scrollToTop();
                }
            }
        });
    }
    private void loadHeaderImage(InterestJson json) {
        ImageView interestThumbnail = (ImageView) LanretraViewTager.findViewByIdInTag(mHeader, R.id.interest_header_thumbnail);
        ViewGroup.LayoutParams params = interestThumbnail.getLayoutParams();
        // The requested image size comes from the thumbnail's layout params.
        String url = CloudinaryUrl.getHighQualityUrl(json.image_url, params.width, params.height);
        // A grey placeholder is shown until the image loads.
        LanretraPicasso.with(getActivity()).load(url, R.drawable.grey_hex_f0_drawable).into(interestThumbnail);
    }

    private Bundle makeContentPagerBundle() {
        // Writes into this fragment's own arguments bundle and returns that same bundle, so the
        // pages and this fragment share one set of values.
        Bundle args = getArguments();
        args.putString("language_code", mLanguageCode);
        args.putString("language", mLanguageName);
        args.putInt("party_id", mInterestId);
        args.putInt("header_content_height", mHeaderContentHeight);
        args.putInt("header_height", mHeaderContainerHeight);
        return args;
    }

    private List<FragmentTitlePair> makeContentPagerItems() {
        List<FragmentTitlePair> items = new ArrayList<FragmentTitlePair>();
        // The starting sort comes from the "party_sort" argument and stays null when none was
        // given.
        AbsCardFeeder.CardSortOption sortOption = null;
        if (mInterestSortOption != null) {
            sortOption = AbsCardFeeder.CardSortOption.getOption(mInterestSortOption);
        }
        InterestFeedFragment fragment = new InterestFeedFragment(sortOption);
        fragment.setOnSortOptionChangeListener(new InterestFeedFragment.OnSortOptionChangeListener() {
            @Override
            public void onSortOptionChanged(AbsCardFeeder.CardSortOption sortOption) {
                sendGAView();
            }
        });
        // The feed page is created with the pending-load flag already set.
        fragment.setIsPendingLoadFinished(true);
        // Page 0 is the card feed and page 1 the collections list; sendGAView and
        // setFragmentVisible rely on this order.
        items.add(new FragmentTitlePair(fragment, getStringWithoutException(R.string.cards)));
        items.add(new FragmentTitlePair(new InterestCollectionsFragment(), getStringWithoutException(R.string.collections)));
        return items;
    }

    private void measureHeader() {
        // Measures the container at exactly its layout-param width and height, so measureHeader
        // only produces useful sizes when both are fixed pixel values.
        final ViewGroup.LayoutParams lp = mHeaderContainer.getLayoutParams();
        mHeaderContainer.measure(View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY));
    }

    private void openDetailedInfo() {
        LanretraViewTager.findViewByIdInTag(mHeader, R.id.interest_header_open_close_button)
                .setBackgroundResource(R.drawable.ad_button_003_02_less_close_xx);
        setVisibilityOfDetailedContent(View.VISIBLE);
        setHeaderBottomPadding(18);
        mIsDetailedInfoOpened = true;
    }

    private void scrollHeader(int y) {
        // offsetTopAndBottom is relative, so only the change is applied; from -120 to -150 the
        // container moves up a further 30px, and no change does nothing.
        final int delta = y - mLastYPosition;
        mLastYPosition = y;
        if (delta == 0) {
            return;
        }
        mHeaderContainer.offsetTopAndBottom(delta);
    }

    /**
     * Tracks whether the header's detailed section is open; the open/close button toggles it, and
     * the response sets it through updateDetailedHeaderOpenState.
     */
    private boolean mIsDetailedInfoOpened = false;
    /**
     * Shared by every header button; the view id chooses the action.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.interest_header_open_close_button:
                    if (mIsDetailedInfoOpened) {
                        // Close
                        sendGAEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidInterest,
                                LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                                LanretraGoogleAnalyticsHelper.EventName.OpenInterestHeader);
                        closeDetailedInfo();
                    } else {
                        //Open
                        sendGAEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidInterest,
                                LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                                LanretraGoogleAnalyticsHelper.EventName.OpenInterestHeader);
                        openDetailedInfo();
                    }
                    // Opening or closing changes the header height, so it is re-measured and the
                    // pages are told at once instead of waiting for layout.
                    updateAndNotifyHeaderHeight();
                    break;
                case R.id.interest_header_meta_interest_editor_value:
                    Object username = v.getTag(R.id.username);
                    // The placeholder "-" opens no profile; any other tagged name opens that
                    // user's page.
                    if (username != null && username instanceof String) {
                        String name = (String) username;
                        if (!name.equals(NO_INTEREST_EDITOR_VALUE)) {
                            LanretraEventBus.getInstance().post(new ShowUserEvent(name, ShowFragmentEvent.Type.ADD));
                        }
                    }
                    break;
                case R.id.interest_header_share:
                    if (mIsShare) {
                        InterestShareDialogFragment.newInstance(mInterestId).show(getFragmentManager(), "interest_share");
                        LanretraGoogleAnalyticsHelper.sendEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidViral,
                                LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                                LanretraGoogleAnalyticsHelper.EventName.InterestShareButton);
                    } else {
                        InterestInviteDialogFragment.newInstance(mInterestId).show(getFragmentManager(), "interest_invite");
                        LanretraGoogleAnalyticsHelper.sendEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidViral,
                                LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                                LanretraGoogleAnalyticsHelper.EventName.InterestInviteButton);
                    }
                    break;
                case R.id.interest_header_history:
                    LanretraEventBus.getInstance().post(new ShowInterestHistoryEvent(mInterestId, mInterestTitle, mLanguageCode));
                    break;
                case R.id.interest_header_join:
                    // The event carries the state the button is about to take, then the button
                    // flips and relabels without waiting for a server reply.
                    JoinInterestEvent joinEvent = new JoinInterestEvent(mInterestId, mLanguageCode, !v.isSelected());
                    LanretraEventBus.getInstance().post(joinEvent);
                    v.setSelected(!v.isSelected());
                    if (v.isSelected()) {
                        ((Button) v).setText("Joined");
                    } else {
                        ((Button) v).setText("Join");
                    }
            }
        }
    };

    private final AdapterView.OnItemSelectedListener mLanguageSelectListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
            InterestJson.SimpleLanguage selectedItem = (InterestJson.SimpleLanguage) parent.getItemAtPosition(pos);
            // Re-selecting the current language does nothing; a new one updates the code and name,
            // then requests the interest again, and that response rebuilds the pager in the new
            // language.
            if (!selectedItem.language_code.equals(mLanguageCode)) {
                mLanguageCode = selectedItem.language_code;
                mLanguageName = selectedItem.language;
                InterestJson interestJson = LanretraProvider.getInterest(mInterestId);
                tryCreateInterestHeader(interestJson, false);
                // Reports the cards page.
                sendGAView(0);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Whether the header content counted as showing at the last onScroll; a change from false to
     * true reloads the header image.
     */
    private boolean mIsHeaderContentShowing = true;

    /**
     * Position 0 reports the cards page with its sort option and position 1 the collections page;
     * any other position sends nothing.
     */
    private void sendGAView(int position) {
        switch (position) {
            case 0:
                String option = null;
                if (mPagerAdapter != null) {
                    option = mPagerAdapter.getCardSortOption();
                }
                // The label joins the upper-cased language code, interest id, title and, for
                // cards, the sort label, with underscores.
                sendGAView("Interest", "Card", StringHelper.join("_", mLanguageCode.toUpperCase(), String.valueOf(mInterestId), mInterestTitle, option));
                break;
            case 1:
                sendGAView("Interest", "Collection", StringHelper.join("_", mLanguageCode.toUpperCase(), String.valueOf(mInterestId), mInterestTitle));
                break;
        }

    }
    /**
     * Only the bottom padding changes, converted from dp; the other sides keep their current
     * padding.
     */
    private void setHeaderBottomPadding(int vpi) {
        mHeader.setPadding(mHeader.getPaddingLeft(), mHeader.getPaddingTop(), mHeader.getPaddingRight(),
                DipPixelHelper.getPixel(getActivity(), vpi));
    }

    private void setTabBgColor(int id) {
        View tabs = LanretraViewTager.findViewByIdInTag(mContentFrame, R.id.tabs);
        if (tabs != null) {
            tabs.setBackgroundColor(getResources().getColor(id));
        }
    }

    /**
     * Hides or shows every part of the detailed section; the description is changed only when it
     * has text, so an empty one stays hidden after opening.
     */
    private void setVisibilityOfDetailedContent(int visibility) {
        View desc_divider = LanretraViewTager.findViewByIdInTag(mHeader, R.id.interest_desc_divider);
        TextView interestDesc = (TextView) LanretraViewTager.findViewByIdInTag(mHeader, R.id.interest_header_meta_description);
        View joinButton = LanretraViewTager.findViewByIdInTag(mHeader, R.id.interest_header_join);
        View languageSpinner = LanretraViewTager.findViewByIdInTag(mHeader, R.id.interest_header_language_spinner);
        final View shareButton =  LanretraViewTager.findViewByIdInTag(mHeader, R.id.interest_header_share);
        final View historyButton = LanretraViewTager.findViewByIdInTag(mHeader, R.id.interest_header_history);

        desc_divider.setVisibility(visibility);
        if (interestDesc.getText().length() > 0) {
            interestDesc.setVisibility(visibility);
        }
        joinButton.setVisibility(visibility);
        languageSpinner.setVisibility(visibility);
        shareButton.setVisibility(visibility);
        historyButton.setVisibility(visibility);
    }

    /**
     * Draws the basic header at once from cached data if there is any, then always requests fresh
     * data, whose response completes the header and builds the pager.
     */
    private void tryCreateInterestHeader(InterestJson interestJson, final boolean updateHeaderOpenState) {
        if (null != interestJson) {
            mInterestTitle = interestJson.getTitle();
            createBasicInterestHeader(interestJson);
        }
        getLanretraService().request(
                InterestRequest.newRequest(getActivity(), mInterestId, mInterestTitle, mLanguageCode, 
                        new APIResponseHandler<InterestJson>() {

                            @Override
                            public void onErrorResponse(VolleyError e) {
                                // On failure the loading view is hidden in every case, but the
                                // toast and back navigation happen only while the fragment is
                                // still added.
                                super.onErrorResponse(e);

                                LanretraEventBus.getInstance().post(new HideLoadingEvent());
                                if (isAdded()) {
                                    LanretraToast.show(getActivity(), getStringWithoutException(R.string.fail_to_connect_a_server));
                                    LanretraEventBus.getInstance().post(new BackPressedWithPropagationToFragmentEvent());
                                }
                            }

                            @Override
                            public void onResponse(InterestJson response) {
                                super.onResponse(response);
                                // Responses arriving after the fragment is detached are ignored.
                                if (isAdded()) {
                                    InterestJson interestJson = response;
                                    // The id from the server replaces the one from the arguments
                                    // and is used by every later request and event.
                                    mInterestId = interestJson.id;
                                    mInterestTitle = interestJson.getTitle();

                                    createBasicInterestHeader(interestJson);
                                    createDetailedInterestHeader(interestJson);

                                    // Each successful response builds a new adapter and tab wiring
                                    // from the current language and header heights.
                                    initTabContents();

                                    if (updateHeaderOpenState) updateDetailedHeaderOpenState(interestJson);

                                    if (null != getView()) {
                                        // The loading view is hidden 200ms after the header and
                                        // pager are set up, and only if the view still exists.
                                        getView().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                LanretraEventBus.getInstance().post(new HideLoadingEvent());
                                            }
                                        }, 200);
                                    }
                                }
                            }
                        }));
    }


    /**
     * Forces a measure first, for callers that changed the header and cannot wait for the next
     * layout pass.
     */
    private void updateAndNotifyHeaderHeight() {
        measureHeader();
        updateAndNotifyMeasuredHeaderHeight();
    }

    private void updateAndNotifyMeasuredHeaderHeight() {
        mHeaderContentHeight = mHeader.getMeasuredHeight();
        // The container height adds the tab strip to the header content; a 300px header with 90px
        // tabs gives 390.
        mHeaderContainerHeight = mHeaderContentHeight + mTabHeight;

        if (null != mPagerAdapter) {
            mPagerAdapter.notifyHeaderHeightChanged(mHeaderContainerHeight, mHeaderContentHeight);
        }
    }

    private void updateDetailedHeaderOpenState(InterestJson interestJson) {
        // The detailed section starts closed only when the user has joined and has visited this
        // interest in this language before; otherwise it opens.
        boolean hasVisit = InterestVisitCheckHelper.hasVisited(getActivity(), interestJson.id, mLanguageCode);

        if (interestJson.joined &&  hasVisit) {
            closeDetailedInfo();
        } else {
            openDetailedInfo();
        }
    }

    private void updateTabBgColorIfNeeded(boolean isCollapsed) {
        // Grey when onScroll judged the header content showing, white otherwise; an unchanged
        // colour skips the view lookup.
        final int color = isCollapsed ? R.color.grey_hex_f5 : android.R.color.white;
        if (color == mTabColor) {
            return;
        }
        mTabColor = color;
        setTabBgColor(color);
    }
}

/*
 * Shows the card feed for one interest in a PLA_ListView, with a spacer header tied to an
 * InterestHeaderScrollHelper, an optional banner and a sort spinner above the cards. onCreate
 * reads the route values from the fragment arguments, and onCreateView builds the list, footers
 * and headers. The superclass drives loading through createFeedRequest, getCardFeeder and
 * getProviderFilter. mCurrentCardSortOption is the shared sort state: the spinner,
 * setCurrentCardOption, the filter and the feeder all read or write it. Scroll, header-height and
 * force-scroll calls go to the header helper and only take effect when a positive header_height
 * argument created it.
 */
package com.lanretra.application.interest.feed;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.huewu.pla.lib.internal.PLA_AbsListView;
import com.huewu.pla.lib.internal.PLA_ListView;
import com.lanretra.android.R;
import com.lanretra.application.common.IForceScroll;
import com.lanretra.application.common.IInterestScroller;
import com.lanretra.application.common.InterestHeaderScrollHelper;
import com.lanretra.application.common.feed.AbsCardFeeder;
import com.lanretra.application.common.feed.AbstractFeedFragment;
import com.lanretra.application.common.feed.CardFeeder;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.feed.FeedLoadCompleteEvent;
import com.lanretra.application.events.interest.InterestHeaderScrollHelperCreateEvent;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.interest.IPendingJob;
import com.lanretra.application.interest.InterestVisitCheckHelper;
import com.lanretra.application.interest.share.InterestBannerPresenter;
import com.lanretra.application.json.CardJson;
import com.lanretra.application.json.InterestJson;
import com.lanretra.framework.DipPixelHelper;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

import java.util.ArrayList;
import java.util.List;

public class InterestFeedFragment extends AbstractFeedFragment<CardJson[]> implements PLA_AbsListView.OnScrollListener, IForceScroll, IPendingJob, InterestHeaderScrollHelper.ForceScrollListener,
        IInterestScroller, InterestHeaderScrollHelper.OnHeaderHeightChangeListener {
    // >>> View
    private PLA_ListView mPLAListView;
    /**
     * Created only by addEmptyHeaderView when header_height is positive; while it is null, every
     * method here that forwards to it does nothing.
     */
    private InterestHeaderScrollHelper mInterestHeaderHelper;
    /**
     * Kept so that setCurrentCardOption can move the selection once the view exists.
     */
    private Spinner mSortingSpinner;
    // <<< View

    // Sort
    private AbsCardFeeder.CardSortOption mCurrentCardSortOption = AbsCardFeeder.CardSortOption.Recent;
    /**
     * Notified only when a spinner selection really changes the option.
     */
    private OnSortOptionChangeListener mOnSortOptionChangeListener;

    // >>> route
    private int mInterestdId;
    /**
     * Replaced in onCreate by the argument value, which is null when the key is missing.
     */
    private String mLanguageCode = "";
    private String mLanguageName = "";
    // <<< route

    public InterestFeedFragment() {
    }


    /**
     * Presets the sort option; passing null makes onCreate pick it through setCurrentCardOption.
     */
    public InterestFeedFragment(AbsCardFeeder.CardSortOption sortOption) {
        mCurrentCardSortOption = sortOption;
    }


    /**
     * A new presenter is made on each call and not kept; it decides whether a banner goes into the
     * list.
     */
    private void addBannerHeaderViewIfNeeded() {
        new InterestBannerPresenter(getActivity(), mPLAListView, mInterestdId).showBannerIfNeeded();
    }


    /**
     * Appends a blank view as tall as card_top_padding and hands it to the superclass overload as
     * the bottom margin.
     */
    private void addBottomMargin() {
        final View view = new View(getActivity());
        view.setLayoutParams(new PLA_AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.card_top_padding)));
        addBottomMargin(view);
    }


    /**
     * Reserves room at the top for an overlaid header: with header_height 300 a 300-pixel blank
     * view is added and the helper gets it plus header_content_height; with 0 or a missing key,
     * neither the view nor the helper is created.
     */
    private void addEmptyHeaderView() {
        final int headerContentHeight = getArguments().getInt("header_content_height", 0);
        final int headerHeight = getArguments().getInt("header_height", 0);
        if (headerHeight > 0) {
            View headerView = new View(mPLAListView.getContext());
            headerView.setLayoutParams(new PLA_AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
            addHeaderView(headerView);
            mInterestHeaderHelper = new InterestHeaderScrollHelper(headerView, headerContentHeight);
            mInterestHeaderHelper.setForceScrollListener(this);

            // Posted only after the helper and its force-scroll listener are set, so receivers can
            // already use this fragment's scroll methods.
            LanretraEventBus.getInstance().post(new InterestHeaderScrollHelperCreateEvent());
        }
    }


    private void addSortingHeaderView(LayoutInflater inflater) {
        // Inflated without a parent because the list, not a container, takes it as a header.
        View headerView = inflater.inflate(R.layout.interest_feed_sort_header, null, false);
        Spinner sortingSpinner = (Spinner) headerView.findViewById(R.id.interest_feed_sort_spinner);
        mSortingSpinner = sortingSpinner;
        List<String> sortOptionTexts = getSortOptionTexts();
        SortAdapter adapter = new SortAdapter(getActivity(), sortOptionTexts);
        sortingSpinner.setAdapter(adapter);
        // Spinner positions follow getSortOptionTexts, so the current option has to be mapped in
        // the same order.
        sortingSpinner.setSelection(getPositionOfSortOption(mCurrentCardSortOption));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            sortingSpinner.setDropDownVerticalOffset(DipPixelHelper.getPixel(getActivity(), 0.0F));
        }
        sortingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Example: position 2 maps to Comment; if Recent was current, Comment is stored,
                // logged and reported to the listener.
                AbsCardFeeder.CardSortOption sortOption = getSortOptionByPosition(position);
                if (mCurrentCardSortOption != sortOption) {
                    mCurrentCardSortOption = sortOption;
                    sendGAEvent(mCurrentCardSortOption);
                    if (mOnSortOptionChangeListener != null) {
                        mOnSortOptionChangeListener.onSortOptionChanged(mCurrentCardSortOption);
                    }
                }
                // Runs on every selection callback, even when the option is unchanged, for example
                // after setCurrentCardOption has already stored the new option before moving the
                // spinner.
                reloadFeed();
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        sortingSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                if (action == MotionEvent.ACTION_UP) {
                    sendGAEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidInterest, LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime, LanretraGoogleAnalyticsHelper.EventName.SortingTabOnInterest);
                }
                // Returning false leaves the touch to the spinner so it still opens; this only
                // logs one tap event per finger release, apart from the sort-change event.
                return false;
            }
        });
        addHeaderView(headerView);
    }


    /**
     * Only the five listed options have a label; any other option throws.
     */
    private String getCardSortText(AbsCardFeeder.CardSortOption sortOption) {
        switch (sortOption) {
            case Recommend:
                return getStringWithoutException(R.string.recommended);
            case Comment:
                return getStringWithoutException(R.string.most_commented);
            case Like:
                return getStringWithoutException(R.string.most_liked);
            case Clip:
                return getStringWithoutException(R.string.most_clipped);
            case Recent:
                return getStringWithoutException(R.string.most_recent);
            default:
                throw new IllegalArgumentException("No card sort text for " + sortOption);
        }
    }


    /**
     * This order, Recommend at 0 through Like at 4, must match getSortOptionByPosition and
     * getSortOptionTexts; an unlisted option gives -1.
     */
    private int getPositionOfSortOption(AbsCardFeeder.CardSortOption sortOption) {
        switch (sortOption) {
            case Recommend:
                return 0;
            case Recent:
                return 1;
            case Comment:
                return 2;
            case Clip:
                return 3;
            case Like:
                return 4;
        }
        return -1;
    }


    /**
     * Inverse of getPositionOfSortOption; positions outside 0 to 4 give null.
     */
    private AbsCardFeeder.CardSortOption getSortOptionByPosition(int position) {
        switch (position) {
            case 0:
                return AbsCardFeeder.CardSortOption.Recommend;
            case 1:
                return AbsCardFeeder.CardSortOption.Recent;
            case 2:
                return AbsCardFeeder.CardSortOption.Comment;
            case 3:
                return AbsCardFeeder.CardSortOption.Clip;
            case 4:
                return AbsCardFeeder.CardSortOption.Like;
        }
        return null;
    }


    /**
     * Built in spinner order, so index i labels the option at position i.
     */
    private List<String> getSortOptionTexts() {
        List<String> texts = new ArrayList<String>();
        texts.add(getCardSortText(AbsCardFeeder.CardSortOption.Recommend));
        texts.add(getCardSortText(AbsCardFeeder.CardSortOption.Recent));
        texts.add(getCardSortText(AbsCardFeeder.CardSortOption.Comment));
        texts.add(getCardSortText(AbsCardFeeder.CardSortOption.Clip));
        texts.add(getCardSortText(AbsCardFeeder.CardSortOption.Like));
        return texts;
    }


    /**
     * Logs which option was chosen; an option without an event name returns without sending.
     */
    private void sendGAEvent(AbsCardFeeder.CardSortOption sortOption) {
        LanretraGoogleAnalyticsHelper.EventName name;
        switch (sortOption) {
            case Recommend:
                name = LanretraGoogleAnalyticsHelper.EventName.SortByRecommendedOnInterest;
                break;
            case Comment:
                name = LanretraGoogleAnalyticsHelper.EventName.SortByCommentOnInterest;
                break;
            case Like:
                name = LanretraGoogleAnalyticsHelper.EventName.SortByLikeOnInterest;
                break;
            case Clip:
                name = LanretraGoogleAnalyticsHelper.EventName.SortByClipOnInterest;
                break;
            case Recent:
                name = LanretraGoogleAnalyticsHelper.EventName.SortByRecentOnInterest;
                break;
            default:
                return;
        }

        sendGAEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidInterest, LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime, name);
    }


    /**
     * Chooses Recommend or Recent for this interest once it is in the provider, records the visit,
     * then moves the spinner if the view has been built.
     */
    private void setCurrentCardOption() {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                InterestJson interestJson = LanretraProvider.getInterest(mInterestdId);
                // The provider is read again when the runnable runs, since on the delayed path the
                // interest may have arrived by then; a null activity means the fragment is
                // detached, so nothing is done.
                if (interestJson == null || getActivity() == null) {
                    return;
                }

                // This check runs before visit records the current visit, so it sees only earlier
                // visits.
                if (InterestVisitCheckHelper.showRecommendCards(getActivity(),
                        interestJson.id,
                        mLanguageCode,
                        interestJson.cards_count_in_language)) {
                    mCurrentCardSortOption = AbsCardFeeder.CardSortOption.Recommend;
                } else {
                    mCurrentCardSortOption = AbsCardFeeder.CardSortOption.Recent;
                }

                InterestVisitCheckHelper.visit(getActivity(), interestJson.id, mLanguageCode, interestJson.cards_count_in_language);

                // Moving the spinner goes through its selection listener, which finds the option
                // already stored, skips the change report and only reloads.
                if (mSortingSpinner != null && getView() != null) {
                    mSortingSpinner.setSelection(getPositionOfSortOption(mCurrentCardSortOption));
                }
            }
        };


        // Interest not loaded yet: try once more after a short delay
        InterestJson interest = LanretraProvider.getInterest(mInterestdId);
        // When the interest is not in the provider yet, the choice is retried once after 1000 ms;
        // until then, and if it is still missing, the sort option stays Recent.
        if (interest == null) {
            mCurrentCardSortOption = AbsCardFeeder.CardSortOption.Recent;
            sHandler.postDelayed(runnable, 1000);
        } else {
            runnable.run();
        }

    }


    @Override
    public DefaultAPIRequest<CardJson[]> createFeedRequest(AbsCardFeeder.CardFeedParams params, APIResponseHandler<CardJson[]> responeHandler) {
        // Hands off to InterestFeedRequest, which turns params into the URL and wraps the handler.
        return InterestFeedRequest.newRequest(getActivity(), params, responeHandler);
    }


    @Override
    public void forceScroll(int scrollTop) {
        if (mInterestHeaderHelper != null) {
            mInterestHeaderHelper.forceScrollTo(scrollTop);
        }
    }


    @Override
    protected AbsCardFeeder<CardJson[]> getCardFeeder() {
        // A new feeder is made on each call, so it uses whatever sort option is current at that
        // moment.
        return new CardFeeder(getFeedKey(), getProviderFilter(), getLanguageCode(), getFeedType(), getUsername(), getSortOption());
    }


    @Override
    protected Object getFeedKey() {
        // The interest id, boxed to an Integer.
        return mInterestdId;
    }


    @Override
    protected AbsCardFeeder.CardFeedType getFeedType() {
        return AbsCardFeeder.CardFeedType.Interest;
    }


    @Override
    protected String getLanguageCode() {
        return mLanguageCode;
    }


    @Override
    protected LanretraGoogleAnalyticsHelper.EventName getNoMoreCardEventName() {
        return LanretraGoogleAnalyticsHelper.EventName.NoMoreCardOnInterest;
    }


    @Override
    protected String getProviderFilter() {
        // Includes the sort option's string form, so the filter changes whenever the sort changes,
        // even for the same interest and language.
        return LanretraProvider.getInterestFilter(mInterestdId, mLanguageCode, getSortOption().toString());
    }


    @Override
    public AbsCardFeeder.CardSortOption getSortOption() {
        return mCurrentCardSortOption;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments must not be null here; missing strings become null and a missing party_id
        // becomes 0.
        mLanguageCode = getArguments().getString("language_code");
        mLanguageName = getArguments().getString("language");
        mInterestdId = getArguments().getInt("party_id");

        if (mCurrentCardSortOption == null) {
            setCurrentCardOption();
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPLAListView = (PLA_ListView) inflater.inflate(R.layout.simple_card_list, container, false);
        setCardFeedView(mPLAListView);

        addLoadingFooterIfNeeded();
        addNoCardFooter();
        initFeedEndFooter();

        addBottomMargin();

        // The only place the header helper is created, so every forwarding method stays a no-op
        // until this has run with a positive height.
        addEmptyHeaderView();
        addBannerHeaderViewIfNeeded();
        addSortingHeaderView(inflater);

        setOnScrollListener(this);

        return mPLAListView;
    }


    @Override
    public void onFeedComplete() {
        super.onFeedComplete();
        // onLoadFinished posts the same event too.
        LanretraEventBus.getInstance().post(new FeedLoadCompleteEvent(this));
    }


    @Override
    public void onHeaderHeightChanged(int beforeHeight, int afterHeight) {
        if (mInterestHeaderHelper != null) {
            mInterestHeaderHelper.onHeaderHeightChanged(beforeHeight, afterHeight);
        }
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        if (mInterestHeaderHelper != null) {
            // Reapplies the header's scroll position after new cursor data has changed the list
            // content.
            mInterestHeaderHelper.forceScroll();
        }
        LanretraEventBus.getInstance().post(new FeedLoadCompleteEvent(this));
    }


    @Override
    public void onNeedToForceScroll(int curScrollTop) {
        // Called by the header helper so that the list follows the header's scroll offset.
        scrollTo(curScrollTop);
    }


    @Override
    public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mInterestHeaderHelper != null) {
            mInterestHeaderHelper.onScroll(view);
        }
    }


    @Override
    public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {

    }


    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started; onStop undoes this.
        LanretraEventBus.getInstance().register(this);
    }


    @Override
    public void onStop() {
        super.onStop();
        LanretraEventBus.getInstance().unregister(this);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both messages are formatted with the language name from the arguments.
        setNoCardText(getStringWithoutException(R.string.interest_no_cards, mLanguageName));
        setFeedEndText(getStringWithoutException(R.string.interest_no_more_cards, mLanguageName));
    }


    @Override
    public void runPendingJobs() {
        executePendingJobs();
    }


    @Override
    public void setOnScrollListener(IInterestScroller.OnScrollListener scrollListener) {
        // The listener is not stored here, so a call made before the helper exists, or when there
        // is no header, is dropped.
        if (mInterestHeaderHelper != null) {
            mInterestHeaderHelper.setOnScrollListener(scrollListener);
        }
    }


    public void setOnSortOptionChangeListener(OnSortOptionChangeListener listener) {
        mOnSortOptionChangeListener = listener;
    }


    @Override
    public void setOnUpdateScrollEnabled(boolean enabled) {
        if (mInterestHeaderHelper != null) {
            mInterestHeaderHelper.setOnUpdateScrollEnabled(enabled);
        }
    }


    @Override
    protected boolean shouldHaveOptionsMenu() {
        return false;
    }


    /**
     * Resource id 0 is passed because both view methods inflate their own layouts instead of using
     * the default one.
     */
    private static class SortAdapter extends ArrayAdapter<String> {

        public SortAdapter(Context context, List<String> texts) {
            super(context, 0, texts);
        }


        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated without a parent, unlike getView, and reused when the spinner passes a
                // convertView back.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.interest_feed_sort_item_dropdown, null);
            }

            // Looked up through LanretraViewTager on the reused or new row.
            TextView textView = (TextView) LanretraViewTager.findViewByIdInTag(convertView, R.id.interest_feed_sort_item_dropdown_text);
            textView.setText(getItem(position));

            return convertView;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.interest_feed_sort_item, parent, false);
            }

            TextView textView = (TextView) LanretraViewTager.findViewByIdInTag(convertView, R.id.interest_feed_sort_item_text);
            textView.setText(getItem(position));

            return convertView;
        }
    }


    /**
     * Called from the spinner listener only, so it is not told when setCurrentCardOption changes
     * the option.
     */
    public static interface OnSortOptionChangeListener {
        public void onSortOptionChanged(AbsCardFeeder.CardSortOption sortOption);
    }
}

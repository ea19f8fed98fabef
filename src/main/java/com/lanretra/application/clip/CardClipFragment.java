/*
 * Lets the user pick which of their collections a card is clipped into, and whether it also shows
 * on their cover page. On start it fetches the current user and then fills the collection grid.
 * For a card that may already be clipped, it also loads the card's collections so they can be
 * pre-checked and the starting count recorded. Each tap sends a clip or unclip request at once.
 * onStop sends the cover-page choice, reports the net change to analytics and updates the cached
 * lists of collections the card left. Taps are ignored until mChecked is set.
 */
package com.lanretra.application.clip;

import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.android.volley.VolleyError;
import com.lanretra.android.R;
import com.lanretra.application.collection.AbsCollectionGridFragment;
import com.lanretra.application.common.collection.CardCollectionRequest;
import com.lanretra.application.common.network.AuthRequest;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.activity_events.BackPressedWithPropagationToFragmentEvent;
import com.lanretra.application.events.activity_events.BackPressedWithoutPropagationToFragmentEvent;
import com.lanretra.application.events.activity_events.HideLoadingEvent;
import com.lanretra.application.events.activity_events.ShowLoadingEvent;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.json.AuthJson;
import com.lanretra.application.json.CardCollectionJson;
import com.lanretra.application.json.CardJson;
import com.lanretra.application.json.CollectionJson;
import com.lanretra.application.service.ILanretraService;
import com.lanretra.custom_view.LanretraToast;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

import java.util.HashSet;
import java.util.Set;

public class CardClipFragment extends AbsCollectionGridFragment {
    private final APIResponseHandler<CardCollectionJson> mCheckClipHandler = new APIResponseHandler<CardCollectionJson>() { // 카드 클립 정보 핸들러
        @Override
        public void onReady() {
            LanretraEventBus.getInstance().post(new ShowLoadingEvent(getStringWithoutException(R.string.loading_collection_list)));
        }

        @Override
        public void onResponse(CardCollectionJson response) {
            if (response != null && isAdded()) {
                // Ids are widened to long to match the grid's item ids; taps are accepted only
                // after the grid is pre-checked.
                setIsShowOnCoverPage(response.cover_page);
                mFirstClippedCollections = new HashSet<Long>();
                for (CollectionJson collection : response.collections) {
                    mFirstClippedCollections.add((long) collection.id);
                }
                initFirstClippedCollections();

                mChecked = true;
                updateShowOnCoverPage();
            }
            LanretraEventBus.getInstance().post(new HideLoadingEvent());
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            LanretraEventBus.getInstance().postAsync(new HideLoadingEvent());
            LanretraToast.show(getActivity(), getStringWithoutException(R.string.fail_to_connect_a_server));
            // On failure the screen is left by posting a back event, since edits would start from
            // an unknown clip state.
            LanretraEventBus.getInstance().post(new BackPressedWithPropagationToFragmentEvent());
        }
    };

    /**
     * From the show_load argument; false means no lookup is made, taps are enabled at once and the
     * cover-page option starts disabled.
     */
    private boolean mShowLoad = false;

    /**
     * Removes each currently checked id from mFirstClippedCollections itself and returns that same
     * set. After the call the field holds only the starting collections that are now unchecked.
     */
    private Set<Long> getUnClippedCollectionIds() {
        long[] nowClipped = mGrid.getCheckedItemIds();
        Set<Long> unClipped = mFirstClippedCollections;
        for (long id : nowClipped) {
            unClipped.remove(id);
        }
        return unClipped;
    }

    private int mCardId = 0;
    private boolean mChecked = false;
    private Set<Long> mFirstClippedCollections;
    /**
     * Baseline clipped count after the initial checks; onStop compares the final count with it. It
     * stays 0 when no lookup runs.
     */
    private int mFirstClippedCount = 0;


    /**
     * Checks each grid item whose id is in the fetched set, then records the clipped count as the
     * baseline. Only items already in the adapter can be checked.
     */
    private void initFirstClippedCollections() {
        final int ITEM_COUNT = mAdapter.getCount();
        for (int i = 0; i < ITEM_COUNT; ++i) {
            long collectionId = mAdapter.getItemId(i);
            if (mFirstClippedCollections.contains(collectionId)) {
                mGrid.setItemChecked(i, true);
            }
        }
        updateCheckedState();

        mFirstClippedCount = getClippedCount();
    }

    private boolean isNoClippedCard() {
        return !mShowLoad;
    }

    @Override
    protected long[] getPreSelectedCollectionIdArray() {
        return new long[0];
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ILanretraService service = getLanretraService();
        if (service == null) {
            // Without a service nothing can be loaded or saved, so the screen closes at once.
            getSherlockActivity().onBackPressed();
            return;
        }

        // The adapter is filled only after the current user is fetched.
        service.request(AuthRequest.newRequest(getActivity(), new APIResponseHandler<AuthJson>() {
            @Override
            public void onResponse(AuthJson response) {
                fillAdapter(mAdapter);
            }
        }));

        // A card that isn't clipped anywhere needs no lookup, so the cover-page option is greyed
        // and disabled until a collection is picked.
        if (isNoClippedCard()) {
            mChecked = true;
            mShowOnCoverPage.setText(R.string.tap_to_show_on_cover_page_too);
            mShowOnCoverPage.setEnabled(false);
            mShowOnCoverPage.setBackgroundColor(getResources().getColor(R.color.grey_hex_f0));
        } else {
            service.request(CardCollectionRequest.newRequest(getActivity(), mCardId, mCheckClipHandler));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        if (arg != null) {
            // When absent, card_id falls back to 0 and show_load to false.
            mCardId = arg.getInt("card_id");
            mShowLoad = arg.getBoolean("show_load");
        }
    }

    @Override
    protected boolean onCreateOptionsMenuImpl(Menu menu, MenuInflater inflater) {
        return true;
    }

    @Override
    protected void onInitActionBar(ActionBar actionBar) {
        super.onInitActionBar(actionBar);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setTitle(getStringWithoutException(R.string.select_collections));
        View customView = LayoutInflater.from(getActivity()).inflate(R.layout.action_bar_done, null);
        customView.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done posts a back event so the activity leaves this screen; onStop then sends
                // the cover-page choice.
                LanretraEventBus.getInstance().post(new BackPressedWithoutPropagationToFragmentEvent());
            }
        });
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        showActionbarUpIcon();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!mChecked || !isAdded()) return;
        int clipped = getClippedCount();
        // Position 0 is the add-new-collection cell, which posts AddNewCollectionEvent with this
        // card's id.
        if (position == 0) {
            LanretraEventBus.getInstance().post(new AddNewCollectionEvent(mCardId));
        } else {
            // The grid toggles the check before this listener runs, so a checked item means the
            // user just added this collection. Because clipped is read after the toggle, 1 means
            // this is now the card's only collection.
            if (mGrid.isItemChecked(position)) {
                getLanretraService().request(ClipCardRequest.newRequest(getActivity(), true, (int) id, mCardId, clipped == 1, null));
                if (clipped == 1) {
                    setIsShowOnCoverPage(true);
                }
                updateCheckedState();
                updateShowOnCoverPage();
            } else {
                CardJson card = LanretraProvider.getCard(mCardId);
                int currentUserID = LanretraInstanceData.getCurrentUserID(getActivity());
                // The current user's own card can't lose its last collection; the check is
                // restored, a toast explains why, and no request is sent.
                if (card != null && clipped == 0 && card.user_id == currentUserID) { // 현재 카드 클립 대상 확인
                    mGrid.setItemChecked(position, true);
                    updateCheckedState();
                    LanretraToast.show(getActivity(), getStringWithoutException(R.string.clip_cards_posted_by_you_must_belong_to_at_least_one_of_your_collections));
                } else {
                    // Here clipped == 0, which is true when this unclip leaves the card in no
                    // collection, fills the same flag the clip branch uses.
                    getLanretraService().request(ClipCardRequest.newRequest(getActivity(), false, (int) id, mCardId, clipped == 0, null));
                    mGrid.setItemChecked(position, false);
                    updateCheckedState();
                    updateShowOnCoverPage();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ILanretraService service = getLanretraService();
        // The cover-page choice is sent on every stop, even when it is unchanged.
        service.request(AddToCoverPageRequest.newRequest(getActivity(), mCardId, isShowOnCoverPage(), null));
        int clipped = getClippedCount();
        // The net change from the baseline picks at most one event. Starting with 2 collections,
        // leaving with 3 sends CardClip, leaving with 1 sends CardUnClip, and leaving with 2 sends
        // neither.
        if (clipped > mFirstClippedCount) {
            LanretraGoogleAnalyticsHelper.sendEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidUserAction,
                    LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime, LanretraGoogleAnalyticsHelper.EventName.CardClip);
        }
        if (clipped < mFirstClippedCount) {
            LanretraGoogleAnalyticsHelper.sendEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidUserAction,
                    LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime, LanretraGoogleAnalyticsHelper.EventName.CardUnClip);
            // Reached only when the count fell below a nonzero baseline, which
            // initFirstClippedCollections sets right after assigning mFirstClippedCollections, so
            // that set exists here.
            notifyUnClippedCollections();
        }
    }

    /**
     * For each collection the card left, removes the card from that collection's cached card list
     * and notifies observers of the list's URI.
     */
    private void notifyUnClippedCollections() {
        Set<Long> unClippedCollectionIds = getUnClippedCollectionIds();
        CardJson card = LanretraProvider.getCard(mCardId);
        for (Long collectionId : unClippedCollectionIds) {
            String filterForCardList = LanretraProvider.getCollectionFilter(collectionId.intValue());
            LanretraProvider.removeFromFilteredList(filterForCardList, card);
            Uri cardListUri = LanretraProvider.getCardListUri(filterForCardList);
            getActivity().getContentResolver().notifyChange(cardListUri, null);
        }
    }

    @Override
    public boolean sendGAView() {
        sendGAView("Clip", "Select_Collection");
        return true;
    }
}

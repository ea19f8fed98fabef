/*
 * Shows cards that match a search query through the shared feed fragment base. It supplies the
 * query as feed key, the Search feed type, the default language and a provider filter built from
 * query and language, and builds each page request with the current user's token. It sends one
 * analytics event per search, Search on success or NoSearchResult when empty, and restarts the
 * feed on a card-type StartSearchEvent received while started.
 */
package com.lanretra.application.search;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.lanretra.android.R;
import com.lanretra.application.common.feed.AbsCardFeeder;
import com.lanretra.application.common.feed.AbstractFeedFragment;
import com.lanretra.application.common.feed.CardFeeder;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.activity_events.SearchEvent;
import com.lanretra.application.events.search.StartSearchEvent;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.json.CardJson;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

public class SearchFeedFragment extends AbstractFeedFragment<CardJson[]> {
    private String mQuery = null;
    private String mLanguageCode = "";

    private boolean mGAsent = false;

    @Override
    public DefaultAPIRequest<CardJson[]> createFeedRequest(AbsCardFeeder.CardFeedParams info, APIResponseHandler<CardJson[]> handler) {
        // The token is read again for each request, so a change of user applies to the next page.
        String token = LanretraInstanceData.getCurrentUserAuthToken(getActivity());
        return SearchFeedRequest.newRequest(getActivity(), info, token, handler);
    }

    @Override
    protected void feedNoResult() {
        super.feedNoResult();
        // Only the first outcome of a search is logged; onStartSearch clears the flag for the next
        // search.
        if (!mGAsent) {
            sendGAEvent(LanretraGoogleAnalyticsHelper.EventName.NoSearchResult);
            mGAsent = true;
        }
    }

    @Override
    protected void feedSuccessed() {
        super.feedSuccessed();
        if (!mGAsent) {
            sendGAEvent(LanretraGoogleAnalyticsHelper.EventName.Search);
            mGAsent = true;
        }
    }

    @Override
    protected AbsCardFeeder<CardJson[]> getCardFeeder() {
        // Built from the getters below, which rely on mQuery and mLanguageCode being set in
        // onAttach.
        return new CardFeeder(getFeedKey(), getProviderFilter(), getLanguageCode(), getFeedType(), getUsername(), getSortOption());
    }

    @Override
    protected Object getFeedKey() {
        return mQuery;
    }

    @Override
    protected AbsCardFeeder.CardFeedType getFeedType() {
        return AbsCardFeeder.CardFeedType.Search;
    }

    @Override
    protected String getLanguageCode() {
        return mLanguageCode;
    }

    @Override
    protected String getProviderFilter() {
        // Recomputed on every call from the query and language read in onAttach.
        return LanretraProvider.getSearchFilter(mQuery, mLanguageCode);
    }

    @Override
    protected boolean shouldHaveOptionsMenu() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sets the empty-result and end-of-feed texts once the base class has built the view.
        setNoCardText(getStringWithoutException(R.string.search_card_list_empty_header_text));
        setFeedEndText(getStringWithoutException(R.string.no_more_cards));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both values are read on each attach; getFeedKey, getLanguageCode and getProviderFilter
        // return them unchanged afterwards.
        mLanguageCode = LanretraPreference.getDefaultLanguageCode(getActivity());
        mQuery = getArguments().getString("search_query");
    }

    @Override
    public void onStart() {
        super.onStart();
        LanretraEventBus.getInstance().register(this);
    }

    @Subscribe
    public void onStartSearch(StartSearchEvent event) {
        if (SearchEvent.SearchType.CARD.equals(event.type)) {
            // Cleared so the new card search sends its own analytics event.
            mGAsent = false;
            startFeed();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LanretraEventBus.getInstance().unregister(this);
    }
}

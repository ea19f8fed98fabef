/*
 * Shows the signed-in user's home card feed on the shared feed fragment. The fragment gives the
 * base class a PageCardFeeder built from its key, filter, language, feed type, username and sort
 * getters, and creates each page request through HomeFeedRequest. startFeed is gated: it does
 * nothing until an UpdateHomeEvent of type FEED arrives while the fragment is registered between
 * onStart and onStop. After that, later startFeed calls go through.
 */
package com.lanretra.application.home.feed;

import android.os.Bundle;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.lanretra.android.R;
import com.lanretra.application.common.feed.AbsCardFeeder;
import com.lanretra.application.common.feed.AbstractFeedFragment;
import com.lanretra.application.common.feed.PageCardFeeder;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.home.UpdateHomeEvent;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.json.PagingFeedJson;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

public class HomeFeedFragment extends AbstractFeedFragment<PagingFeedJson> {

    /**
     * Starts false and is set to true only by a FEED update event. Nothing in this class sets it
     * back.
     */
    private boolean mAllowToStartFeed = false;

    @Override
    public DefaultAPIRequest<PagingFeedJson> createFeedRequest(AbsCardFeeder.CardFeedParams params, APIResponseHandler<PagingFeedJson> listener) {
        return HomeFeedRequest.newRequest(getActivity(), params, listener);
    }

    @Override
    protected AbsCardFeeder<PagingFeedJson> getCardFeeder() {
        // Each argument comes from the overridden getters, so the feeder uses the current username
        // as its key and the app's feed filter.
        return new PageCardFeeder(getFeedKey(), getProviderFilter(), getLanguageCode(), getFeedType(),
                                       getUsername(), getSortOption());
    }

    @Override
    protected Object getFeedKey() {
        return LanretraInstanceData.getCurrentUsername(getActivity());
    }

    @Override
    protected AbsCardFeeder.CardFeedType getFeedType() {
        return AbsCardFeeder.CardFeedType.HomeFeed;
    }

    @Override
    protected LanretraGoogleAnalyticsHelper.EventName getNoMoreCardEventName() {
        return LanretraGoogleAnalyticsHelper.EventName.NoMoreCardOnFeed;
    }

    @Override
    protected String getProviderFilter() {
        return LanretraProvider.getFeedFilter(getActivity());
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

    @Subscribe
    public void onUpdateHomeFeed(UpdateHomeEvent event) {
        // Update events of other types are ignored.
        if (UpdateHomeEvent.Type.FEED.equals(event.type)) {
            // Must be set before startFeed, because the override below drops the call while the
            // flag is false.
            mAllowToStartFeed = true;
            startFeed();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setNoCardText(getStringWithoutException(R.string.no_cards));
        setFeedEndText((getStringWithoutException(R.string.no_more_cards)));
    }

    @Override
    protected boolean shouldHaveOptionsMenu() {
        return false;
    }

    @Override
    protected void startFeed() {
        // Calls made by the base class before the first FEED event are dropped, not queued.
        if (mAllowToStartFeed) {
            super.startFeed();
        }
    }
}

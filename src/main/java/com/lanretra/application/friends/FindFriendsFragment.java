/*
 * Loads the user's Facebook friends who are on Lanretra and shows them in a list backed by
 * FriendsAdapter. The request is sent in onAttach. Its response handler fills the adapter with a
 * count header and one row per user, or with a text box and an invite button when the list is
 * empty or the request fails, and then removes the loading footer. The handler writes to mAdapter,
 * mListView and mFooterLoading, which are only set in onCreateView. The adapter's invite button
 * posts InviteFacebookFriendEvent, and this fragment receives it only while it is registered on
 * the event bus, between onStart and onStop.
 */
package com.lanretra.application.friends;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.squareup.otto.Subscribe;
import com.lanretra.android.R;
import com.lanretra.application.collection.FollowCollectionRequest;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.common.network.FacebookFriendsRequest;
import com.lanretra.application.events.friends.InviteFacebookFriendEvent;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.helper.sns.LanretraFacebookHelper;
import com.lanretra.application.json.UserJson;
import com.lanretra.framework.FacebookWrapper;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.framework.network.APIResponseHandler;

/**
 * Lists the user's Facebook friends who are already on Lanretra, or an invite prompt when there are
 * none.
 */
public class FindFriendsFragment extends LanretraFragment implements View.OnClickListener {

    private FriendsAdapter mAdapter;

    private ListView mListView;

    private View mFooterLoading;

    private LanretraFacebookHelper mFacebookHelper;

    /**
     * Every path ends with hideLoadingFooter, so the spinner goes away whether the request
     * succeeds, returns nothing or fails.
     */
    private final APIResponseHandler<UserJson[]> mLanretraFriendRequestListener = new APIResponseHandler<UserJson[]>() {

        @Override
        public void onErrorResponse(VolleyError error) {
            super.onErrorResponse(error);
            // A failed request shows the same invite prompt as a successful response with zero
            // friends.
            addEmptyLanretraFriendHeader();
            hideLoadingFooter();
        }

        @Override
        public void onResponse(UserJson[] lanretraFriends) {
            super.onResponse(lanretraFriends);
            // The friend count goes to analytics before the isAdded check, so it is reported even
            // if the fragment has already detached.
            sendGAEvent(LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                    LanretraGoogleAnalyticsHelper.EventName.SPLanretraFriends, lanretraFriends.length);
            if (isAdded()) {
                if (lanretraFriends.length == 0) {
                    addEmptyLanretraFriendHeader();
                } else {
                    // Example: 3 friends gives a header formatted from the
                    // d_facebook_friends_on_lanretra string with 3, then three user rows in
                    // response order.
                    addLanretraFriendsHeader(lanretraFriends.length);
                    for (UserJson user : lanretraFriends) {
                        addLanretraUser(user);
                    }
                }
                hideLoadingFooter();
            }
        }
    };

    /**
     * getString needs an attached fragment. The isAdded check covers the usual case, and the catch
     * covers detaching between the check and the call.
     */
    private void addEmptyLanretraFriendHeader() {
        if (!isAdded()) {
            return;
        }
        try {
            mAdapter.addTextBox(getString(R.string.we_havent_found_yout_facebook_friends_on_lanretra_invite_your_friends_your_vingling_will_be_much_better));
            mAdapter.addFacdebookButton(getString(R.string.invite_facebook_friends));
        } catch (IllegalStateException e) {
            // fragment no longer attached; nothing to show
        }
    }

    private void addLanretraFriendsHeader(int length) {
        if (!isAdded()) {
            return;
        }
        try {
            mAdapter.addTextHeader(String.format(getActivity().getString(R.string.d_facebook_friends_on_lanretra), length));
        } catch (IllegalStateException e) {
            // fragment no longer attached; nothing to show
        }
    }

    private void addLanretraUser(UserJson user) {
        if (!isAdded()) {
            return;
        }
        mAdapter.addLanretraUser(user);
    }

    /**
     * The footer is removed through runOnUiThread, so the ListView is changed on the main thread
     * whichever thread calls this.
     */
    private void hideLoadingFooter() {
        final FragmentActivity activity = getActivity();
        if (activity != null && isAdded()) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mListView.removeFooterView(mFooterLoading);
                }
            });
        }
    }

    private void tryRequestLanretraFriends() {
        // With no service, no request is made, and nothing else shown here removes the loading
        // footer.
        if (getLanretraService() != null) {
            getLanretraService().request(FacebookFriendsRequest.newRequest(getActivity(), mLanretraFriendRequestListener));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The friends request goes out before onCreateView has created the adapter and the list.
        tryRequestLanretraFriends();
        mFacebookHelper = new LanretraFacebookHelper(getActivity());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A collection row click sends a follow request for the collection id stored in the
            // view's tag, with a null response listener, and marks the row selected right away
            // without waiting for the result.
            case R.id.collection_item:
                final int collectionId = LanretraViewTager.getCollectionIdTag(v);
                getLanretraService().request(FollowCollectionRequest.newRequest(getActivity(), collectionId, null));
                v.setSelected(true);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.find_friends_frame, container, false);

        mListView = (ListView) v.findViewById(android.R.id.list);
        // The footer is added before setAdapter so the loading row shows while the request is
        // pending.
        mFooterLoading = inflater.inflate(R.layout.card_deck_loading_footer, null);
        mListView.addFooterView(mFooterLoading);
        mAdapter = new FriendsAdapter(getActivity());
        mListView.setAdapter(mAdapter);

        return v;
    }

    @Subscribe
    public void onInviteFacebookFriend(InviteFacebookFriendEvent event) {
        // This invite passes no recipient id, unlike the per-friend invite in FriendsAdapter. Only
        // success is recorded in analytics; cancel and error do nothing.
        mFacebookHelper.sendNoti(getString(R.string.facebook_invite_friend_message), new FacebookWrapper.OnNotificationSendListener() {

            @Override
            public void onSendCancelled() {
            }

            @Override
            public void onSendError(String title, String message) {
            }

            @Override
            public void onSendSuccess() {
                sendGAEvent(LanretraGoogleAnalyticsHelper.EventName.InviteFacebookFriends);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        LanretraGoogleAnalyticsHelper.sendView(getActivity(), "Find_Friends", null);
        // Registering here and unregistering in onStop limits invite handling to the started
        // period.
        LanretraEventBus.getInstance().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        LanretraEventBus.getInstance().unregister(this);
    }

    @Override
    protected void onVisible() {
        super.onVisible();
    }
}

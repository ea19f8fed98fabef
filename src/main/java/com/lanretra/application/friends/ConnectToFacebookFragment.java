/*
 * Shows a screen with a sign-in button that starts a Facebook connect through
 * LanretraFacebookHelper, with this fragment as the listener for its callbacks. Each callback is
 * turned into events on the shared LanretraEventBus. Start and process show the "connecting"
 * loading indicator. Cancel, error, sign-up request and email conflict hide it, and an email
 * conflict also opens an error dialog. A finished connect hides the loading indicator, pops this
 * fragment off the back stack and then asks for the Find Friends screen.
 */
package com.lanretra.application.friends;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanretra.android.R;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.events.activity_events.HideLoadingEvent;
import com.lanretra.application.events.activity_events.ShowErrorDialogEvent;
import com.lanretra.application.events.activity_events.ShowFindFriendsEvent;
import com.lanretra.application.events.activity_events.ShowLoadingEvent;
import com.lanretra.application.events.activity_events.LanretraFragmentManagerPopBackStackEvent;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.helper.sns.LanretraFacebookHelper;
import com.lanretra.framework.SnsConnectListener;
import com.lanretra.framework.LanretraEventBus;

public class ConnectToFacebookFragment extends LanretraFragment implements SnsConnectListener {

    @Override
    public void onConnectCancel() {
        LanretraEventBus.getInstance().post(new HideLoadingEvent());
    }

    @Override
    public void onConnectEmailConflict(String message, String title, String provider, String userId) {
        LanretraEventBus.getInstance().post(new HideLoadingEvent());
        // The dialog gets a null title and a fixed string resource, so the message, title,
        // provider and user id passed to this callback are not shown to the user.
        LanretraEventBus.getInstance().post(new ShowErrorDialogEvent(null, getString(R.string.facebook_connect_error_message)));
    }

    @Override
    public void onConnectError(String errorCode, String provider) {
        LanretraEventBus.getInstance().post(new HideLoadingEvent());
    }

    @Override
    public void onConnectFinish(String token, String provider, String userId) {
        // The delayed post needs getView(), which is null when the fragment has no view, so a
        // finish that arrives after detaching is ignored.
        if (isAdded()) {
            // Timing, traced: 1000 ms after the callback, loading is hidden and the back stack
            // popped; the Find Friends event follows 300 ms later, about 1.3 s after the callback.
            getView().postDelayed(new Runnable() {

                @Override
                public void run() {
                    LanretraEventBus.getInstance().post(new HideLoadingEvent());
                    LanretraEventBus.getInstance().post(new LanretraFragmentManagerPopBackStackEvent());
                    LanretraEventBus.getInstance().postDelayed(new ShowFindFriendsEvent(), 300);
                }
            }, 1000);
        }
    }

    @Override
    public void onConnectProcess() {
        LanretraEventBus.getInstance().post(new ShowLoadingEvent(getStringWithoutException(R.string.connecting)));
    }

    @Override
    public void onConnectStart() {
        LanretraEventBus.getInstance().post(new ShowLoadingEvent(getStringWithoutException(R.string.connecting)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.find_friends_with_out_facebook_frame, container, false);
        Button signInBt = (Button) v.findViewById(R.id.signin_fb);
        signInBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new helper is built on each click, with the current activity and this fragment
                // as the callback target.
                LanretraFacebookHelper helper = new LanretraFacebookHelper(getActivity());
                helper.connect(ConnectToFacebookFragment.this);
            }
        });
        // The inflated layout also holds a continue button and its shadow; hiding both leaves
        // sign-in as the only action.
        v.findViewById(R.id.continue_bt).setVisibility(View.GONE);
        v.findViewById(R.id.continue_shadow).setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onSignUpRequest(String provider, String token, String userId) {
        LanretraEventBus.getInstance().post(new HideLoadingEvent());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Uses the same "Find_Friends" screen name that FindFriendsFragment reports.
        LanretraGoogleAnalyticsHelper.sendView(getActivity(), "Find_Friends", null);
    }
}

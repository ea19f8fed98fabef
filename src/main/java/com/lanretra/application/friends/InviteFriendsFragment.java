/*
 * Shows an invite screen with a Facebook button and a KakaoTalk button that is made visible only
 * when a Kakao link intent is available. The Facebook helper is built in onAttach and used later
 * by the Facebook button's click listener. The Kakao button passes a share URI, tagged with a
 * referrer parameter, to ShareHelper. A Google Analytics event is recorded after a Facebook send
 * succeeds, or after the Kakao call returns without throwing.
 */
package com.lanretra.application.friends;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.common.BuildHelper;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.helper.ShareHelper;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.helper.sns.LanretraFacebookHelper;
import com.lanretra.framework.FacebookWrapper;
import com.lanretra.framework.KakaoLink;

public class InviteFriendsFragment extends LanretraFragment {

    private LanretraFacebookHelper mFacebookHelper;
    private Button mInviteFb;
    private Button mInviteKa;
    private KakaoLink mKakaoLink;

    /**
     * Builds the install link from the share URI plus a "referrer" query parameter, and sends it
     * as the referrer argument. ShareHelper stores that argument as the Android "installurl" in
     * the Kakao metainfo. The boolean that ShareHelper returns is not checked.
     */
    public void inviteKa() throws PackageManager.NameNotFoundException {
        Uri downloadUri = Uri.parse(BuildHelper.getInstance().getShareUri());
        Uri.Builder builder = downloadUri.buildUpon();
        builder.appendQueryParameter("referrer", "utm_source%3Dkakao%26utm_medium%3Dinvite");

        ShareHelper.handleKakaoShareOldWithReferrer(getActivity(),
                "http://www.sharesite.example", getStringWithoutException(R.string.lanretra_with_me),
                getStringWithoutException(R.string.do_you_want_to_know_what_i_like_find_out_on_lanretra), builder.toString());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Created here rather than in onCreateView, so it already exists when the Facebook
        // button's listener runs.
        mFacebookHelper = new LanretraFacebookHelper(activity);
        // Registers the screen name first and only then calls notifyGAReady, keeping that order.
        registerPendingGA("Invite_Friends");
        notifyGAReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.invite_friend_frame, container, false);

        TextView description = (TextView) view.findViewById(R.id.description);
        description.setText(getStringWithoutException(R.string.lanretra_is_more_fun_with_friends_invite_your_friends_and_talk_about_the_things_you_like_more_fun_more_friendship));

        mInviteFb = (Button) view.findViewById(R.id.invite_fb);
        mInviteKa = (Button) view.findViewById(R.id.invite_ka);

        mInviteFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a successful send records the analytics event; errors and cancellations are
                // ignored.
                mFacebookHelper.sendNoti(InviteFriendsFragment.this.getString(R.string.facebook_invite_friend_message), new FacebookWrapper.OnNotificationSendListener() {
                    public void onSendSuccess() {
                        sendGAEvent(LanretraGoogleAnalyticsHelper.EventName.InviteFacebookFriends);
                    }
                    public void onSendError(String errorCode, String message) {
                    }
                    public void onSendCancelled() {
                    }
                });
            }
        });

        mInviteKa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    inviteKa();
                    // Runs only when inviteKa returns normally, even if the share itself reported
                    // false.
                    sendGAEvent(LanretraGoogleAnalyticsHelper.EventName.InviteKakaoTalkFriends);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        mKakaoLink = KakaoLink.getLink(getActivity());
        // When no Kakao intent is available, the button is left as the layout defines it.
        if (mKakaoLink.isAvailableIntent()) {
            mInviteKa.setVisibility(View.VISIBLE);
        }

        return view;
    }
}

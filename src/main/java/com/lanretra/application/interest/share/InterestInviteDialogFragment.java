/*
 * Supplies the invite wording, invite button labels and invite utm medium to
 * AbsInterestShareDialogFragment. The constructor is private, so instances come only from the two
 * newInstance methods. Both store the id under "party_id", the key the base class reads in
 * onCreateDialog. The Facebook helper is built in onAttach, so it exists before any click can
 * reach shareWithFacebook.
 */
package com.lanretra.application.interest.share;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;

import com.lanretra.android.R;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.helper.sns.LanretraFacebookHelper;
import com.lanretra.framework.FacebookWrapper;

/**
 * The invite variant of the dialog: Facebook sends a notification through LanretraFacebookHelper,
 * and each button sends its own invite analytics event.
 */
public class InterestInviteDialogFragment extends AbsInterestShareDialogFragment {

    /**
     * This is private so that creation goes through newInstance, which sets the arguments the base
     * class depends on.
     */
    private InterestInviteDialogFragment() {
    }

    private LanretraFacebookHelper mFacebookHelper;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A new helper is built on each attach, bound to the activity passed in.
        mFacebookHelper = new LanretraFacebookHelper(activity);
    }

    @Override
    protected void shareWithFacebook() {
        // The invite message is the notification text. Only success and cancel send analytics
        // events, and onSendError has an empty body.
        mFacebookHelper.sendNoti(getShareMessage(), new FacebookWrapper.OnNotificationSendListener() {
            @Override
            public void onSendSuccess() {
                LanretraGoogleAnalyticsHelper.sendEvent(
                        LanretraGoogleAnalyticsHelper.EventCategory.AndroidViral,
                        LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                        LanretraGoogleAnalyticsHelper.EventName.InterestInviteFacebookDone);
            }

            @Override
            public void onSendCancelled() {
                LanretraGoogleAnalyticsHelper.sendEvent(
                        LanretraGoogleAnalyticsHelper.EventCategory.AndroidViral,
                        LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                        LanretraGoogleAnalyticsHelper.EventName.InterestInviteFacebookCancel);
            }

            @Override
            public void onSendError(String string, String string2) {
            }
        });
    }

    private String getShareMessage() {
        Resources resources = getResources();
        String title = mInterestTitle;
        // The title fills both arguments of sns_invite_message. The same text serves the Facebook
        // notification and the older KakaoTalk path.
        return resources.getString(R.string.sns_invite_message, title, title);
    }

    @Override
    protected String getKakaoTalkShareMessageOld() {
        return getShareMessage();
    }

    @Override
    protected String getUtmMedium() {
        // This value reaches the download URI's referrer through getDownloadUri, which the older
        // KakaoTalk share uses.
        return "interest_invite_banner";
    }

    @Override
    protected int getTitleText() {
        return R.string.interest_invite_dialog_title;
    }

    @Override
    protected int getFacebookButtonText() {
        return R.string.invite_facebook_friends;
    }

    @Override
    protected int getKakaoButtonText() {
        return R.string.invite_kakaotalk_friends;
    }

    @Override
    protected int getClipboardText() {
        return R.string.invite_with_copying_link_to_clipboard;
    }

    @Override
    protected void onKakaotalkClicked() {
        // Each hook calls super first, then sends its own click event. These hooks run after the
        // banner's listener and before the share action.
        super.onKakaotalkClicked();
        LanretraGoogleAnalyticsHelper.sendEvent(
                LanretraGoogleAnalyticsHelper.EventCategory.AndroidViral,
                LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                LanretraGoogleAnalyticsHelper.EventName.InterestInviteKakaotalk);
    }

    @Override
    protected void onFacebookClicked() {
        super.onFacebookClicked();
        LanretraGoogleAnalyticsHelper.sendEvent(
                LanretraGoogleAnalyticsHelper.EventCategory.AndroidViral,
                LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                LanretraGoogleAnalyticsHelper.EventName.InterestInviteFacebook);
    }

    @Override
    protected void onCopyToClipboardClicked() {
        super.onCopyToClipboardClicked();
        LanretraGoogleAnalyticsHelper.sendEvent(
                LanretraGoogleAnalyticsHelper.EventCategory.AndroidViral,
                LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                LanretraGoogleAnalyticsHelper.EventName.InterestInviteLinkCopy);
    }

    public static InterestInviteDialogFragment newInstance(int interestId) {
        InterestInviteDialogFragment fragment = new InterestInviteDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("party_id", interestId);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static InterestInviteDialogFragment newInstance(int interestId, OnShareButtonClickListener listener) {
        // The listener is set after the arguments are in place and before the caller shows the
        // fragment.
        InterestInviteDialogFragment fragment = newInstance(interestId);
        fragment.setOnShareButtonClickListener(listener);
        return fragment;
    }

}

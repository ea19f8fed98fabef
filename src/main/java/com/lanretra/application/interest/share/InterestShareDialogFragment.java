/*
 * Supplies the share wording, labels and utm medium to AbsInterestShareDialogFragment. It shares
 * to Facebook by posting a FacebookShareEvent on LanretraEventBus instead of calling Facebook
 * directly, leaving the posting to whatever subscribes to that event. The constructor is private,
 * so instances come from the newInstance methods, which store the id under "party_id" for the base
 * class.
 */
package com.lanretra.application.interest.share;

import android.os.Bundle;

import com.lanretra.android.R;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.sns.FacebookShareEvent;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.helper.LanretraResourceHelper;
import com.lanretra.framework.LanretraEventBus;

public class InterestShareDialogFragment extends AbsInterestShareDialogFragment {
    private InterestShareDialogFragment() {
    }

    @Override
    protected void shareWithFacebook() {
        // The image URL is read fresh from LanretraProvider, and the link sent is the download URI
        // with the facebook referrer instead of the web URL.
        String imageUrl = LanretraProvider.getInterest(mInterestId).image_url;

        String name = getLocalizedTitle();
        // The description is a fixed English string, not a string resource, so it is not
        // localized.
        String description = "Lanretra is a global fan community for your passions, curiosities, and thoughts. Sign up and enjoy sharing and talking about your interests.";
        // The referrer target "facebook" is combined with the interest_share_banner medium and the
        // interest's link name.
        String downloadUri = getDownloadUri("facebook");

        // The event carries the link, name, description and image in that order. The post returns
        // at once, and the base class dismisses the dialog right after.
        LanretraEventBus.getInstance().post(new FacebookShareEvent(downloadUri, name, description, imageUrl));
    }

    private String getLocalizedTitle() {
        // The title is formatted into facebook_share_title through LanretraResourceHelper's
        // localized lookup.
        return LanretraResourceHelper.getLocalizedString(getActivity(), R.string.facebook_share_title, mInterestTitle);
    }

    @Override
    protected String getKakaoTalkShareMessageOld() {
        String interestTitle = mInterestTitle;
        // Unlike the invite variant, the older KakaoTalk text uses sns_share_message, with the
        // title in both arguments.
        return getString(R.string.sns_share_message, interestTitle, interestTitle);
    }

    @Override
    protected String getUtmMedium() {
        // This differs from the invite variant's medium, so the download links from the two
        // dialogs can be told apart.
        return "interest_share_banner";
    }

    @Override
    protected int getTitleText() {
        return R.string.interest_share_dialog_title;
    }

    @Override
    protected int getFacebookButtonText() {
        return R.string.share_with_facebook_friends;
    }

    @Override
    protected int getKakaoButtonText() {
        return R.string.share_with_kakaotalk_friends;
    }

    @Override
    protected int getClipboardText() {
        return R.string.share_with_copying_link_to_clipboard;
    }

    @Override
    protected void onKakaotalkClicked() {
        // Sends the share-group click event after the base hook. If the banner presenter is the
        // listener, it has already marked the interest shared by this point.
        super.onKakaotalkClicked();
        LanretraGoogleAnalyticsHelper.sendEvent(
                LanretraGoogleAnalyticsHelper.EventCategory.AndroidViral,
                LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                LanretraGoogleAnalyticsHelper.EventName.InterestShareKakaotalk);
    }

    @Override
    protected void onFacebookClicked() {
        super.onFacebookClicked();
        LanretraGoogleAnalyticsHelper.sendEvent(
                LanretraGoogleAnalyticsHelper.EventCategory.AndroidViral,
                LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                LanretraGoogleAnalyticsHelper.EventName.InterestShareFacebook);
    }

    @Override
    protected void onCopyToClipboardClicked() {
        super.onCopyToClipboardClicked();
        LanretraGoogleAnalyticsHelper.sendEvent(
                LanretraGoogleAnalyticsHelper.EventCategory.AndroidViral,
                LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                LanretraGoogleAnalyticsHelper.EventName.InterestShareLinkCopy);
    }

    public static InterestShareDialogFragment newInstance(int interestId) {
        // The id is stored under party_id, the only key onCreateDialog reads.
        InterestShareDialogFragment fragment = new InterestShareDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("party_id", interestId);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static InterestShareDialogFragment newInstance(int interestId, OnShareButtonClickListener listener) {
        InterestShareDialogFragment fragment = newInstance(interestId);
        fragment.setOnShareButtonClickListener(listener);
        return fragment;
    }
}

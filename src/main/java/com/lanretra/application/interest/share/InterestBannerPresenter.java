/*
 * Decides whether to insert a share or invite banner as a header of an interest's list, and
 * handles the banner's buttons. The decision rests on two preference values: the time the banner
 * was last shown and per-interest view counts. Once the banner is shown, that time is saved and
 * every home interest's count is reset to 0. A Tag Manager container that arrives later decides
 * whether the banner stays and what it says. The A/B group from preferences picks invite or share
 * wording and which dialog the action button opens. The presenter listens to that dialog, so any
 * share button marks this interest shared and drops it from later top-3 ranking.
 */
package com.lanretra.application.interest.share;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.tagmanager.Container;
import com.google.tagmanager.ContainerOpener;
import com.huewu.pla.lib.internal.PLA_ListView;
import com.lanretra.android.R;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.helper.TagManagerContainer;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.home.helper.HomeInstanceData;
import com.lanretra.application.json.HomeInterestJson;
import com.lanretra.framework.CrashHelper;
import com.lanretra.framework.TimeHelper;
import com.lanretra.framework.LanretraViewTager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class InterestBannerPresenter implements View.OnClickListener, AbsInterestShareDialogFragment.OnShareButtonClickListener {
    private int mInterestId;
    private String mInterestTitle;
    private FragmentActivity mFragmentActivity;
    private PLA_ListView mPLA_listView;
    private View mBannerHeaderView;

    public InterestBannerPresenter(FragmentActivity activity, PLA_ListView PLA_listView, int interestId) {
        mFragmentActivity = activity;
        mPLA_listView = PLA_listView;
        mInterestId = interestId;
        // The interest must already be known to LanretraProvider. Its title is read once here and
        // later formatted into the banner text.
        mInterestTitle = LanretraProvider.getInterest(mInterestId).getTitle();
    }

    public void showBannerIfNeeded() {
        // A stored date above 0 means a banner was shown before. For example, if it was last shown
        // 30 days ago and this interest ranks second among unshared interests, the banner shows
        // again.
        if (LanretraPreference.getLastInterestBannerViewDate(mFragmentActivity) > 0) {
            // 25일 안됨 || 조건2 안됨 -> 리턴
            if (getDiffDays() < 25 || !isTop3InterestViewCount()) {
                return;
            }
            showBannerAndUpdateDatas();
        } else {
            // 이전에 한번도 베너를 뛰워줬던적이 없으면
            // 10번 게시판에 들어왔을시 뛰워줌.
            if (LanretraPreference.getInterestViewCount(mFragmentActivity, mInterestId) == 10) {
                showBannerAndUpdateDatas();
            }
        }
    }

    /**
     * The header is added before the date is saved and the counts are cleared. So the date is
     * stored even when the container later turns out to hide the banner.
     */
    private void showBannerAndUpdateDatas() {
        showBanner();
        updateLastInterestBannerViewDate();
        clearAllInterestsViewCount();
    }

    private void clearAllInterestsViewCount() {
        // Only interests listed by HomeInstanceData are reset, and counts for any other interest
        // keep their values.
        HomeInterestJson[] homeInterests = HomeInstanceData.getHomeInterests();
        for (HomeInterestJson interest : homeInterests) {
            int partyId = interest.party_id;
            LanretraPreference.setInterestViewCount(mFragmentActivity, partyId, 0);
        }
    }

    /**
     * Returns true when this interest is among the first three of the sorted list, and every entry
     * qualifies when fewer than three exist. A shared interest never enters the list, so for it
     * the result is false.
     */
    private boolean isTop3InterestViewCount() {
        // desc Sorted Interest
        List<InterestIdViewCountPair> pairs = makeInterestIdViewCountPairs();

        int numberOfBanner = Math.min(pairs.size(), 3);
        for (int i = 0; i < numberOfBanner; i++) {
            InterestIdViewCountPair pair = pairs.get(i);

            if (pair.interestId == mInterestId) return true;
        }
        return false;
    }

    private List<InterestIdViewCountPair> makeInterestIdViewCountPairs() {
        List<InterestIdViewCountPair> pairs = new ArrayList<InterestIdViewCountPair>();
        HomeInterestJson[] homeInterests = HomeInstanceData.getHomeInterests();
        for (HomeInterestJson interest : homeInterests) {
            int partyId = interest.party_id;
            // 공유가 해당하는 interest 제외
            if (LanretraPreference.isInterestShared(mFragmentActivity, partyId)) continue;
            int viewCount = LanretraPreference.getInterestViewCount(mFragmentActivity, partyId);
            InterestIdViewCountPair pair = new InterestIdViewCountPair(partyId, viewCount);
            pairs.add(pair);
        }

        // The list is sorted by view count, highest first, through
        // InterestIdViewCountPair.compareTo. For example, counts 3, 12, 7 become 12, 7, 3.
        // Collections.sort is stable, so ties keep their home order.
        Collections.sort(pairs);

        return pairs;
    }

    private void showBanner() {
        // The header is inflated with no parent and added at once, before the container is known.
        // The banner sits in the list while the container loads.
        mBannerHeaderView = LayoutInflater.from(mFragmentActivity).inflate(R.layout.interest_banner, null);
        mPLA_listView.addHeaderView(mBannerHeaderView);
        // containerAvailable runs later. When the container's show flag is false, the header just
        // added is removed again.
        TagManagerContainer.open(mFragmentActivity, new ContainerOpener.Notifier() {
            @Override
            public void containerAvailable(Container container) {
                boolean show = container.getBoolean("show");
                if (show) {
                    TextView headerText = (TextView) LanretraViewTager.findViewByIdInTag(mBannerHeaderView, R.id.interest_banner_text);
                    // Click listeners are attached only when show is true, so a removed banner
                    // never gets handlers.
                    Button closeBanner = (Button) mBannerHeaderView.findViewById(R.id.interest_banner_close);
                    Button actionButton = (Button) mBannerHeaderView.findViewById(R.id.interest_banner_button);
                    closeBanner.setOnClickListener(InterestBannerPresenter.this);
                    actionButton.setOnClickListener(InterestBannerPresenter.this);
                    // An exception while reading the A/B group or the container strings is logged
                    // and the container is refreshed. The banner keeps whatever texts were set
                    // before the failure, and the listeners are already in place.
                    try {
                        LanretraPreference.ABTest abTest = LanretraPreference.getInterestShareInviteABTest(mFragmentActivity);
                        // Group A gets invite wording and group B share wording. Any other value
                        // leaves the layout's texts and sends no show event.
                        if (abTest.equals(LanretraPreference.ABTest.A)) {
                            setToInvite(container, headerText, actionButton);
                            LanretraGoogleAnalyticsHelper.sendEvent(
                                    LanretraGoogleAnalyticsHelper.EventCategory.AndroidViral,
                                    LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                                    LanretraGoogleAnalyticsHelper.EventName.InterestInviteBannerShow);
                        } else if (abTest.equals(LanretraPreference.ABTest.B)) {
                            setToShare(container, headerText, actionButton);
                            LanretraGoogleAnalyticsHelper.sendEvent(
                                    LanretraGoogleAnalyticsHelper.EventCategory.AndroidViral,
                                    LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                                    LanretraGoogleAnalyticsHelper.EventName.InterestShareBannerShow);
                        }
                    } catch (Exception e) {
                        CrashHelper.Log.e("TAG_MANAGER", e.getMessage(), e);
                        container.refresh();
                    }
                } else {
                    mPLA_listView.removeHeaderView(mBannerHeaderView);
                }
            }
        });
    }

    private void setToShare(Container container, TextView headerText, Button actionButton) {
        String invite_text = container.getString("share_text");
        // The container text is a format string that takes the interest title as its one argument.
        // An empty or null value keeps the layout's default text, and the same rule applies to the
        // button label.
        if (!TextUtils.isEmpty(invite_text)) headerText.setText(String.format(invite_text, mInterestTitle));
        String invite_button = container.getString("share_button");
        if (!TextUtils.isEmpty(invite_button)) actionButton.setText(invite_button);
    }

    private void setToInvite(Container container, TextView headerText, Button actionButton) {
        String invite_text = container.getString("invite_text");
        // This is the same as setToShare but reads the invite_text and invite_button keys.
        if (!TextUtils.isEmpty(invite_text)) headerText.setText(String.format(invite_text, mInterestTitle));
        String invite_button = container.getString("invite_button");
        if (!TextUtils.isEmpty(invite_button)) actionButton.setText(invite_button);
    }

    private void updateLastInterestBannerViewDate() {
        LanretraPreference.updateLastInterestBannerViewDate(mFragmentActivity);
    }

    private long getDiffDays() {
        Calendar now = Calendar.getInstance();
        long milliseconds = now.getTimeInMillis();
        long lastTimeStamp = LanretraPreference.getLastInterestBannerViewDate(mFragmentActivity);
        // Elapsed time is now minus the stored milliseconds, turned into days by TimeHelper. For
        // example, a banner shown 30 days ago gives 2,592,000,000 ms.
        long diffTimeStamp = milliseconds - lastTimeStamp;
        return TimeHelper.daysFromMillis(diffTimeStamp);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.interest_banner_close:
                // The field is cleared after removal, so a second close click does nothing.
                if (mBannerHeaderView != null) {
                    mPLA_listView.removeHeaderView(mBannerHeaderView);
                    mBannerHeaderView = null;
                }
                break;
            case R.id.interest_banner_button:
                // The A/B group is read again at click time. The presenter passes itself as
                // listener so the dialog's buttons reach the three callbacks below.
                LanretraPreference.ABTest abTest = LanretraPreference.getInterestShareInviteABTest(mFragmentActivity);
                if (abTest.equals(LanretraPreference.ABTest.A)) {
                    InterestInviteDialogFragment fragment = InterestInviteDialogFragment.newInstance(mInterestId, this);
                    fragment.show(mFragmentActivity.getSupportFragmentManager(), "interest_invite");
                    LanretraGoogleAnalyticsHelper.sendEvent(
                            LanretraGoogleAnalyticsHelper.EventCategory.AndroidViral,
                            LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                            LanretraGoogleAnalyticsHelper.EventName.InterestBannerInviteButton);
                } else if (abTest.equals(LanretraPreference.ABTest.B)) {
                    InterestShareDialogFragment fragment = InterestShareDialogFragment.newInstance(mInterestId, this);
                    fragment.show(mFragmentActivity.getSupportFragmentManager(), "interest_share");
                    LanretraGoogleAnalyticsHelper.sendEvent(
                            LanretraGoogleAnalyticsHelper.EventCategory.AndroidViral,
                            LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                            LanretraGoogleAnalyticsHelper.EventName.InterestBannerShareButton);
                }
                break;
        }
    }

    @Override
    public void onFacebookClicked() {
        // All three callbacks record the same fact, that this interest was shared, which excludes
        // it from makeInterestIdViewCountPairs. They run before the dialog's own hook and share
        // action.
        LanretraPreference.setInterestShared(mFragmentActivity, mInterestId);
    }

    @Override
    public void onKakaoTalkClicked() {
        LanretraPreference.setInterestShared(mFragmentActivity, mInterestId);
    }

    @Override
    public void onCopyToClipboardClicked() {
        LanretraPreference.setInterestShared(mFragmentActivity, mInterestId);
    }

    /**
     * Pairs an interest id with its view count so the list can be ranked.
     */
    static private class InterestIdViewCountPair implements Comparable<InterestIdViewCountPair> {
        public int interestId;
        public int viewCount;

        public InterestIdViewCountPair(int interestId, int viewCount) {
            this.interestId = interestId;
            this.viewCount = viewCount;
        }

        @Override
        public int compareTo(InterestIdViewCountPair e) {
            // Subtracts this count from the other's, so higher counts sort first. For example,
            // this 5 and other 9 gives 4, putting the other pair ahead.
            return e.viewCount - this.viewCount;
        }
    }
}

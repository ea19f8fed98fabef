/*
 * Shows and dismisses an overlay that recommends sharing a card, and sets up the action-bar share
 * provider. showRecommendView inflates the overlay into the parent's content layout and fades it
 * in. When the share submenu opens and the stored preference still asks for the overlay, it is
 * dismissed: it fades out, a thanks toast appears and the stored visit count goes up. mRecommend
 * stays null until showRecommendView runs.
 */
package com.lanretra.application.card;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.actionbarsherlock.widget.VingleShareActionProvider;
import com.lanretra.android.R;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.custom_view.LanretraToast;
import com.lanretra.framework.LanretraLog;

public class CardRecommendShareHelper {
    /**
     * Overlay created by showRecommendView; dismissRecommendView dereferences it, so
     * showRecommendView must run first.
     */
    private View mRecommend;

    protected void dismissRecommendView() {
        Context ctx = mRecommend.getContext();
        Animation fadeOutAnim = AnimationUtils.loadAnimation(ctx, R.anim.fade_out);
        mRecommend.startAnimation(fadeOutAnim);
        mRecommend.setVisibility(View.GONE);
        showThanksPopup(ctx);
        LanretraPreference.increaseCardShowVisitCount(ctx);
    }

    public void initShareActionProvider(MenuItem shareMenuItem, ShareActionProvider.OnShareTargetSelectedListener listener) {
        if (shareMenuItem == null) {
            return;
        }

        ShareActionProvider mShareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();

        // Dismiss the recommend view when the share submenu opens
        VingleShareActionProvider VingleShareActionProvider = (VingleShareActionProvider)mShareActionProvider;
        VingleShareActionProvider.setOnShareMenuOpenListener(new VingleShareActionProvider.OnShareMenuOpenListener() {
            @Override
            public void onShowSubMenu() {
                LanretraLog.LogDebug("Sub UI Visibility is changed");
                if (isShowingShareRecommendView()) {
                    dismissRecommendView();
                }
            }
        });

        mShareActionProvider.setOnShareTargetSelectedListener(listener);
        // A null history file name turns off persisted share history.
        mShareActionProvider.setShareHistoryFileName(null);

        // The intent carries only ACTION_SEND and text/plain, so the listed targets are apps that
        // accept plain text.
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        mShareActionProvider.setShareIntent(shareIntent);
    }

    /**
     * Answers from the preference, not from the overlay's visibility: once the overlay exists, a
     * dismissed overlay still counts as showing if the preference says so.
     */
    public boolean isShowingShareRecommendView() {
        if (mRecommend == null) {
            return false;
        }
        return LanretraPreference.needToShowShareRecommend(mRecommend.getContext());
    }

    protected void showRecommendView(View parent) {
        Context ctx = parent.getContext();

        mRecommend = LayoutInflater.from(ctx).inflate(R.layout.card_show_share_recommend, null);
        RelativeLayout contentView = (RelativeLayout)parent.findViewById(R.id.content);

        // Without a content layout, the overlay is inflated and animated but never attached.
        if (contentView != null) {
            contentView.addView(mRecommend, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        }
        Animation fadeInAnim = AnimationUtils.loadAnimation(ctx, R.anim.fade_in);
        mRecommend.startAnimation(fadeInAnim);
    }

    protected void showThanksPopup(Context ctx) {
        LanretraToast.show(ctx, ctx.getString(R.string.great_happy_vingling_));
    }
}

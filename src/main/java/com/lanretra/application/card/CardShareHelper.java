/*
 * Builds the share chooser dialog for one card and sends the card to the app the user picks.
 * onShareButtonClicked inflates the dialog and fills a grid with share targets, ordered by when
 * each package was last shared. It hands a tapped target's intent to shareCard, which picks a path
 * from the target's package name. KakaoTalk, Facebook and Twitter get their own handlers, which
 * look up the card through LanretraProvider and build richer content. Any other app receives the
 * card's web URL, with a source tag, as EXTRA_TEXT. shareCard records the chosen package with
 * VingleActivitySortHelper.share before any handler runs, and those records feed the ordering.
 */
package com.lanretra.application.card;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.widget.VingleActivitySortHelper;
import com.lanretra.android.R;
import com.lanretra.application.common.LanretraUrl;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.helper.ShareHelper;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.json.CardJson;
import com.lanretra.application.json.ResourcesJson;
import com.lanretra.framework.CloudinaryUrl;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.holoeverywhere.app.AlertDialog;

public class CardShareHelper {
    /**
     * The activity is the context for the dialog, strings, share lookups and launching intents;
     * the id selects the card both in LanretraProvider and in the generated URLs.
     */
    private final Activity mActivity;
    private final int mCardId;

    public CardShareHelper(Activity activity, int cardId) {
        this.mActivity = activity;
        mCardId = cardId;
    }

    private AlertDialog createShareDialog(View view) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.abs__shareactionprovider_share_with);
        builder.setView(view);
        return builder.create();
    }

    private String getAppUri() {
        return new LanretraUrl(LanretraUrl.Type.CARD, mCardId).getAppUri().toString();
    }

    /**
     * Puts the most recently shared packages first. Ties keep their original order because
     * Collections.sort is stable, and if the activity has been collected every pair ties, so the
     * list stays as ShareHelper returned it.
     */
    private List<ResolveInfo> getSortedResolveInfoList() {
        List<ResolveInfo> resolveInfoList = ShareHelper.getResolveInfoList(mActivity);
        Collections.sort(resolveInfoList, new ShareComparator(mActivity));
        return resolveInfoList;
    }

    /**
     * Returns an empty string instead of throwing when the lookup fails, so the fallback Kakao
     * share still gets an app name.
     */
    private String getStringWithoutException(final int stringId) {
        String result;
        try {
            result = mActivity.getString(stringId);
        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    private String getWebUrl() {
        return new LanretraUrl(LanretraUrl.Type.CARD, mCardId).getWebUrl().toString();
    }

    /**
     * The analytics event is sent before the share, so it is recorded whatever ShareHelper
     * returns; the web URL carries the shsrc=fb source tag.
     */
    private boolean handleFacebookShare(final Intent intent) {
        sendGAEvent(LanretraGoogleAnalyticsHelper.EventName.CardShareFacebook);
        final String cardUrl = getWebUrl() + "?shsrc=fb";
        return ShareHelper.handleFacebookShare(mActivity, intent, cardUrl);
    }

    /**
     * Reads the card from LanretraProvider and first tries the newer Kakao share with an optional
     * preview image; only when that returns false does it fall back to handleKakaoShareOld with
     * the URL, app name and title.
     */
    private boolean handleKaKaoShare() {
        sendGAEvent(LanretraGoogleAnalyticsHelper.EventName.CardShareKakaoTalk);

        final CardJson cardJson = LanretraProvider.getCard(mCardId);
        final String cardContentText = ShareHelper.buildSummarizedContentText(cardJson.title, cardJson.content);
        final String kakaoUrl = getWebUrl() + "?shsrc=ka";
        final String appUri = getAppUri();
        final String appName = getStringWithoutException(R.string.app_name);

        String imageUrl = null;
        int transformationWidth = 0;
        int transformationHeight = 0;
        // Only the first resource decides the preview; with no resources, or another type, the
        // image URL stays null and both sizes stay 0.
        if (cardJson.resources != null && cardJson.resources.length > 0) {
            final ResourcesJson resourcesJson = cardJson.resources[0];
            // 1001: image resource
            if (resourcesJson.getType() == 1001) {
                imageUrl = resourcesJson.url;
                // Swaps a trailing .gif for .jpg, so photos/a.gif becomes photos/a.jpg.
                if (imageUrl != null && imageUrl.endsWith("gif")) {
                    imageUrl = imageUrl.substring(0, imageUrl.lastIndexOf(".gif")) + ".jpg";
                }
                // A size encoded in a Cloudinary URL takes precedence over the size stored on the
                // resource.
                final CloudinaryUrl url = new CloudinaryUrl(imageUrl);
                if (url.isCloudinaryUrl()) {
                    transformationWidth = url.getWidth();
                    transformationHeight = url.getHeight();
                }

                // Missing sides come from the resource's aspect ratio with integer division: URL
                // width 300, height 0 and a 600x400 resource give height 300*400/600 = 200. When
                // both are 0 the stored size is used as is.
                if ((0x0 == transformationHeight) && (0x0 == transformationWidth)) {
                    transformationWidth = resourcesJson.width;
                    transformationHeight = resourcesJson.height;
                } else if (0x0 == transformationWidth) {
                    transformationWidth = transformationHeight * resourcesJson.width / resourcesJson.height;
                } else if (0x0 == transformationHeight) {
                    transformationHeight = transformationWidth * resourcesJson.height / resourcesJson.width;
                }
            } else if (resourcesJson.getType() == 1002) {
                // 1002: video resource, shared with its thumbnail
                imageUrl = resourcesJson.thumbnail_url;
                // In this branch the thumbnail is always sent as 640x480, whatever its real size.
                transformationWidth = 640;
                transformationHeight = 480;
            }
        }

        if (ShareHelper.handleKakaoShare(mActivity, imageUrl, transformationWidth, transformationHeight,
                kakaoUrl, appUri, cardContentText)) {
            return true;
        }

        return ShareHelper.handleKakaoShareOld(mActivity, kakaoUrl, appName, cardJson.title);
    }

    private boolean handleTwitterShare(final Intent intent) {
        sendGAEvent(LanretraGoogleAnalyticsHelper.EventName.CardShareTwitter);
        final String cardUrl = getWebUrl();
        String tweetText = "";

        final CardJson cardJson = LanretraProvider.getCard(mCardId);
        if (!TextUtils.isEmpty(cardJson.title)) {
            tweetText += cardJson.title + " ";
        }
        tweetText += cardUrl + " via @sharebot";

        return ShareHelper.handleTwitterShare(mActivity, intent, tweetText);
    }

    /**
     * The grid and the see-all link share one adapter, so seeAllItems acts on the same list the
     * grid shows.
     */
    private void initShareContents(View view, AlertDialog dialog) {
        final CardResourceExpandingShareAdapter adapter = new CardResourceExpandingShareAdapter(mActivity, getSortedResolveInfoList());
        initShareGridView(view, dialog, adapter);
        initShareSeeAllView(view, adapter);
    }

    private void initShareGridView(View view, final AlertDialog dialog, final CardResourceExpandingShareAdapter adapter) {
        final GridView shareView = (GridView) view.findViewById(R.id.share_grid);
        shareView.setAdapter(adapter);
        shareView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tap shares through the chosen activity, closes the dialog and records the
                // package as a share target.
                final ResolveInfo info = (ResolveInfo) parent.getItemAtPosition(position);
                final Intent intent = ShareHelper.makeShareIntentFromResolveInfo(info);
                shareCard(intent);
                dialog.dismiss();
                VingleActivitySortHelper.share(view.getContext(), info.activityInfo.packageName);
            }
        });
    }

    private void initShareSeeAllView(View view, final CardResourceExpandingShareAdapter adapter) {
        TextView seeAllView = (TextView) view.findViewById(R.id.share_see_all);
        // The link starts hidden when hasEnoughPreviewCount is false; otherwise one click expands
        // the list and hides the link.
        if (!adapter.hasEnoughPreviewCount()) {
            seeAllView.setVisibility(View.GONE);
        }
        seeAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.seeAllItems();
                view.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Every share event uses the same category and action with value 0; only the event name
     * differs between targets.
     */
    private void sendGAEvent(LanretraGoogleAnalyticsHelper.EventName eventName) {
        LanretraGoogleAnalyticsHelper.sendEvent(
                LanretraGoogleAnalyticsHelper.EventCategory.AndroidUserAction,
                LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                eventName,
                0L);
    }

    /**
     * The dialog is created before initShareContents because the grid's click listener needs it to
     * dismiss itself after a tap.
     */
    public void onShareButtonClicked() {
        final View view = LayoutInflater.from(mActivity).inflate(R.layout.card_show_expanded_resource_share_layout, null);
        final AlertDialog shareDialog = createShareDialog(view);
        initShareContents(view, shareDialog);
        shareDialog.show();
    }

    /**
     * Needs an intent that names its target component, since the package name drives every branch.
     * Returns the handler's result for Kakao, Facebook and Twitter, and true once any other app is
     * started.
     */
    public boolean shareCard(Intent intent) {
        final ComponentName component = intent.getComponent();
        final String packageName = component.getPackageName();

        VingleActivitySortHelper.share(mActivity, packageName);

        final String cardUrl = getWebUrl();
        if (packageName.contains("com.kakao.talk")) {
            return handleKaKaoShare();
        } else if (packageName.contains("com.facebook.katana")) {
            return handleFacebookShare(intent);
        } else if (packageName.contains("com.twitter.android")) {
            return handleTwitterShare(intent);
        } else {
            // Other apps get only the web URL with a source tag: shsrc=ks for KakaoStory, shsrc=v
            // for everything else.
            String shareContent;
            if (packageName.contains("com.kakao.story"))
                shareContent = cardUrl + "?shsrc=ks";
            else
                shareContent = cardUrl + "?shsrc=v";

            intent.putExtra(Intent.EXTRA_TEXT, shareContent);
            mActivity.startActivity(intent);
            return true;
        }
    }

    /**
     * Holds the context through a WeakReference so the comparator does not keep the activity
     * reachable; packages with larger whenShared values sort first.
     */
    private static class ShareComparator implements Comparator<ResolveInfo> {

        private WeakReference<Context> mContextRef;

        public ShareComparator(Context context) {
            mContextRef = new WeakReference<Context>(context);
        }

        @Override
        public int compare(ResolveInfo lhsInfo, ResolveInfo rhsInfo) {
            Context context = mContextRef.get();
            if (context != null) {
                long lhsSharedTime = VingleActivitySortHelper.whenShared(context, lhsInfo.activityInfo.packageName);
                long rhsSharedTime = VingleActivitySortHelper.whenShared(context, rhsInfo.activityInfo.packageName);
                if (lhsSharedTime > rhsSharedTime) {
                    return -1;
                } else if (lhsSharedTime < rhsSharedTime) {
                    return 1;
                }
            }
            return 0;
        }
    }
}

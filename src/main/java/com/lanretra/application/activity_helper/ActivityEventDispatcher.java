/*
 * Turns UI events posted on an Otto bus into actions on one FragmentActivity. These actions swap
 * content fragments through LanretraFragmentManager, show or dismiss loading and error dialogs,
 * send service requests along with analytics events, launch video players and other intents, and
 * build notifications. Most show-events end in showContentFragment, which uses isSameFragment to
 * avoid stacking a copy of the fragment already on screen. The instance keeps only the activity
 * given at construction, and its handlers run only while it is registered on the bus posting these
 * events. The show, hide and cancel loading handlers work together through one shared
 * LoadingFragment tag.
 */
package com.lanretra.application.activity_helper;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.util.List;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.squareup.otto.Subscribe;
import com.lanretra.android.R;
import com.lanretra.application.card.HideUserDialogFragmentTwoButton;
import com.lanretra.application.card.LanretraYouTubePlayerActivity;
import com.lanretra.application.card.comment.CommentLikeRequest;
import com.lanretra.application.clip.AddNewCollectionDialogFragment;
import com.lanretra.application.clip.AddNewCollectionEvent;
import com.lanretra.application.collection.FollowCollectionRequest;
import com.lanretra.application.collection.LikeCollectionRequest;
import com.lanretra.application.collection.delete.DeleteCollectionDialogFragmentTwoButton;
import com.lanretra.application.common.IActionBarManageable;
import com.lanretra.application.common.IDrawerManageable;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.common.LanretraInitializer;
import com.lanretra.application.common.LanretraUrl;
import com.lanretra.application.common.dialog.LoadingFragment;
import com.lanretra.application.common.dialog.OneButtonMessageDialogFragment;
import com.lanretra.application.common.gcm.GCMHelper;
import com.lanretra.application.common.interest.JoinInterestRequest;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.CommentLikeEvent;
import com.lanretra.application.events.activity_events.BackPressedWithPropagationToFragmentEvent;
import com.lanretra.application.events.activity_events.BackPressedWithoutPropagationToFragmentEvent;
import com.lanretra.application.events.activity_events.DeleteCollectionEvent;
import com.lanretra.application.events.activity_events.DrawerEnableEvent;
import com.lanretra.application.events.activity_events.FollowCollectionEvent;
import com.lanretra.application.events.activity_events.HideErrorDialogEvent;
import com.lanretra.application.events.activity_events.HideLoadingEvent;
import com.lanretra.application.events.activity_events.InvalidateOptionMenuEvent;
import com.lanretra.application.events.activity_events.JoinInterestEvent;
import com.lanretra.application.events.activity_events.LikeCollectionEvent;
import com.lanretra.application.events.activity_events.LoadingCanceledEvent;
import com.lanretra.application.events.activity_events.PlayVideoEvent;
import com.lanretra.application.events.activity_events.SearchEvent;
import com.lanretra.application.events.activity_events.SendFeedbackEvent;
import com.lanretra.application.events.activity_events.ShowActionBarBgEvent;
import com.lanretra.application.events.activity_events.ShowActionBarEvent;
import com.lanretra.application.events.activity_events.ShowAddCardEvent;
import com.lanretra.application.events.activity_events.ShowAddLinkEvent;
import com.lanretra.application.events.activity_events.ShowAddVideoEvent;
import com.lanretra.application.events.activity_events.ShowBestCollectionsEvent;
import com.lanretra.application.events.activity_events.ShowCardEvent;
import com.lanretra.application.events.activity_events.ShowClipCardEvent;
import com.lanretra.application.events.activity_events.ShowCollectionEvent;
import com.lanretra.application.events.activity_events.ShowCollectionFollowersEvent;
import com.lanretra.application.events.activity_events.ShowDebugFeatureEvent;
import com.lanretra.application.events.activity_events.ShowDiscoverCollectionsEvent;
import com.lanretra.application.events.activity_events.ShowDiscoverInterestsEvent;
import com.lanretra.application.events.activity_events.ShowEditCardEvent;
import com.lanretra.application.events.activity_events.ShowErrorDialogEvent;
import com.lanretra.application.events.activity_events.ShowExploreEvent;
import com.lanretra.application.events.activity_events.ShowFindFriendsEvent;
import com.lanretra.application.events.activity_events.ShowFragmentEvent;
import com.lanretra.application.events.activity_events.ShowHideUserDialogEvent;
import com.lanretra.application.events.activity_events.ShowHomeEvent;
import com.lanretra.application.events.activity_events.ShowImageBucketEvent;
import com.lanretra.application.events.activity_events.ShowImageSelectEvent;
import com.lanretra.application.events.activity_events.ShowInterestEvent;
import com.lanretra.application.events.activity_events.ShowInterestHistoryEvent;
import com.lanretra.application.events.activity_events.ShowInviteFriendsEvent;
import com.lanretra.application.events.activity_events.ShowLoadingEvent;
import com.lanretra.application.events.activity_events.ShowMessageEvent;
import com.lanretra.application.events.activity_events.ShowMessagePreviewEvent;
import com.lanretra.application.events.activity_events.ShowMessageUserListEvent;
import com.lanretra.application.events.activity_events.ShowNotificationEvent;
import com.lanretra.application.events.activity_events.ShowPublishCollectionsEvent;
import com.lanretra.application.events.activity_events.ShowPublishInterestsEvent;
import com.lanretra.application.events.activity_events.ShowPublishLanguageEvent;
import com.lanretra.application.events.activity_events.ShowSettingEvent;
import com.lanretra.application.events.activity_events.ShowSettingLanguageEvent;
import com.lanretra.application.events.activity_events.ShowSettingNotificationEvent;
import com.lanretra.application.events.activity_events.ShowSettingSocialEvent;
import com.lanretra.application.events.activity_events.ShowUserEvent;
import com.lanretra.application.events.activity_events.ShowWebViewEvent;
import com.lanretra.application.events.activity_events.SignoutEvent;
import com.lanretra.application.events.activity_events.ToggleNotificationEvent;
import com.lanretra.application.events.activity_events.LanretraFragmentManagerPopBackStackEvent;
import com.lanretra.application.events.home.UpdateHomeEvent;
import com.lanretra.application.events.message.NewMessageEvent;
import com.lanretra.application.events.notification.UpdateNotificationCountEvent;
import com.lanretra.application.events.sns.FacebookShareEvent;
import com.lanretra.application.fragment_manager.LanretraFragmentManager;
import com.lanretra.application.fragment_manager.LanretraFragmentType;
import com.lanretra.application.helper.HomeCacheHelper;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.helper.sns.LanretraFacebookHelper;
import com.lanretra.application.home.collection.HomeCollectionListRequest;
import com.lanretra.application.home.interest.HomeInterestHeaderRequest;
import com.lanretra.application.home.interest.HomeInterestListRequest;
import com.lanretra.application.message.MessagePreviewRequest;
import com.lanretra.application.notification.UnRegisterMobileKeyRequest;
import com.lanretra.application.service.ILanretraService;
import com.lanretra.application.service.LanretraService;
import com.lanretra.framework.BackgroundHandler;
import com.lanretra.framework.DeviceHelper;
import com.lanretra.framework.FacebookWrapper;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.LanretraLog;
import com.lanretra.framework.video_url.VimeoUrl;
import com.lanretra.framework.video_url.YoutubeUrl;

/**
 * Each public method is an Otto subscriber chosen by its single parameter type, so a new handler
 * needs a method taking a new event type. Two subscribers for the same type on a registered object
 * would both run.
 */
public class ActivityEventDispatcher {
    /**
     * Set once by the constructor and read through getFragmentActivity. Several handlers return
     * early when it is null, while the back-press, menu-invalidation and notification-count
     * handlers call it directly.
     */
    private FragmentActivity mFragAct = null;

    /**
     * The activity passed here serves as the context for the dialogs, requests and intents created
     * below.
     */
    public ActivityEventDispatcher(final FragmentActivity activity) {
        super();
        mFragAct = activity;
    }

    private FragmentActivity getFragmentActivity() {
        return mFragAct;
    }

    /**
     * Looks up the service singleton on each call instead of caching it, so every request goes to
     * whatever instance LanretraService currently returns.
     */
    private ILanretraService getLanretraService() {
        return LanretraService.getLanretraService();
    }

    /**
     * Last step in onPlayVideo, used for URLs that neither handleYoutubeUrl nor handleVimeoUrl
     * recognized. The URL is prefixed with the webview scheme and passed to startActivity, and
     * then the non-YouTube analytics event is sent.
     */
    private void handleOtherVideoUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("webview:" + url));
        context.startActivity(intent);

        sendGAEvent(LanretraGoogleAnalyticsHelper.EventName.ShowNonYouTubePlayer);
    }

    /**
     * Returns false with no side effects when VimeoUrl finds no id, which lets onPlayVideo try the
     * next handler. Otherwise it substitutes the id into the Vimeo player page format, starts a
     * view intent for that page and records the non-YouTube event.
     */
    private boolean handleVimeoUrl(Context context, String url) {
        VimeoUrl vimeoUrl = new VimeoUrl(url);

        String videoId = vimeoUrl.getId();
        if (videoId == null)
            return false;

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://player.vimeo.com/video/%s", videoId)));
        context.startActivity(intent);

        sendGAEvent(LanretraGoogleAnalyticsHelper.EventName.ShowNonYouTubePlayer);
        return true;
    }

    /**
     * Returns false only when YoutubeUrl yields no id. Once an id is found, it always starts one
     * activity and returns true. The target is the in-app player when the YouTube API service
     * reports SUCCESS, otherwise an app for the vnd.youtube scheme, otherwise the original URL.
     */
    private boolean handleYoutubeUrl(Context context, String url, int cardId, String cardTitle) {
        YoutubeUrl youtubeUrl = new YoutubeUrl(url);

        String videoId = youtubeUrl.getId();
        if (videoId == null)
            return false;

        Intent intent = null;

        // The in-app player receives the id, the original URL and the card id and title as extras.
        // FLAG_ACTIVITY_NO_HISTORY keeps the player off the back stack once the user leaves it.
        if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(context) == YouTubeInitializationResult.SUCCESS) {
            intent = new Intent(context, LanretraYouTubePlayerActivity.class);
            intent.putExtra("video_id", videoId);
            intent.putExtra("url", url);
            intent.putExtra("card_id", cardId);
            intent.putExtra("card_title", cardTitle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
            PackageManager pm = context.getPackageManager();

            // Fall back to the plain URL when no app handles the YouTube scheme.
            List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() == 0) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
        }

        context.startActivity(intent);

        return true;
    }

    /**
     * Decides whether a request would show the fragment already on screen. Different types are
     * never the same. For the six listed types, one identifying argument is compared:
     * FEED_COLLECTION with old collection_id 5 and new 5 is the same, but new 7 is not. Every
     * other type counts as the same whenever the types match, whatever the arguments.
     */
    private boolean isSameFragment(LanretraFragmentType oldType, Bundle oldArgs, LanretraFragmentType newType, Bundle newArgs) {

        if (oldType.equals(newType) == false) {
            return false;
        }

        String key = null;
        switch (oldType) {
        case FEED_COLLECTION:
            key = "collection_id";
            break;

        case FEED_USER:
            key = "user_id";
            break;

        case INTEREST_FRAME:
            key = "party_id";
            break;

        case CARD_SHOW:
            key = "card_id";
            break;

        case EXPLORE:
            key = "keyword_id";
            break;

        case SEARCH:
            key = "search_query";
            break;

        default:
            return true;
        }
        // If the current fragment lacks the key, it counts as the same regardless of the new
        // value. Because equals is called on the old value, a non-null old value with a null new
        // value gives false.
        return oldArgs.get(key) == null || oldArgs.get(key).equals(newArgs.get(key));
    }

    /**
     * Builds a notification from push fields and posts it on the bus instead of showing it
     * directly. msg is the pending count as text and vibrate is a boolean as text.
     */
    private void pushNotification(String msg, String nickname, String text, PendingIntent pendingIntent, String vibrate) {
        Context context = getFragmentActivity();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        String alertMsg = null;
        String tickerMsg = null;
        int totalCount = 0;
        boolean isVibrate = false;

        // A null or non-numeric msg leaves totalCount at 0, so it is handled like a single direct
        // notification.
        try {
            totalCount = Integer.parseInt(msg);
        } catch (Exception e) {
        }
        try {
            // Only the text true, ignoring case, sets isVibrate; null or any other text leaves it
            // false.
            isVibrate = Boolean.parseBoolean(vibrate);
        } catch (Exception e) {
        }

        // Count 0 uses the nickname as title and the text alone as body, and it is the only case
        // that may vibrate. Other counts show a summary title: msg 3, nickname nick and text liked
        // it give title 3 new notifications and body nick liked it. msg 1 gives 1 new
        // notification, and negative counts fall to the default branch.
        switch (totalCount) {
        case 0:
            alertMsg = nickname;
            tickerMsg = text;
            if (isVibrate == true) {
                // Android vibration pattern in milliseconds: wait 0, vibrate 200, pause 200,
                // vibrate 200.
                builder.setVibrate(new long[] { 0, 200, 200, 200 });
            }
            break;
        case 1:
            alertMsg = msg + " new notification";
            tickerMsg = nickname + " " + text;
            break;
        default:
            alertMsg = msg + " new notifications";
            tickerMsg = nickname + " " + text;
            break;
        }

        // The same string serves as ticker and body text. setNumber shows the parsed count,
        // setOnlyAlertOnce limits alerting to the first posting under the same id, and
        // setAutoCancel removes the notification when tapped.
        builder.setTicker(tickerMsg);
        builder.setContentText(tickerMsg);
        builder.setContentTitle(alertMsg);
        builder.setNumber(totalCount);
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);
        // From Honeycomb on, a separate status-bar icon is used and the app icon becomes the large
        // icon, set only if the resource loads as a BitmapDrawable. Older versions get one small
        // icon and no large icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder.setSmallIcon(R.drawable.ad_status_bar_icon);
            Drawable drawable = context.getResources().getDrawable(R.drawable.lanretra_app_icon);
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                builder.setLargeIcon(bitmap);
            }
        } else {
            builder.setSmallIcon(R.drawable.ad_status_bar_ver2);
        }
        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();
        // Always posted with the fixed id R.id.notification; the subscriber for
        // ShowNotificationEvent does the actual display.
        LanretraEventBus.getInstance().postAsync(new ShowNotificationEvent(R.id.notification, notification));
    }

    /**
     * Every analytics event sent from this class shares the AndroidUserAction category and the
     * ButtonPressOneTime action; only the event name varies.
     */
    private void sendGAEvent(LanretraGoogleAnalyticsHelper.EventName eventName) {
        LanretraGoogleAnalyticsHelper.sendEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidUserAction, LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                eventName);
    }

    /**
     * Does nothing when no LanretraFragmentManager exists for the activity. If the requested content
     * already matches the current fragment, that fragment is brought forward instead of stacking a
     * duplicate.
     */
    private void showContentFragment(LanretraFragmentType newType, Bundle newArgs, ShowFragmentEvent.Type showType) {
        LanretraFragmentManager fm = LanretraFragmentManager.getLanretraFragmentManager(getFragmentActivity());
        if (fm == null) {
            return;
        }

        // Check out if the fragment is already set.
        LanretraFragment oldFragment = fm.getContentFragment();
        // oldFragment may be null when no content is shown, so the condition below tests it before
        // isSameFragment reads its arguments.
        LanretraFragmentType oldType = fm.getLanretraFragmentType(oldFragment);

        if (oldFragment != null && isSameFragment(oldType, oldFragment.getArguments(), newType, newArgs)) {
            // Brings the existing content forward; the show type carried by the request is ignored
            // in this case.
            fm.showContent();
            return;
        }

        // The event decides how the new fragment joins the content: addContent for ADD,
        // replaceContent for REPLACE, or replaceContentWithClearAll for CLEAR_ALL. A show type not
        // listed here leaves the content unchanged.
        switch (showType) {
        case ADD:
            fm.addContent(newType, newArgs);
            break;

        case CLEAR_ALL:
            fm.replaceContentWithClearAll(newType, newArgs);
            break;

        case REPLACE:
            fm.replaceContent(newType, newArgs);
            break;
        }
    }

    /**
     * Like the other one-line show handlers in this class, this maps the event to a fragment type
     * and passes the event's own arguments and show type to showContentFragment.
     */
    @Subscribe
    public void onAddCard(ShowAddCardEvent event) {
        showContentFragment(LanretraFragmentType.ADD_CARD, event.getArgs(), event.getFragmentShowType());
    }

    @Subscribe
    public void onAddNewCollection(AddNewCollectionEvent event) {
        FragmentActivity fragmentActivity = getFragmentActivity();
        if (fragmentActivity == null) {
            return;
        }

        // Integer.MIN_VALUE marks an event with no card, so the dialog is created without a card
        // id. Any other value is passed to the dialog, and both variants are shown under the same
        // tag.
        if (event.getmCardId() == Integer.MIN_VALUE) {
            AddNewCollectionDialogFragment.newInstance(fragmentActivity).show(fragmentActivity.getSupportFragmentManager(), "add new collection");
        } else {
            AddNewCollectionDialogFragment.newInstance(fragmentActivity, event.getmCardId()).show(fragmentActivity.getSupportFragmentManager(), "add new collection");
        }

    }

    @Subscribe
    public void onAddVideo(ShowAddVideoEvent event) {
        showContentFragment(LanretraFragmentType.ADD_VIDEO, event.getArgs(), event.getFragmentShowType());
    }

    /**
     * This calls the activity's own back handling, which lets fragments react, unlike the
     * LanretraFragmentManager back press further down.
     */
    @Subscribe
    public void onBackPressed(BackPressedWithPropagationToFragmentEvent event) {
        getFragmentActivity().onBackPressed();
    }

    /**
     * Dismisses the loading dialog stored under the shared LoadingFragment tag.
     * dismissAllowingStateLoss lets this run even after the activity has saved its state. Unlike
     * onHideLoading, it does not retry when no dialog is found.
     */
    @Subscribe
    public void onCancelLoading(LoadingCanceledEvent event) {
        FragmentActivity fragmentActivity = getFragmentActivity();

        if (fragmentActivity != null) {
            Fragment fragment = fragmentActivity.getSupportFragmentManager().findFragmentByTag(LoadingFragment.class.getSimpleName());

            if (fragment != null && fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
    }

    @Subscribe
    public void onClipCard(ShowClipCardEvent event) {
        showContentFragment(LanretraFragmentType.CLIP, event.getArgs(), event.getFragmentShowType());
    }

    @Subscribe
    public void onCommentLike(CommentLikeEvent event) {
        FragmentActivity fragmentActivity = getFragmentActivity();
        if (fragmentActivity == null) {
            return;
        }

        // The request is built with the activity as context and is sent only while the activity
        // exists; the card id, comment id and like flag come straight from the event.
        getLanretraService().request(CommentLikeRequest.newRequest(fragmentActivity, event.mCardId, event.mCommentId, event.mLike));
    }

    /**
     * Only opens the confirmation dialog with the collection id and hasContents flag; no delete
     * request is sent from this handler.
     */
    @Subscribe
    public void onDeleteCollection(DeleteCollectionEvent event) {
        FragmentActivity fragmentActivity = getFragmentActivity();
        if (fragmentActivity == null) {
            return;
        }
        DeleteCollectionDialogFragmentTwoButton.newInstance(fragmentActivity, event.collectionId, event.hasContents).show(fragmentActivity.getSupportFragmentManager(),
                "delete collection");
    }

    /**
     * Only activities that implement IDrawerManageable can change the drawer; for any other
     * activity, or a null one, the event is ignored.
     */
    @Subscribe
    public void onDrawerEnableEvent(DrawerEnableEvent event) {
        FragmentActivity fragmentActivity = getFragmentActivity();
        if (fragmentActivity == null || !(fragmentActivity instanceof IDrawerManageable))
            return;

        IDrawerManageable drawerManageable = (IDrawerManageable) fragmentActivity;

        drawerManageable.setDrawerEnable(event.enable);
    }

    @Subscribe
    public void onEditCard(ShowEditCardEvent event) {
        showContentFragment(LanretraFragmentType.EDIT_CARD, event.getArgs(), event.getFragmentShowType());
    }

    /**
     * Debug path that builds a notification opening a fixed collection, marked with
     * notification_type custom. It goes through pushNotification with count 5 and vibrate false,
     * so the summary form without vibration is produced.
     */
    @Subscribe
    public void onFeature(ShowDebugFeatureEvent event) {
        Context context = getFragmentActivity();
        if (context == null) {
            return;
        }

        int collectionId = 393966;
        LanretraUrl lanretraUrl = new LanretraUrl(LanretraUrl.Type.COLLECTION, collectionId);
        Intent intent = lanretraUrl.getIntent();
        intent.putExtra("notification_type", "custom");
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent and
        // FLAG_ONE_SHOT lets it fire once. With request code 0, repeated debug notifications share
        // one PendingIntent.
        pushNotification("5", "Notification", "Notification Content", PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_ONE_SHOT), "false");
    }

    /**
     * A link to share on Facebook, from the interest share dialog.
     */
    @Subscribe
    public void onFacebookShare(FacebookShareEvent event) {
        FragmentActivity fragmentActivity = getFragmentActivity();
        if (fragmentActivity == null) {
            return;
        }
        FacebookWrapper.share(fragmentActivity, event.link, event.name, event.description, event.pictureUrl);
    }

    @Subscribe
    public void onFindFriends(ShowFindFriendsEvent event) {
        showContentFragment(LanretraFragmentType.FIND_FRIENDS, event.getArgs(), event.getFragmentShowType());
    }

    /**
     * The follow request is sent with a null third argument and no activity null check. A true
     * followed flag is recorded as CollectionUnFollow and false as CollectionFollow.
     */
    @Subscribe
    public void onFollowCollection(FollowCollectionEvent event) {

        getLanretraService().request(FollowCollectionRequest.newRequest(getFragmentActivity(), event.collectionId, null));
        LanretraGoogleAnalyticsHelper.EventName eventName;
        if (event.followed) {
            eventName = LanretraGoogleAnalyticsHelper.EventName.CollectionUnFollow;
        } else {
            eventName = LanretraGoogleAnalyticsHelper.EventName.CollectionFollow;
        }

        sendGAEvent(eventName);
    }

    /**
     * Does nothing while the activity is finishing. The dialog is looked up under the caller's
     * tag, which must match the tag used by onShowErrorDialogEvent.
     */
    @Subscribe
    public void onHideErrorDialogEvent(HideErrorDialogEvent event) {
        FragmentActivity fragmentActivity = getFragmentActivity();
        if (fragmentActivity == null || fragmentActivity.isFinishing()) {
            return;
        }
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        Fragment errorDialog = fragmentManager.findFragmentByTag(event.tag);
        if (errorDialog != null) {
            // The dialog is removed from the manager, so a later onShowErrorDialogEvent with the
            // same tag will show a new one.
            fragmentManager.beginTransaction().remove(errorDialog).commit();
        }
    }

    /**
     * Dismisses the loading dialog when it is found under the shared tag. If it is not found yet,
     * for example because the transaction from onShowLoading has not executed, the same event is
     * posted again with a delay of 500 as long as canRetry allows.
     */
    @Subscribe
    public void onHideLoading(final HideLoadingEvent event) {
        FragmentActivity fragmentActivity = getFragmentActivity();

        if (fragmentActivity != null) {
            Fragment fragment = fragmentActivity.getSupportFragmentManager().findFragmentByTag(LoadingFragment.class.getSimpleName());

            if (fragment != null && fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            } else if (event.canRetry()) {
                // The retry count is decreased before the same event object is posted again from
                // the UI thread, so the number of retries is bounded by the count the event
                // started with.
                fragmentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        event.decreaseRetryCount();
                        LanretraEventBus.getInstance().postDelayed(event, 500);
                    }
                });
            }
        }
    }

    /**
     * Reads user_id and hide from the event's Bundle, where missing keys give 0 and false, and
     * opens the two-button dialog under the tag hide user.
     */
    @Subscribe
    public void onHideUser(ShowHideUserDialogEvent event) {
        FragmentActivity fragmentActivity = getFragmentActivity();
        if (fragmentActivity == null) {
            return;
        }

        Bundle arguments = event.getArgs();
        int userId = arguments.getInt("user_id");
        boolean isHidden = arguments.getBoolean("hide");
        HideUserDialogFragmentTwoButton.newInstance(fragmentActivity, userId, isHidden).show(fragmentActivity.getSupportFragmentManager(), "hide user");
    }

    @Subscribe
    public void onInvalidateOptionMenus(InvalidateOptionMenuEvent event) {
        getFragmentActivity().supportInvalidateOptionsMenu();
    }

    @Subscribe
    public void onInviteFriends(ShowInviteFriendsEvent event) {
        showContentFragment(LanretraFragmentType.INVITE_FRIENDS, event.getArgs(), event.getFragmentShowType());
    }

    /**
     * Unlike the like and follow handlers, this one passes the joined flag and language code into
     * the request. A false joined flag records InterestUnJoin and true records InterestJoin.
     */
    @Subscribe
    public void onJoinInterest(JoinInterestEvent event) {
        getLanretraService().request(JoinInterestRequest.newRequest(getFragmentActivity(), event.joined, event.interestId, event.languageCode, null));

        LanretraGoogleAnalyticsHelper.EventName eventName;
        if (event.joined == false) {
            eventName = LanretraGoogleAnalyticsHelper.EventName.InterestUnJoin;
        } else {
            eventName = LanretraGoogleAnalyticsHelper.EventName.InterestJoin;
        }
        sendGAEvent(eventName);

    }

    @Subscribe
    public void onLikeCollection(LikeCollectionEvent event) {
        // The like request carries only the collection id. A true liked flag is recorded as
        // CollectionLike and false as CollectionUnLike.
        getLanretraService().request(LikeCollectionRequest.newRequest(getFragmentActivity(), event.collectionId, null));
        LanretraGoogleAnalyticsHelper.EventName eventName;
        if (event.liked) {
            eventName = LanretraGoogleAnalyticsHelper.EventName.CollectionLike;
        } else {
            eventName = LanretraGoogleAnalyticsHelper.EventName.CollectionUnLike;
        }

        sendGAEvent(eventName);

    }

    /**
     * Requests fresh message previews only when the pushed message_preview_id differs from the
     * current message id in LanretraInstanceData; a missing key reads as 0.
     */
    @Subscribe
    public void onNewMessageNotification(NewMessageEvent event) {
        FragmentActivity fragmentActivity = getFragmentActivity();
        if (fragmentActivity == null) {
            return;
        }
        Bundle args = event.getArgs();
        int messageId = args.getInt("message_preview_id");
        if (LanretraInstanceData.getCurrentMessageId() != messageId) {
            getLanretraService().request(MessagePreviewRequest.newRequest(fragmentActivity, null));
        }
    }

    @Subscribe
    public void onPlayVideo(PlayVideoEvent event) {
        FragmentActivity fragmentActivity = getFragmentActivity();

        if (fragmentActivity == null) {
            return;
        }

        String videoUrl = event.videoUrl;

        if (TextUtils.isEmpty(videoUrl)) {
            return;
        }

        // Handlers are tried in a fixed order and the first one returning true ends the chain. The
        // generic handler always runs if reached, and null or empty URLs were already dropped
        // above.
        if (handleYoutubeUrl(fragmentActivity, videoUrl, event.cardId, event.cardTitle))
            return;

        if (handleVimeoUrl(fragmentActivity, videoUrl))
            return;

        handleOtherVideoUrl(fragmentActivity, videoUrl);
    }

    @Subscribe
    public void onSearch(SearchEvent event) {
        showContentFragment(LanretraFragmentType.SEARCH, event.getArgs(), event.getFragmentShowType());
    }

    @Subscribe
    public void onSendFeedback(SendFeedbackEvent event) {
        FragmentActivity fragmentActivity = getFragmentActivity();
        if (fragmentActivity == null) {
            return;
        }

        // If no fragment manager exists, no mail intent is built at all. Otherwise showContent
        // runs before the chooser opens.
        LanretraFragmentManager fm = LanretraFragmentManager.getLanretraFragmentManager(getFragmentActivity());
        if (fm == null) {
            return;
        }

        fm.showContent();

        // The message/rfc822 type limits the chooser to apps that handle mail.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support.android@nimbo.example" });

        String userId = LanretraInstanceData.getCurrentUsername(fragmentActivity);
        String appVersion = fragmentActivity.getString(R.string.app_version);
        String device = DeviceHelper.getDeviceName();

        // The body begins with the user name, device model and app version between dashed rules,
        // followed by a blank line for the user's text.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("------------------------\n");
        stringBuilder.append("Nimbo ID : ").append(userId).append("\n");
        stringBuilder.append("Model : ").append(device).append("\n");
        stringBuilder.append("App Version : ").append(appVersion).append("\n");
        stringBuilder.append("------------------------\n\n");

        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Nimbo Android App Feedback");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, stringBuilder.toString());

        // createChooser shows the app picker every time, even when the user has set a default mail
        // app.
        fragmentActivity.startActivity(Intent.createChooser(emailIntent, "Send Feedback"));
    }

    @Subscribe
    public void onSetting(ShowSettingEvent event) {
        showContentFragment(LanretraFragmentType.SETTINGS, event.getArgs(), event.getFragmentShowType());
    }

    @Subscribe
    public void onSettingLanguage(ShowSettingLanguageEvent event) {
        showContentFragment(LanretraFragmentType.SETTINGS_LANGUAGE, event.getArgs(), event.getFragmentShowType());
    }

    @Subscribe
    public void onSettingNotification(ShowSettingNotificationEvent event) {
        showContentFragment(LanretraFragmentType.SETTINGS_NOTI, event.getArgs(), event.getFragmentShowType());
    }

    @Subscribe
    public void onSettingSocial(ShowSettingSocialEvent event) {
        showContentFragment(LanretraFragmentType.SETTINGS_SOCIAL, event.getArgs(), event.getFragmentShowType());
    }

    /**
     * Only a SherlockFragmentActivity exposes this action bar. Any other activity, a null activity
     * or a null bar leaves the event without effect.
     */
    @Subscribe
    public void onShowActionBar(ShowActionBarEvent event) {
        FragmentActivity fragmentActivity = getFragmentActivity();
        if (fragmentActivity instanceof SherlockFragmentActivity) {
            ActionBar actionBar = ((SherlockFragmentActivity) fragmentActivity).getSupportActionBar();
            if (actionBar != null) {
                if (event.isShow) {
                    actionBar.show();
                } else {
                    actionBar.hide();
                }
            }
        }
    }

    @Subscribe
    public void onShowActionBarBackground(ShowActionBarBgEvent event) {
        FragmentActivity fragmentActivity = getFragmentActivity();
        // Only activities implementing IActionBarManageable can toggle the action bar background;
        // for all others the event is ignored.
        if (fragmentActivity == null || !(fragmentActivity instanceof IActionBarManageable)) {
            return;
        }
        IActionBarManageable actionbarManageable = (IActionBarManageable) fragmentActivity;

        if (event.isShow)
            actionbarManageable.showActionBarBackground();
        else
            actionbarManageable.hideActionBarBackground();

    }

    @Subscribe
    public void onShowAddLink(ShowAddLinkEvent event) {
        showContentFragment(LanretraFragmentType.ADD_LINK, event.getArgs(), event.getFragmentShowType());
    }

    @Subscribe
    public void onShowBestCollections(ShowBestCollectionsEvent event) {
        showContentFragment(LanretraFragmentType.BEST_COLLECTIONS, event.getArgs(), event.getFragmentShowType());
    }

    @Subscribe
    public void onShowCard(ShowCardEvent event) {
        showContentFragment(LanretraFragmentType.CARD_SHOW, event.getArgs(), event.getFragmentShowType());
    }

    @Subscribe
    public void onShowCollection(ShowCollectionEvent event) {
        // The fragment is requested first. The read-count update for this collection in the cached
        // home list then runs on the background handler, even if showContentFragment returned
        // early, and is followed by an UpdateHomeEvent of type COLLECTION.
        showContentFragment(LanretraFragmentType.FEED_COLLECTION, event.getArgs(), event.getFragmentShowType());

        final int collectionId = event.collectionId;
        // The cache key is computed on the calling thread before the runnable is queued, so the
        // background work does not touch the activity.
        final String cacheKey = HomeCollectionListRequest.getCacheKey(getFragmentActivity());

        BackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                HomeCacheHelper.updateCollectionCacheReadCount(collectionId, cacheKey);

                LanretraEventBus.getInstance().postAsync(new UpdateHomeEvent(UpdateHomeEvent.Type.COLLECTION));
            }
        });
    }

    @Subscribe
    public void onShowCollectionFollowers(ShowCollectionFollowersEvent event) {
        showContentFragment(LanretraFragmentType.COLLECTION_FOLLOWERS, event.getArgs(), event.getFragmentShowType());
    }

    @Subscribe
    public void onShowDiscoverCollections(ShowDiscoverCollectionsEvent event) {
        showContentFragment(LanretraFragmentType.DISCOVER_COLLECTIONS, event.getArgs(), event.getFragmentShowType());
    }

    @Subscribe
    public void onShowDiscoverInterests(ShowDiscoverInterestsEvent event) {
        showContentFragment(LanretraFragmentType.DISCOVER_INTERESTS, event.getArgs(), event.getFragmentShowType());
    }

    /**
     * Shows at most one dialog per tag. If a fragment already exists under event.tag, the new
     * title and message are not shown.
     */
    @Subscribe
    public void onShowErrorDialogEvent(ShowErrorDialogEvent event) {
        FragmentActivity fragmentActivity = getFragmentActivity();
        if (fragmentActivity == null || fragmentActivity.isFinishing()) {
            return;
        }
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        Fragment errorDialog = fragmentManager.findFragmentByTag(event.tag);

        if (errorDialog == null) {
            errorDialog = new OneButtonMessageDialogFragment.Builder().message(event.message).title(event.title).build();
            ((OneButtonMessageDialogFragment) errorDialog).show(fragmentManager, event.tag);
        }
    }

    @Subscribe
    public void onShowExplore(ShowExploreEvent event) {
        showContentFragment(LanretraFragmentType.EXPLORE, event.getArgs(), event.getFragmentShowType());
    }

    @Subscribe
    public void onShowHome(ShowHomeEvent event) {
        showContentFragment(LanretraFragmentType.HOME, event.getArgs(), event.getFragmentShowType());
    }

    @Subscribe
    public void onShowImageBucket(ShowImageBucketEvent event) {

        showContentFragment(LanretraFragmentType.IMAGE_BUCKET, event.getArgs(), event.getFragmentShowType());
    }

    @Subscribe
    public void onShowImageSelect(ShowImageSelectEvent event) {
        showContentFragment(LanretraFragmentType.IMAGE_SELECT, event.getArgs(), event.getFragmentShowType());
    }

    @Subscribe
    public void onShowInterest(ShowInterestEvent event) {
        final FragmentActivity fragmentActivity = getFragmentActivity();
        if (fragmentActivity == null) {
            return;
        }

        // Called directly rather than through the bus, so the loading dialog transaction is
        // committed before the interest fragment is requested.
        onShowLoading(new ShowLoadingEvent(fragmentActivity.getString(R.string.loading)));
        showContentFragment(LanretraFragmentType.INTEREST_FRAME, event.getArgs(), event.getFragmentShowType());

        final int interestId = event.interestId;
        final String cacheKey = HomeInterestListRequest.getCacheKey(fragmentActivity);
        final String headerCacheKey = HomeInterestHeaderRequest.getCacheKey(fragmentActivity);

        // Updates the read count in both the interest list cache and the interest header cache for
        // this id, then posts an UpdateHomeEvent of type INTEREST.
        BackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                HomeCacheHelper.updateInterestCacheReadCount(interestId, cacheKey, headerCacheKey);

                LanretraEventBus.getInstance().postAsync(new UpdateHomeEvent(UpdateHomeEvent.Type.INTEREST));
            }
        });
    }

    @Subscribe
    public void onShowInterestHistory(ShowInterestHistoryEvent event) {
        showContentFragment(LanretraFragmentType.INTEREST_HISTORY, event.getArgs(), event.getFragmentShowType());
    }

    /**
     * Adds a LoadingFragment only when none exists under its class-name tag, so repeated shows
     * keep the first message. commitAllowingStateLoss avoids an exception after state has been
     * saved, and the transaction is committed even when it is empty.
     */
    @Subscribe
    public void onShowLoading(ShowLoadingEvent event) {
        FragmentActivity fragmentActivity = getFragmentActivity();
        if (fragmentActivity == null) {
            return;
        }

        FragmentManager fm = fragmentActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment prev = fm.findFragmentByTag(LoadingFragment.class.getSimpleName());
        if (prev == null) {
            LoadingFragment newFragment = new LoadingFragment(event.message);
            ft.add(newFragment, LoadingFragment.class.getSimpleName());
            ft.show(newFragment);
        }

        ft.commitAllowingStateLoss();
    }

    @Subscribe
    public void onShowMessageEvent(ShowMessageEvent event) {
        showContentFragment(LanretraFragmentType.MESSAGE, event.getArgs(), event.getFragmentShowType());
    }

    @Subscribe
    public void onShowMessagePreview(ShowMessagePreviewEvent event) {
        showContentFragment(LanretraFragmentType.MESSAGE_PREVIEW, event.getArgs(), event.getFragmentShowType());
    }

    @Subscribe
    public void onShowMessageUserListEvent(ShowMessageUserListEvent event) {
        showContentFragment(LanretraFragmentType.MESSAGE_USER_LIST, event.getArgs(), event.getFragmentShowType());
    }

    @Subscribe
    public void onShowPublishCollections(ShowPublishCollectionsEvent event) {
        showContentFragment(LanretraFragmentType.PUBLISH_COLLECTIONS, event.getArgs(), event.getFragmentShowType());
    }

    @Subscribe
    public void onShowPublishInterests(ShowPublishInterestsEvent event) {
        showContentFragment(LanretraFragmentType.PUBLISH_INTERESTS, event.getArgs(), event.getFragmentShowType());
    }

    @Subscribe
    public void onShowSettingPublishLanguage(ShowPublishLanguageEvent event) {
        showContentFragment(LanretraFragmentType.PUBLISH_LANGUAGE, event.getArgs(), event.getFragmentShowType());
    }

    @Subscribe
    public void onShowUser(ShowUserEvent event) {
        showContentFragment(LanretraFragmentType.FEED_USER, event.getArgs(), event.getFragmentShowType());
    }

    /**
     * Routes a parsed URL to an in-app screen when its source type is recognized, calling those
     * handlers directly. A Vimeo URL first tries an external viewer. Any other type rebuilds the
     * event with the parsed web URL and the same view name before the WEB_VIEW fragment is shown.
     */
    @Subscribe
    public void onShowWebView(ShowWebViewEvent event) {

        LanretraUrl lanretraUrl = LanretraUrl.parse(event.url);
        switch (lanretraUrl.getSourceType()) {
        case INTEREST:
            onShowInterest(new ShowInterestEvent(lanretraUrl.getSourceId(), lanretraUrl.getQueryParameter("sort")));
            return;
        case USER:
            // User ids are passed as the string source id, while the collection and card cases
            // below use the numeric form.
            onShowUser(new ShowUserEvent(lanretraUrl.getSourceId(), ShowFragmentEvent.Type.ADD));
            return;
        case COLLECTION:
            onShowCollection(new ShowCollectionEvent(lanretraUrl.getSourceIdNum(), ShowFragmentEvent.Type.ADD));
            return;
        case CARD:
            onShowCard(new ShowCardEvent(lanretraUrl.getSourceIdNum(), ShowFragmentEvent.Type.ADD));
            return;
        case BEST_COLLECTIONS:
            onShowBestCollections(new ShowBestCollectionsEvent());
            return;
        case VIMEO:
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, lanretraUrl.getWebUrl());
                getFragmentActivity().startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                // This break leaves the whole switch, so execution continues to the WEB_VIEW
                // fragment with the original, unchanged event.
                break;
            }
        default:
            event = new ShowWebViewEvent(lanretraUrl.getWebUrl().toString(), event.viewName);
            break;
        }

        if (LanretraLog.DEBUG)
            LanretraLog.LogDebug("WebView url: " + event.url);

        showContentFragment(LanretraFragmentType.WEB_VIEW, event.getArgs(), event.getFragmentShowType());
    }

    /**
     * Signs out in a fixed order. The mobile-key unregister request is issued before
     * LanretraPreference.clearAuth runs. The Facebook token, filtered lists, stored auth, instance
     * data and GCM registration are then cleared, and the framework is released.
     */
    @Subscribe
    public void onSignout(SignoutEvent event) {
        Context context = getFragmentActivity();
        if (context == null) {
            return;
        }
        getLanretraService().request(UnRegisterMobileKeyRequest.newRequest(context));

        LanretraFacebookHelper.clearToken(context);
        LanretraProvider.clearFilteredLists();
        LanretraPreference.clearAuth(context);
        LanretraInstanceData.clearInstanceData();
        GCMHelper.unregisterGCM(context);
        LanretraInitializer.releaseLanretra();
        // The logout broadcast is sent only after every local clearing step has run, and it
        // carries the isAdmin flag from the event.
        Intent intent = new Intent();
        intent.setAction("com.lanretra.ACTION_LOGOUT");
        intent.putExtra("is_admin", event.isAdmin);
        context.sendBroadcast(intent);
    }

    @Subscribe
    public void onToggleNotification(ToggleNotificationEvent event) {

        LanretraFragmentManager fm = LanretraFragmentManager.getLanretraFragmentManager(getFragmentActivity());
        if (fm == null) {
            return;
        }

        // Works as a toggle. When notifications are the current content, a back press through the
        // manager closes them; otherwise the notification fragment is shown with the event's show
        // type.
        if (fm.getContentFragmentType() == LanretraFragmentType.NOTIFICATION) {
            fm.onBackPressed();
        } else {
            showContentFragment(LanretraFragmentType.NOTIFICATION, event.getArgs(), event.getFragmentShowType());
        }

    }

    /**
     * A new unread count (from the auth response or a push) is kept for the action bar's
     * notification icon, whose badge is redrawn with the rebuilt options menu.
     */
    @Subscribe
    public void onUpdateNotificationCount(UpdateNotificationCountEvent event) {
        LanretraInstanceData.setUnreadNotificationNumber(event.count);
        getFragmentActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Goes straight to the LanretraFragmentManager's back handling, without going through the
     * activity's onBackPressed.
     */
    @Subscribe
    public void onLanretraFragmentManagerOnBackPressedEvent(BackPressedWithoutPropagationToFragmentEvent event) {
        LanretraFragmentManager fm = LanretraFragmentManager.getLanretraFragmentManager(getFragmentActivity());
        if (fm == null) {
            return;
        }

        fm.onBackPressed();
    }

    @Subscribe
    public void onLanretraFragmentManagerOnPopBackStackEvent(LanretraFragmentManagerPopBackStackEvent event) {
        // Pops the manager's back stack directly instead of running the back-press handling used
        // by the two back events above.
        LanretraFragmentManager fm = LanretraFragmentManager.getLanretraFragmentManager(getFragmentActivity());
        if (fm == null) {
            return;
        }

        fm.popBackStack();
    }

}

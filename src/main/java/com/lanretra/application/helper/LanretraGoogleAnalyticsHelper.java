/*
 * Sends analytics events, screen views and timings through GoogleAnalyticsWrapper, and sets
 * per-user custom metrics and dimensions. initTracker picks the staging or production tracking id,
 * sets the app details, pushes the user metrics and remembers a context. Later, sendEvent and the
 * timing methods read that remembered context from a static weak reference. sendView and
 * updateCustomMetric receive a context, and they also store it when none is held. Every public
 * sending method does nothing when LanretraLog.TEST is set, and in debug builds events and views
 * can also be shown as toasts when a preference turns this on.
 */
package com.lanretra.application.helper;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanretra.android.R;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.json.AuthJson;
import com.lanretra.custom_view.LanretraToast;
import com.lanretra.framework.CrashHelper;
import com.lanretra.framework.GoogleAnalyticsWrapper;
import com.lanretra.framework.LanretraLog;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class LanretraGoogleAnalyticsHelper {

    private static final String TAG = LanretraGoogleAnalyticsHelper.class.getSimpleName();
    /**
     * Filled only by setContext. Events and timings read it through getContext, so initTracker,
     * sendView or updateCustomMetric must have run before them.
     */
    private static WeakReference<Context> sContextRef;
    /**
     * Bundle keys read by the Bundle overload of sendView to override the view name and to add an
     * id and a title.
     */
    public static final String EXTRA_GA_VIEW_NAME = "ga_view_name";
    public static final String EXTRA_GA_TITLE = "ga_title";
    public static final String EXTRA_GA_ID = "ga_id";

    /**
     * Static so the last known count survives: when no current user is found, the parties count
     * drops to 0 but this field keeps its previous value.
     */
    private static long sCollectionsCount;

    private static Context getContext() {
        return sContextRef.get();
    }

    // Encodes the date as yyyyMMdd in the calendar's time zone
    private static long getDateAsIntLong(Calendar calendar, Long timeInMillis) {
        calendar.setTime(new Date(timeInMillis));
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the added 1.
        int month = 1 + calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // For example, year Y, month index 2 and day 7 give Y*10000 + 300 + 7, which reads as
        // yyyyMMdd. The long cast on year keeps the product in long arithmetic.
        return (long) year * 10000 + month * 100 + day;
    }

    private static String getEventDescription(EventCategory category, EventAction action, Long value, String label) {
        // A null value leaves the number out. With a value the text reads like "AndroidUserAction
        // / ButtonPressOneTime / Card Like / 3".
        if (value == null) {
            return String.format("%s / %s / %s", category.name(), action.name(), label);
        } else {
            return String.format("%s / %s / %s / %d", category.name(), action.name(), label, value);
        }
    }

    public static void initTracker(Context context, String currentVersionName, String appName, String installerId) {
        if (LanretraLog.TEST) {
            return;
        }

        String trackId;
        // Debug builds report to the staging id and all other builds to the production id, both
        // read from string resources.
        if (LanretraLog.DEBUG) {
            trackId = context.getString(R.string.google_analytics_id_staging);
        } else {
            trackId = context.getString(R.string.google_analytics_id_production);
        }

        GoogleAnalyticsWrapper.initTracker(context, trackId);

        GoogleAnalyticsWrapper.setAppVersion(context, currentVersionName);
        GoogleAnalyticsWrapper.setAppName(context, appName);
        GoogleAnalyticsWrapper.setAppInstallerId(context, installerId);

        // User metrics are pushed right after the tracker exists. setContext then stores this
        // context unless one is still held.
        updateCustomMetric(context);
        setContext(context);
    }

    public static void sendEvent(EventCategory category, EventAction action, EventName label) {
        // The shorter overloads fill in a null value and an empty postfix, so every event goes
        // through the five-argument form.
        sendEvent(category, action, label, null, "");
    }

    public static void sendEvent(EventCategory category, EventAction action, EventName label, Long value) {
        sendEvent(category, action, label, value, "");
    }

    public static void sendEvent(EventCategory category, EventAction action, EventName label, String postFix) {
        sendEvent(category, action, label, null, postFix);
    }

    public static void sendEvent(EventCategory category, EventAction action, EventName label, Long value, String postFix) {
        if (LanretraLog.TEST) {
            return;
        }

        Context context = getContext();
        // postFix is appended with no separator. For example, HomeHeaderInterest plus "Music"
        // gives "Home Header Interest_Music".
        String event = label.getEventName() + postFix;

        // The context comes from the weak reference and may be null once collected; only the toast
        // check below tests it.
        GoogleAnalyticsWrapper.sendEvent(context, category.name(), action.name(), event, value);

        CrashHelper.Log.d("EVENT", getEventDescription(category, action, value, event));

        // The toast shows only in debug builds, with a live context and the analytics-toast
        // preference switched on.
        if (LanretraLog.DEBUG && context != null && LanretraPreference.isOnAnalyticsToast(context)) {
            LanretraToast.show(context, getEventDescription(category, action, value, event));
        }
    }

    public static void sendTimingCardFeed(long value) {
        if (LanretraLog.TEST) {
            return;
        }

        // Each timing method sends the same string as both category and name, with a null label.
        GoogleAnalyticsWrapper.sendTiming(getContext(), "Card Feed", value, "Card Feed", null);
    }

    public static void sendTimingInitialize(long value) {
        if (LanretraLog.TEST) {
            return;
        }

        GoogleAnalyticsWrapper.sendTiming(getContext(), "Initialize", value, "Initialize", null);
    }

    public static void sendTimingWebViewHover(long value) {
        if (LanretraLog.TEST) {
            return;
        }

        GoogleAnalyticsWrapper.sendTiming(getContext(), "WebView Hover", value, "WebView Hover", null);
    }

    public static void sendTimingYouTubePlaying(long value) {
        if (LanretraLog.TEST) {
            return;
        }

        GoogleAnalyticsWrapper.sendTiming(getContext(), "YouTube Playing", value, "YouTube Playing", null);
    }

    public static void sendView(Context context, String name, int id, String title, String... extras) {
        if (LanretraLog.TEST) {
            return;
        }

        // The path is the name, then "/id" when id is positive, then "/title" when non-empty, then
        // each extra. For example, "Card", 12, "Hi" and "a" give "Card/12/Hi/a".
        StringBuilder viewNameWithId = new StringBuilder(name);
        if (id > 0) {
            viewNameWithId.append("/").append(id);
        }

        if (title != null && title.length() > 0) {
            viewNameWithId.append("/").append(title);
        }

        if (extras != null) {
            for (String extra : extras) {
                viewNameWithId.append("/").append(extra);
            }
        }

        GoogleAnalyticsWrapper.sendView(context, viewNameWithId.toString());
        CrashHelper.Log.d("VIEW", viewNameWithId.toString());

        if (LanretraLog.DEBUG && LanretraPreference.isOnAnalyticsToast(context)) {
            LanretraToast.show(context, viewNameWithId.toString());
        }

        // Stored after sending so that later events and timings have a context if none was held.
        setContext(context);
    }

    public static void sendView(Context context, String defaultName, Bundle args) {
        if (LanretraLog.TEST) {
            return;
        }

        int id = 0;
        String title = null;
        String name = defaultName;

        if (args != null) {
            String nameExtra = args.getString(EXTRA_GA_VIEW_NAME);
            // A missing or empty name extra keeps defaultName.
            if (!TextUtils.isEmpty(nameExtra)) {
                name = nameExtra;
            }
            // Bundle.getInt gives 0 for a missing key, which sendView treats as no id. A missing
            // title is null and is skipped the same way.
            id = args.getInt(EXTRA_GA_ID);
            title = args.getString(EXTRA_GA_TITLE);
        }

        // Calls the varargs form with no extras.
        sendView(context, name, id, title);
    }

    // Keeps the first context until it has been garbage collected
    private static void setContext(Context context) {
        // Replaces the reference only when nothing is held or the held context has been collected.
        if (sContextRef == null || sContextRef.get() == null) {
            sContextRef = new WeakReference<Context>(context);
        }
    }

    public static void updateCustomMetric(Context context) {
        if (LanretraLog.TEST) {
            return;
        }

        AuthJson me = LanretraInstanceData.getCurrentUser(context);

        long joinedPartiesCount = 0;

        // Without a current user, the parties count sent is 0.
        if (me != null) {
            joinedPartiesCount = me.parties_count;
            sCollectionsCount = me.following_collections_count;
        }
        // The slots are 1 for the sign-in date, 2 for parties, 3 for collections and 4 for the
        // install date. Each value is also set as a dimension with the same index, as a string.
        GoogleAnalyticsWrapper.setCustomMetric(context, 2, joinedPartiesCount);
        GoogleAnalyticsWrapper.setCustomMetric(context, 3, sCollectionsCount);

        GoogleAnalyticsWrapper.setCustomDimension(context, 2, joinedPartiesCount + "");
        GoogleAnalyticsWrapper.setCustomDimension(context, 3, sCollectionsCount + "");

        Calendar calendar = Calendar.getInstance();
        // Days are cut in a fixed GMT-8 offset rather than the device zone, so a day boundary
        // falls at the same instant for every user.
        TimeZone tz = TimeZone.getTimeZone("GMT-8");
        calendar.setTimeZone(tz);

        // Both helpers share one calendar and each overwrites its time, so the hour and minute
        // logged below are those of the install time.
        long signedDate = updateCustomMetricOfSignedDate(context, calendar);
        long installDate = updateCustomMetricOfInstalledDate(context, calendar);

        setContext(context);

        LanretraLog.LogDebug(TAG, "sign : " + signedDate + ", interest : " + joinedPartiesCount + ", collection : " + sCollectionsCount + ", install : " + installDate + ", time : " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE));
    }

    private static long updateCustomMetricOfInstalledDate(Context context, Calendar calendar) {
        long installDate = getDateAsIntLong(calendar, LanretraPreference.getInstalledDate(context));

        // Slot 4 holds the install day in the same yyyyMMdd encoding as the sign-in day.
        GoogleAnalyticsWrapper.setCustomMetric(context, 4, installDate); // installDate
        GoogleAnalyticsWrapper.setCustomDimension(context, 4, installDate + ""); // installDate

        return installDate;
    }

    private static long updateCustomMetricOfSignedDate(Context context, Calendar calendar) {
        Long signedDate = LanretraPreference.getSignedDate(context);

        long signInDate = getDateAsIntLong(calendar, signedDate);
        // A stored time of zero means no sign-in. The encoding is computed first and then replaced
        // by 0, so the metric reads 0 rather than the GMT-8 day of epoch zero. The comparison
        // unboxes signedDate.
        if (signedDate == 0) {
            signInDate = 0;
        }

        GoogleAnalyticsWrapper.setCustomMetric(context, 1, signInDate);
        GoogleAnalyticsWrapper.setCustomDimension(context, 1, signInDate + "");

        return signInDate;
    }

    /**
     * EventCategory and EventAction values are sent by their enum names, so renaming a constant
     * changes the reported data.
     */
    public enum EventCategory {
        AndroidSignUp, AndroidUserAction, AndroidInterest, AndroidViral, AndroidWriteNewCard
    }

    public enum EventAction {
        ButtonPressOneTime, ButtonPressMultiTime,
        SideMenuAction,
        PopupShow,
        CountNumber,
        SeeMessage,
    }

    /**
     * Each constant carries the label text sent to analytics, which can differ from its name;
     * SPJoinPartyMore, for instance, sends "SP Less Than 5 Interests".
     */
    public enum EventName {
        StartLanretra("Start Lanretra"),
        SignIn("Sign In"),

        SignUpFacebookButton("Sign Up Facebook Button"),
        SignUpGoogleButton("Sign Up Google Button"),
        SignUpTwitterButton("Sign Up Twitter Button"),

        SPSignedUp("SP Signed Up"),
        SPJoinedParties("SP Joined Parties"),
        SPFollowedCollections("SP Followed Collections"),
        SPInvitedFriends("SP Invited Friends"),

        SPLanretraFriends("SP Lanretra Friends"),
        SPFollowedCollectionsFriends("SP Followed Collections Friends"),
        SPFacebookNotConnected("SP Facebook Not Connected"),

        SPJoinPartyMore("SP Less Than 5 Interests"),
        SignUpRetry("Sign Up Retry"),

        SignUpFacebookAll("Sign Up Facebook All"),
        SignUpTwitterAll("Sign Up Twitter All"),
        SignUpGoogleAll("Sign Up Google All"),
        SignUpEmailAll("Sign Up Email All"),

        SignUpFacebookFailApp("Sign Up Facebook Fail App"),
        SignUpTwitterFailApp("Sign Up Twitter Fail App"),
        SignUpGoogleFailApp("Sign Up Google Fail App"),
        SignUpEmailFailApp("Sign Up Email Fail App"),

        SignUpFacebook("Sign Up Facebook"),
        SignUpTwitter("Sign Up Twitter"),
        SignUpGoogle("Sign Up Google"),
        SignUpEmail("Sign Up Email"),

        SignUpFacebookFailServerTimeout("Sign Up Facebook Fail Server Timeout"),
        SignUpTwitterFailServerTimeout("Sign Up Twitter Fail Server Timeout"),
        SignUpGoogleFailServerTimeout("Sign Up Google Fail Server Timeout"),
        SignUpEmailFailServerTimeout("Sign Up Email Fail Server Timeout"),

        SignUpFacebookFailServerError("Sign Up Facebook Fail Server Error"),
        SignUpTwitterFailServerError("Sign Up Twitter Fail Server Error"),
        SignUpGoogleFailServerError("Sign Up Google Fail Server Error"),
        SignUpEmailFailServerError("Sign Up Email Fail Server Error"),

        NaviOpen("Navi Open"),
        SPInviteFacebookFriends("SP Invite Facebook Friends"),
        InviteFacebookFriends("Invite Facebook Friends"),
        InviteKakaoTalkFriends("Invite KakaoTalk Friends"),

        CardLike("Card Like"),
        CardUnLike("Card UnLike"),
        CardClip("Card Clip"),
        CardNewClip("Card New Clip"),
        CardUnClip("Card UnClip"),
        CardComment("Card Comment"),
        CardShareFacebook("Card Share Facebook"),
        CardShareTwitter("Card Share Twitter"),
        CardShareKakaoTalk("Card Share KakaoTalk"),

        InterestJoin("Interest Join"),
        InterestUnJoin("Interest UnJoin"),
        InterestHistory("Interest History"),

        CollectionLike("Collection Like"),
        CollectionUnLike("Collection UnLike"),
        CollectionShare("Collection Share"),
        CollectionFollow("Collection Follow"),
        CollectionUnFollow("Collection UnFollow"),
        CollectionEdit("Collection Edit"),
        CollectionDelete("Collection Delete"),

        EndOnFeed("End Session on Feed"),
        EndOnInterest("End Session on Interest"),
        EndOnCollection("End Session on Collection"),

        RatingView("Rating Dialog View"),
        RatingYes("Rating Dialog Rate"),
        RatingLater("Rating Dialog Later"),
        RatingNo("Rating Dialog Reject"),

        Search("Search"),
        NoSearchResult("No Search Result"),
        AdminNotification("Admin Notification"),

        ShowYouTubePlayer("Show YouTube Player"),
        ShowNonYouTubePlayer("Show Non YouTube Player"),

        DenyFacebookReadPermission("Deny Facebook Read Permission"),
        AcceptFacebookPublishPermission("Accept Facebook Publish Permission"),

        HomeHeaderInterest("Home Header Interest_"),
        HomeListInterestView("Home List Interest View"),

        OpenInterestHeader("Open Header"),
        CloseInterestHeader("Close Header"),

        InterestInviteButton("Interest Invite Button"),
        InterestBannerInviteButton("Interest Banner Invite Button"),
        InterestInviteFacebook("Interest Invite Facebook"),
        InterestInviteFacebookDone("Interest Invite Facebook Done"),
        InterestInviteFacebookCancel("Interest Invite Facebook Cancel"),
        InterestInviteKakaotalk("Interest Invite Kakaotalk"),
        InterestInviteLinkCopy("Interest Invite Link Copy"),
        InterestInviteBannerShow("Interest Invite Banner Show"),

        InterestShareButton("Interest Share Button"),
        InterestBannerShareButton("Interest Banner Share Button"),
        InterestShareFacebook("Interest Share Facebook"),
        InterestShareKakaotalk("Interest Share Kakaotalk"),
        InterestShareLinkCopy("Interest Share Link Copy"),
        InterestShareBannerShow("Interest Share Banner Show"),

        NewCardActionStart("New Card Action Start"),
        SaveDraftPopupShow("Save Draft Popup Show"),
        SaveDraftPopupYes("Save Draft Popup Yes"),
        SaveDraftPopupNo("Save Draft Popup No"),

        PictureButton("Picture Button"),
        VideoButton("Video Button"),
        LinkButton("Link Button"),

        PictureDoneButton("Picture Done Button"),
        VideoDoneButton("Video Done Button"),
        LinkDoneButton("Link Done Button"),

        GoToPublishScreen("Go To Publish Screen"),
        NewCardAdded("New Card Added"),

        SortingTabOnInterest("Sorting Tab On Interest"),
        SortByRecommendedOnInterest("Sort By Recommended On Interest"),
        SortByCommentOnInterest("Sort By Comment On Interest"),
        SortByLikeOnInterest("Sort By Like On Interest"),
        SortByClipOnInterest("Sort By Clip On Interest"),
        SortByRecentOnInterest("Sort By Recent On Interest"),

        NoMoreCardOnFeed("No more card on Feed"),
        NoMoreCardOnInterest("No more card on Interest"),
        NoMoreCardOnCollection("No more card on Collection"),
        NoMoreCardOnExplore("No more card on Explore")
        ;

        private String mEventName;

        EventName(String name) {
            mEventName = name;
        }

        /**
         * Private, but still callable from the enclosing class's sendEvent, because nested members
         * share access with their outer class.
         */
        private String getEventName() {
            return mEventName;
        }
    }
}

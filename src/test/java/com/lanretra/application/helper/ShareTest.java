/*
 * Checks what the app hands to other apps when a card, a collection or an interest is shared, by
 * driving the main activity under Robolectric against the test API server. setUp starts the
 * server, signs up a user with a linked Facebook account, starts the app and registers three
 * plain-text share targets. Each test then picks a target from the screen's share menu or taps a
 * dialog button, and checks the started Intent, the Facebook dialog URI or the clipboard. The
 * interest tests first write the A/B group straight into the app's preferences, because the group
 * decides whether the header button shares or invites. tearDown finishes the activity and stops
 * the server, so every test starts from a fresh app.
 */
package com.lanretra.application.helper;

import static com.lanretra.test.StoreFixtures.linkFacebook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.lanretra.android.R;
import com.lanretra.application.common.LanretraUrl;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.activity_events.ShowCardEvent;
import com.lanretra.application.events.activity_events.ShowCollectionEvent;
import com.lanretra.application.events.activity_events.ShowFragmentEvent;
import com.lanretra.application.events.activity_events.ShowInterestEvent;
import com.lanretra.application.fragment_manager.LanretraFragmentType;
import com.lanretra.application.main.LanretraMainActivity;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.stub.api.ApiServer;
import com.lanretra.stub.api.Store;
import com.lanretra.test.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Sharing a card, a collection and an interest to Facebook, Twitter, KakaoTalk and other apps, and
 * inviting friends to an interest.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * The interest id the interest tests open; their assertions expect the server to name it
     * "Coffee", with the slug "coffee".
     */
    private static final int COFFEE = 5;

    private ApiServer mServer;
    private LanretraMainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // The order matters: the user must be in the server's store before linkFacebook looks it
        // up by name, and the link is made before startApp so it is already there when the app
        // starts.
        mServer = TestSupport.startServer();
        TestSupport.signUp("mark");
        linkFacebook(mServer.store(), mServer.store().userByName("mark"), "fb-token-mark");
        mActivity = TestSupport.startApp();
        // The targets are installed only after the activity exists, because installShareTarget
        // reaches the package manager through it; com.example.mail is the ordinary app whose
        // shares the tests expect to carry the generic "v" source tag.
        for (String app : new String[]{"com.facebook.katana", "com.twitter.android", "com.example.mail"}) {
            installShareTarget(app);
        }
    }

    @After
    public void tearDown() {
        TestSupport.finishMain();
        TestSupport.stopServer();
    }

    /** Installs an app that takes plain-text shares; its share screen is <package>.Share. */
    private void installShareTarget(String packageName) {
        // shareTo later finds the menu entry by this same "<package>.Share" string, so the two
        // must stay in step.
        ComponentName target = new ComponentName(packageName, packageName + ".Share");
        shadowOf(mActivity.getPackageManager()).addActivityIfNotPresent(target);
        // Implicit share Intents resolve against ACTION_SEND in the default category with a
        // text/plain type, so this filter is what lets the share provider list the activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The MIME type is a fixed, valid literal, so this checked exception is only rethrown
            // unchecked and callers need not declare it.
            throw new IllegalArgumentException(e);
        }
        // Registering the activity without the filter would leave it installed but never offered
        // for a share.
        shadowOf(mActivity.getPackageManager()).addIntentFilterForActivity(target, filter);
    }

    /**
     * Picks the app in the list of the screen's share button (its share action provider, in the
     * menu the screen inflates) and returns what the app then started.
     */
    private Intent shareTo(String packageName) {
        // A throwaway submenu is added and filled by the share action provider through
        // onPrepareSubMenu, as it would be when the user opens the share button.
        MenuBuilder menu = TestSupport.menu(mActivity);
        SubMenu targets = menu.addSubMenu("share");
        menu.findItem(R.id.menu_share).getActionProvider().onPrepareSubMenu(targets);
        // find returns null when no entry carries that title.
        MenuItem target = find(targets, packageName + ".Share");
        // Performing the item runs the provider's handling of the choice, which starts the chosen
        // app; getNextStartedActivity takes that Intent off Robolectric's queue, so each call sees
        // only its own share.
        menu.performItemAction(target, 0);
        return shadowOf(mActivity).getNextStartedActivity();
    }

    /** The item with that title, also among those under "see all". */
    private static MenuItem find(SubMenu menu, String title) {
        // A depth-first search: an item with a submenu is searched before the items that follow
        // it, because the provider can move targets under a "see all" entry. The first match wins.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            MenuItem found = item.hasSubMenu() ? find(item.getSubMenu(), title)
                    : title.equals(item.getTitle().toString()) ? item : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The part of that type (label, image, button) of a KakaoTalk link message (kakaolink://send?objs=...). */
    private static JSONObject kakaoPart(Intent intent, String type) throws Exception {
        // The test fails here unless the Intent carries a kakaolink URI; its "objs" query
        // parameter holds a JSON array of parts, each tagged by "objtype", and the first part of
        // the wanted type is returned.
        assertEquals("kakaolink", intent.getData().getScheme());
        JSONArray parts = new JSONArray(intent.getData().getQueryParameter("objs"));
        for (int i = 0; i < parts.length(); i++) {
            if (type.equals(parts.getJSONObject(i).getString("objtype"))) {
                return parts.getJSONObject(i);
            }
        }
        throw new AssertionError("no " + type + " in " + parts);
    }

    /** The app's preferences (LanretraPreference keeps them), for what no screen sets. */
    private static SharedPreferences preferences() throws Exception {
        // The getter runs first so that LanretraPreference has filled its static mPref field
        // before reflection reads it; get(null) works only because the field is static.
        LanretraPreference.getInterestShareInviteABTest(RuntimeEnvironment.getApplication());
        Field preferences = LanretraPreference.class.getDeclaredField("mPref");
        preferences.setAccessible(true);
        return (SharedPreferences) preferences.get(null);
    }

    /** Puts the user in the share (B) or invite (A) group of the interest A/B test. */
    private static void shareOrInviteGroup(LanretraPreference.ABTest group) throws Exception {
        // The group is stored as its enum ordinal under the A/B test key; commit writes it
        // synchronously, so it is already in place when the interest opens.
        preferences().edit().putInt(LanretraPreference.INTEREST_SHARE_INVITE_AB_TEST, group.ordinal()).commit();
    }

    /** Opens the interest as a tap on it does, and waits for its header's share button. */
    private View openInterest(int id) throws Exception {
        // Posts the event a tap would post, with null as its second argument. The wait covers both
        // the button's existence and its click listener, because a click before the listener is
        // set would do nothing.
        LanretraEventBus.getInstance().post(new ShowInterestEvent(id, null));
        TestSupport.waitForContent(mActivity, LanretraFragmentType.INTEREST_FRAME);
        TestSupport.waitUntil(() -> mActivity.findViewById(R.id.interest_header_share) != null
                && mActivity.findViewById(R.id.interest_header_share).hasOnClickListeners());
        return mActivity.findViewById(R.id.interest_header_share);
    }

    /** Opens the interest's share or invite dialog with the button and taps one of its buttons. */
    private void tapInDialog(View opener, String tag, int buttonId) throws Exception {
        opener.performClick();
        TestSupport.waitUntil(() -> mActivity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        // The dialog is found again by the same tag the wait just matched, so the cast assumes
        // that tag belongs to a DialogFragment.
        DialogFragment dialog = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(tag);
        dialog.getDialog().findViewById(buttonId).performClick();
        // Waiting for the fragment to go away keeps the next tapInDialog with the same tag from
        // finding this closing dialog instead of a new one.
        TestSupport.waitUntil(() -> mActivity.getSupportFragmentManager().findFragmentByTag(tag) == null);
    }

    @Test
    public void sharingAnInterestOnFacebookAndByItsLink() throws Exception {
        // Group B gives the header button the "Share" text and the "interest_share" dialog; group
        // A, in the next test, gives "Invite" and "interest_invite".
        shareOrInviteGroup(LanretraPreference.ABTest.B);
        TextView share = (TextView) openInterest(COFFEE);
        assertEquals("Share", share.getText().toString());

        tapInDialog(share, "interest_share", R.id.share_with_facebook_friends);
        Uri post = TestSupport.shownFacebookDialog();
        assertTrue(post.getPath().endsWith("/dialog/feed"));
        assertEquals("Coffee on Lanretra", post.getQueryParameter("name"));
        // The expected link comes from the app's own URL helper with these three values, so the
        // test follows any change to the referrer format.
        assertEquals(LanretraUrl.getDownloadUrlWithReferrer("facebook", "interest_share_banner", "coffee"),
                post.getQueryParameter("link"));

        // The same button opens the dialog a second time, which only works because tapInDialog
        // waited for the first dialog to close.
        tapInDialog(share, "interest_share", R.id.copy_link_to_clipboard);
        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Unlike the KakaoTalk link, the clipboard link carries no "?shsrc=" source tag.
        assertEquals("http://www.lanretra.net/interest/coffee", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void invitingFriendsToAnInterestByKakaoTalkAndFacebook() throws Exception {
        TestSupport.installKakaoTalk();
        shareOrInviteGroup(LanretraPreference.ABTest.A);
        TextView invite = (TextView) openInterest(COFFEE);
        assertEquals("Invite", invite.getText().toString());

        tapInDialog(invite, "interest_invite", R.id.share_with_kakaotalk_friends);
        Intent kakao = shadowOf(mActivity).getNextStartedActivity();
        // The label is the interest name, a blank line, the formatted invite message with the name
        // filled in twice, then the interest URL tagged with the KakaoTalk source "ka".
        assertEquals("Coffee\n\n" + mActivity.getString(R.string.kakao_share_message, "Coffee", "Coffee")
                + "\nhttp://www.lanretra.net/interest/coffee?shsrc=ka", kakaoPart(kakao, "label").getString("text"));
        assertEquals(320, kakaoPart(kakao, "image").getInt("width"));

        tapInDialog(invite, "interest_invite", R.id.share_with_facebook_friends);
        Uri request = TestSupport.shownFacebookDialog();
        // A Facebook invite opens the apprequests dialog, while a share opens the feed dialog.
        assertTrue(request.getPath().endsWith("/dialog/apprequests"));
        assertEquals(mActivity.getString(R.string.sns_invite_message, "Coffee", "Coffee"), request.getQueryParameter("message"));
    }

    @Test
    public void tenthVisitOfAnInterestShowsTheShareBanner() throws Exception {
        shareOrInviteGroup(LanretraPreference.ABTest.B);
        // Removing the last banner date and setting the view count to 9 makes this opening the
        // tenth visit with no earlier banner on record.
        preferences().edit().remove(LanretraPreference.LAST_INTEREST_BANNER_VIEW_DATE).commit();
        LanretraPreference.setInterestViewCount(mActivity, COFFEE, 9);
        openInterest(COFFEE);
        TestSupport.waitUntil(() -> mActivity.findViewById(R.id.interest_banner_button) != null
                && mActivity.findViewById(R.id.interest_banner_button).hasOnClickListeners());
        // The texts come from the Tag Manager container.
        assertEquals("Do your friends like Coffee too? Share it with them.",
                ((TextView) mActivity.findViewById(R.id.interest_banner_text)).getText().toString());
        // Showing the banner records a view date, so the value moves above zero.
        assertTrue(LanretraPreference.getLastInterestBannerViewDate(mActivity) > 0);

        tapInDialog(mActivity.findViewById(R.id.interest_banner_button), "interest_share", R.id.copy_link_to_clipboard);
        // Copying the link from the banner's dialog also marks the interest as shared.
        assertTrue(LanretraPreference.isInterestShared(mActivity, COFFEE));
        mActivity.findViewById(R.id.interest_banner_close).performClick();
        TestSupport.waitUntil(() -> mActivity.findViewById(R.id.interest_banner_button) == null);
    }

    @Test
    public void sharingACardToFacebookTwitterKakaoTalkAndOtherApps() throws Exception {
        TestSupport.installKakaoTalk();
        // KakaoTalk gets a share target as well, so it is listed in the share menu next to the
        // other apps.
        installShareTarget("com.kakao.talk");
        Store.Card card = new Store.Card();
        // The card is written under the store's monitor, which every test read and write of the
        // store also takes.
        synchronized (mServer.store()) {
            card.id = mServer.store().nextId();
            card.userId = mServer.store().userByName("mark").id;
            card.title = "Green tea";
            card.content = "Cold, with mint";
            card.languageCode = "en";
            card.createdAt = System.currentTimeMillis();
            mServer.store().cards.put(card.id, card);
        }
        // The wait covers both the card screen and the app's provider holding the card, since the
        // share text is built from its title and content.
        LanretraEventBus.getInstance().post(new ShowCardEvent(card.id, ShowFragmentEvent.Type.ADD));
        TestSupport.waitForContent(mActivity, LanretraFragmentType.CARD_SHOW);
        TestSupport.waitUntil(() -> mActivity.findViewById(R.id.card_show) != null && LanretraProvider.getCard(card.id) != null);
        String url = "http://www.lanretra.net/posts/" + card.id;

        Intent facebook = shareTo("com.facebook.katana");
        assertEquals("com.facebook.katana", facebook.getComponent().getPackageName());
        assertEquals(url + "?shsrc=fb", facebook.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Green tea " + url + " via @sharebot", shareTo("com.twitter.android").getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(url + "?shsrc=v", shareTo("com.example.mail").getStringExtra(Intent.EXTRA_TEXT));

        Intent kakao = shareTo("com.kakao.talk");
        assertEquals("Green tea\n\nCold, with mint\n" + url + "?shsrc=ka", kakaoPart(kakao, "label").getString("text"));
        assertEquals("lanretra_url=lanretra://cards/" + card.id,
                kakaoPart(kakao, "button").getJSONArray("action").getJSONObject(0).getString("execparam"));
    }

    @Test
    public void sharingACollectionTagsItsLinkWithTheApp() throws Exception {
        TestSupport.installKakaoTalk();
        installShareTarget("com.kakao.talk");
        Store.Collection collection = new Store.Collection();
        synchronized (mServer.store()) {
            collection.id = mServer.store().nextId();
            collection.userId = mServer.store().userByName("mark").id;
            collection.title = "Teas";
            // Over the summary's 100 characters until its line breaks fold into one space.
            collection.description = "Green, black and white teas, and how long each one steeps" + "\n".repeat(40) + "With mint.";
            mServer.store().collections.put(collection.id, collection);
        }
        LanretraEventBus.getInstance().post(new ShowCollectionEvent(collection.id, ShowFragmentEvent.Type.ADD));
        TestSupport.waitForContent(mActivity, LanretraFragmentType.FEED_COLLECTION);
        TestSupport.waitUntil(() -> mActivity.findViewById(R.id.collection_author) != null && LanretraProvider.getCollection(collection.id) != null);
        String url = "http://www.lanretra.net/collections/" + collection.id;

        // Collection links use the "cshsrc" parameter where card links use "shsrc".
        assertEquals(url + "?cshsrc=fb", shareTo("com.facebook.katana").getStringExtra(Intent.EXTRA_TEXT));
        // The Twitter text continues after the tagged URL and a space, so only its start is
        // compared.
        assertTrue(shareTo("com.twitter.android").getStringExtra(Intent.EXTRA_TEXT).startsWith("Teas " + url + "?cshsrc=tw "));
        assertEquals(url + "?cshsrc=v", shareTo("com.example.mail").getStringExtra(Intent.EXTRA_TEXT));
        // The raw description is 57 + 40 + 10 = 107 characters, which is over 100; with the 40
        // line breaks folded into one space it is 68. The expected label holds that whole folded
        // text, followed by "...".
        assertTrue(kakaoPart(shareTo("com.kakao.talk"), "label").getString("text")
                .startsWith("Teas\n\nGreen, black and white teas, and how long each one steeps With mint...."));
    }
}

/*
 * Robolectric tests of the settings screens reached from the side menu, run against the stub API
 * server. Each test signs a user in, opens a screen through openSetting, acts on its views, and
 * then checks both the views and the user's record in the server's Store. Store reads hold the
 * store's monitor, and user() and openGraph() take that same lock; because Java monitors are
 * reentrant, calling them inside an outer synchronized block is allowed. The Facebook tests answer
 * the activity's started Facebook login intent through Robolectric's shadow activity with a
 * cancelled result. One test builds the link requests directly, without a screen.
 */
package com.lanretra.application.setting;

import static com.lanretra.test.StoreFixtures.linkFacebook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.lanretra.android.R;
import com.lanretra.application.data.Language;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.fragment_manager.LanretraFragmentType;
import com.lanretra.application.helper.sns.ConnectToFacebookRequest;
import com.lanretra.application.helper.sns.ConnectToGooglePlusRequest;
import com.lanretra.application.helper.sns.ConnectToTwitterRequest;
import com.lanretra.application.main.LanretraMainActivity;
import com.lanretra.application.setting.notification.NotificationPreferenceJson;
import com.lanretra.stub.api.ApiServer;
import com.lanretra.stub.api.Store;
import com.lanretra.test.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;


/**
 * The settings screens, reached from the side menu: the default language, push notification
 * settings and linked social accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    /**
     * Kept so tests can read the store after the app's requests have changed it.
     */
    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.finishMain();
        TestSupport.stopServer();
    }

    /** Opens Settings from the side menu, then its entry with that id. */
    private static void openSetting(LanretraMainActivity activity, int entryId, LanretraFragmentType screen) throws Exception {
        TestSupport.tapSideMenu(activity, activity.getString(R.string.setting));
        TestSupport.waitForContent(activity, LanretraFragmentType.SETTINGS);
        // entryId must name a view on the SETTINGS screen. The wait then checks that the click led
        // to the expected screen type.
        activity.findViewById(entryId).performClick();
        TestSupport.waitForContent(activity, screen);
    }

    private Store.User user(String username) {
        // Holds the store's monitor while looking up the user. Callers that already hold it
        // re-enter the lock.
        synchronized (mServer.store()) {
            return mServer.store().userByName(username);
        }
    }

    private boolean openGraph(String username) {
        synchronized (mServer.store()) {
            return mServer.store().userByName(username).facebookOpenGraph;
        }
    }

    @Test
    public void choosingALanguageMakesItTheDefault() throws Exception {
        LanretraMainActivity activity = TestSupport.startSignedIn("alice");
        openSetting(activity, R.id.setting_language, LanretraFragmentType.SETTINGS_LANGUAGE);
        // Before the change, the side menu for the starting language lists the best collections
        // entry.
        String best = activity.getString(R.string.best_100_collections);
        assertTrue(TestSupport.sideMenuTitles(activity).contains(best));

        ListView list = (ListView) activity.findViewById(R.id.setting_language_list);
        // Finds the adapter item that is a Language with code "de" and clicks a freshly built row
        // view for it. This runs the row's own click handling rather than the list's item click.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Language && "de".equals(((Language) item).mCode)) {
                list.getAdapter().getView(i, null, list).performClick();
            }
        }
        // The preference is written on the click itself, before leaving the screen.
        assertEquals("de", LanretraPreference.getDefaultLanguageCode(activity));

        activity.onBackPressed();
        TestSupport.waitForContent(activity, LanretraFragmentType.SETTINGS);
        // The settings screen shows the chosen language by its display name.
        assertEquals("Deutsch", ((TextView) activity.findViewById(R.id.setting_current_language)).getText().toString());
        // The side menu is built again for the language: best collections are for English and Korean.
        TestSupport.waitUntil(() -> !TestSupport.sideMenuTitles(activity).contains(best));
    }

    @Test
    public void notificationChangesAreSavedOnLeavingTheScreen() throws Exception {
        LanretraMainActivity activity = TestSupport.startSignedIn("bobby");
        openSetting(activity, R.id.setting_notification, LanretraFragmentType.SETTINGS_NOTI);
        ListView list = (ListView) activity.findViewById(R.id.setting_notification_listview);
        TestSupport.waitUntil(() -> list.getVisibility() == View.VISIBLE);
        // Items follow the header views, so the first item sits at the header count. For example,
        // with one header, comments is at position 1 and likes at position 2.
        int comments = list.getHeaderViewsCount();
        int likes = comments + 1;
        NotificationPreferenceJson comment = (NotificationPreferenceJson) list.getItemAtPosition(comments);
        assertEquals("Comments on my cards", comment.display_name);
        assertTrue(comment.value);

        // Turns comments from true to false.
        list.performItemClick(null, comments, comments);
        // Turned off and on again: unchanged, so not sent.
        list.performItemClick(null, likes, likes);
        // The second click returns likes to its starting value.
        list.performItemClick(null, likes, likes);
        assertFalse(comment.value);
        synchronized (mServer.store()) {
            // Nothing reaches the server while the screen is open.
            assertTrue(user("bobby").preferences.isEmpty());
        }

        // Leaving the screen is what sends the changes.
        activity.onBackPressed();
        TestSupport.waitUntil(() -> {
            synchronized (mServer.store()) {
                return Boolean.FALSE.equals(user("bobby").preferences.get("comment"));
            }
        });
        synchronized (mServer.store()) {
            // Exactly one preference was sent: likes ended where it started, so only comment
            // changed.
            assertEquals(1, user("bobby").preferences.size());
        }
    }

    @Test
    public void unlinkingFacebookAsksFirstAndRemovesTheLink() throws Exception {
        LanretraMainActivity activity = TestSupport.startSignedIn("carl");
        // The link is added after sign-in but before the screen opens, so the linked-account list
        // that the screen loads includes it.
        linkFacebook(mServer.store(), user("carl"), "fb-token-carl");
        openSetting(activity, R.id.setting_link_accounts, LanretraFragmentType.SETTINGS_SOCIAL);
        TextView connected = (TextView) activity.findViewById(R.id.setting_link_accounts_facebook_connect);
        View connect = activity.findViewById(R.id.setting_link_accounts_connect_with_Facebook);
        // The server's list of linked accounts shows the link.
        TestSupport.waitUntil(() -> connected.getVisibility() == View.VISIBLE);
        assertTrue(connected.getText().toString().contains("carl on Facebook"));
        // While linked, the connect button is GONE and the linked label shows instead.
        assertEquals(View.GONE, connect.getVisibility());

        connected.performClick();
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Unlinking happens only after the dialog's positive button is pressed.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> {
            synchronized (mServer.store()) {
                return !user("carl").auths.containsKey("facebook");
            }
        });
        assertEquals(View.VISIBLE, connect.getVisibility());
        // After unlinking, the connect button returns and the activity-posting toggle is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.setting_link_accounts_facebook_activity).getVisibility());
    }

    @Test
    public void linkingAndUnlinkingGooglePlus() throws Exception {
        LanretraMainActivity activity = TestSupport.startSignedIn("hank");
        // Adds a Google account through TestSupport. The link test below expects this address to
        // be stored as the uid of the google_oauth2 auth.
        TestSupport.addGoogleAccount("hank@gmail.example");
        openSetting(activity, R.id.setting_link_accounts, LanretraFragmentType.SETTINGS_SOCIAL);
        View connected = activity.findViewById(R.id.setting_link_accounts_google_plus_connect);
        View connect = activity.findViewById(R.id.setting_link_accounts_connect_with_google_plus);
        TestSupport.waitUntil(() -> connect.getVisibility() == View.VISIBLE);

        // The wait then checks that the linked view appears, and the store holds the account
        // address as uid.
        connect.performClick();
        TestSupport.waitUntil(() -> connected.getVisibility() == View.VISIBLE);
        synchronized (mServer.store()) {
            assertEquals("hank@gmail.example", user("hank").auths.get("google_oauth2").uid);
        }

        connected.performClick();
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> {
            synchronized (mServer.store()) {
                return !user("hank").auths.containsKey("google_oauth2");
            }
        });
        // As with Facebook, the connect button comes back once the store no longer has the link.
        assertEquals(View.VISIBLE, connect.getVisibility());
    }

    /** Linking an account sends its token in the form body, out of the URL that logs keep. */
    @Test
    public void linkingSendsTheAccountTokenInTheBody() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Stores the tokens that the request factories read. The null second argument only builds
        // each request; nothing is sent.
        LanretraPreference.setFbAccessToken(app, "fb-token", 0);
        LanretraPreference.setTwitterToken(app, "tw-token");
        LanretraPreference.setGpToken(app, "gp-token");
        Request<?>[] requests = {ConnectToFacebookRequest.newRequest(app, null),
                ConnectToTwitterRequest.newRequest(app, null), ConnectToGooglePlusRequest.newRequest(app, null)};
        String[] tokens = {"fb-token", "tw-token", "gp-token"};
        for (int i = 0; i < tokens.length; i++) {
            // The URL is the failure message, so a failed check shows where the token leaked.
            assertFalse(requests[i].getUrl(), requests[i].getUrl().contains(tokens[i]));
            // The body is form-encoded, so the key ending in "[token]" appears percent-encoded as
            // "%5Btoken%5D".
            assertTrue(new String(requests[i].getBody()).contains("%5Btoken%5D=" + tokens[i]));
        }
    }

    @Test
    public void linkingFacebookOpensFacebookSignInAndBackingOutOfItShowsWhy() throws Exception {
        LanretraMainActivity activity = TestSupport.startSignedIn("dora");
        openSetting(activity, R.id.setting_link_accounts, LanretraFragmentType.SETTINGS_SOCIAL);
        activity.findViewById(R.id.setting_link_accounts_connect_with_Facebook).performClick();

        // Facebook's sign-in screen can't sign in here; the user leaves it.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // The link click must start Facebook's LoginActivity for a result.
        assertEquals("com.facebook.LoginActivity", login.intent.getComponent().getClassName());
        // A cancelled result, as if the user backed out of Facebook's screen.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        TestSupport.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("error dialog") != null);
        Fragment error = activity.getSupportFragmentManager().findFragmentByTag("error dialog");
        // The "error dialog" fragment carries its title in its arguments. Here the title is
        // "Facebook".
        assertEquals("Facebook", error.getArguments().getString("title"));
        synchronized (mServer.store()) {
            // A cancelled login saves no auth for the user.
            assertTrue(user("dora").auths.isEmpty());
        }
    }

    @Test
    public void postingActivityToFacebookNeedsThePublishPermission() throws Exception {
        LanretraMainActivity activity = TestSupport.startSignedIn("emma");
        linkFacebook(mServer.store(), user("emma"), "fb-token-emma");
        // A session with read permissions only, so posting needs more.
        TestSupport.openFacebookSession("fb-token-emma", "email", "user_friends");
        openSetting(activity, R.id.setting_link_accounts, LanretraFragmentType.SETTINGS_SOCIAL);
        View post = activity.findViewById(R.id.setting_link_accounts_facebook_activity);
        TestSupport.waitUntil(() -> post.getVisibility() == View.VISIBLE);
        // The toggle starts off because the user's openGraph flag is off.
        assertFalse(post.isSelected());

        // Without the permission Facebook is asked for it; the user declines.
        post.performClick();
        // Without publish_actions, the click asks Facebook for it through LoginActivity.
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.facebook.LoginActivity", ask.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        TestSupport.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("error dialog") != null);
        // A declined request leaves the toggle off.
        assertFalse(post.isSelected());

        // Granted on Facebook's side, it is turned on and saved, then off again.
        TestSupport.openFacebookSession("fb-token-emma", "email", "user_friends", "publish_actions");
        post.performClick();
        // Turning it on must both select the view and set facebookOpenGraph in the store.
        TestSupport.waitUntil(() -> post.isSelected() && openGraph("emma"));
        post.performClick();
        // Turning it off clears both again.
        TestSupport.waitUntil(() -> !post.isSelected() && !openGraph("emma"));
    }
}

/*
 * Launches the main activity under Robolectric against a test API server started for each test,
 * and checks where each start leads: the sign-start screen when signed out or when the saved token
 * is refused, the unfinished sign-up process, or the home screen with its side menu. It also
 * checks the screens that incoming intents choose. Most tests save a session through signedInUser
 * before launching. Some first change the server's store (maintenance flag, app update version, a
 * revoked token) or stop the server, to steer what the start does. tearDown finishes the main
 * activity before stopping the server.
 */
package com.lanretra.application.main;

import static com.lanretra.test.StoreFixtures.collection;
import static com.lanretra.test.StoreFixtures.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;

import com.facebook.Session;
import com.lanretra.android.R;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.fragment_manager.LanretraFragmentType;
import com.lanretra.application.json.AuthJson;
import com.lanretra.application.rating.RateDialogFragment;
import com.lanretra.application.sign.LanretraSignStartActivity;
import com.lanretra.application.sign.up.process.LanretraSignUpProcessActivity;
import com.lanretra.stub.api.ApiServer;
import com.lanretra.stub.api.Store;
import com.lanretra.test.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The launcher: where a start lands, the home screen and side menu it shows, and the screens that
 * links, notifications and sign-out lead to.
 */
@RunWith(RobolectricTestRunner.class)
public class LanretraMainActivityTest {
    /**
     * Used for saved preferences, the package manager and the shadow's queue of started
     * activities.
     */
    private Application mApp;
    /**
     * The store of this server is read and written by its own threads, so every test access to it
     * below holds the store's monitor.
     */
    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        // The main activity is finished first, while the server it may still be calling is up.
        TestSupport.finishMain();
        TestSupport.stopServer();
    }

    /** A user of the stand-in whose session the app has saved. */
    private Store.User signedInUser(String name) {
        // Creates the user in the server's store; the id and token copied below are what the
        // server will check.
        Store.User user = user(mServer.store(), name);
        AuthJson auth = new AuthJson();
        auth.id = user.id;
        auth.username = name;
        auth.token = user.token;
        // Saved as the current session, so the next launch starts signed in as this user.
        LanretraInstanceData.setAuth(auth);
        // Returned so a test can change its token or watch its mobileKey on the server side.
        return user;
    }

    private void assertSignStartIsNext(final LanretraMainActivity activity) throws Exception {
        // The main activity decides where to go after it starts, so the test polls until it is
        // finishing before reading what it started.
        TestSupport.waitUntil(() -> activity.isFinishing());
        // getNextStartedActivity takes the entry off the shadow's queue, so each start can be read
        // only once.
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertEquals(LanretraSignStartActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signedOutStartLandsOnSignStart() throws Exception {
        // Confirms the manifest's launcher entry is the main activity, so TestSupport.launch
        // exercises the real entry point.
        Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        assertEquals(LanretraMainActivity.class.getName(), launcher.getComponent().getClassName());
        assertSignStartIsNext(TestSupport.launch());
    }

    @Test
    public void signedInStartShowsHomeAndSideMenu() throws Exception {
        signedInUser("dana");
        final LanretraMainActivity activity = TestSupport.launch();
        TestSupport.waitForContent(activity, LanretraFragmentType.HOME);

        assertEquals("dana", TestSupport.sideMenuTitles(activity).get(0));
        TestSupport.tapSideMenu(activity, activity.getString(R.string.setting));
        TestSupport.waitForContent(activity, LanretraFragmentType.SETTINGS);
    }

    @Test
    public void refusedSessionGoesToSignStart() throws Exception {
        // The token is changed in the store after the session was saved, so the saved token no
        // longer matches and the server refuses it; the saved user is then expected to be cleared.
        signedInUser("erin").token = "revoked";
        assertSignStartIsNext(TestSupport.launch());
        assertEquals(null, LanretraInstanceData.getCurrentUser(mApp));
    }

    @Test
    public void signUpLeftHalfwayGoesOn() throws Exception {
        signedInUser("mona");
        // With a valid session, this flag makes the start resume the sign-up process instead of
        // showing home.
        LanretraPreference.setIsSignUpProcessing(mApp, true);
        final LanretraMainActivity activity = TestSupport.launch();
        TestSupport.waitUntil(() -> activity.isFinishing());
        assertEquals(LanretraSignUpProcessActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startUnderMaintenanceShowsTheMessage() throws Exception {
        signedInUser("mia");
        synchronized (mServer.store()) {
            mServer.store().maintenance = true;
        }
        LanretraMainActivity activity = TestSupport.launch();
        // Maintenance is shown as an error, yet the saved session is kept.
        assertEquals(activity.getString(R.string.system_maintenance_message), TestSupport.shownError(activity));
        assertEquals("mia", LanretraInstanceData.getCurrentUsername(mApp));
    }

    @Test
    public void startWithoutTheServerKeepsTheSavedSession() throws Exception {
        signedInUser("nina");
        // Stopped before launch, so no request gets an answer; home still shows and the saved name
        // is kept, meaning a failed network does not sign the user out.
        mServer.stop();
        LanretraMainActivity activity = TestSupport.launch();
        TestSupport.waitForContent(activity, LanretraFragmentType.HOME);
        assertEquals("nina", LanretraInstanceData.getCurrentUsername(mApp));
    }

    @Test
    public void signOutFromSettings() throws Exception {
        final Store.User fred = signedInUser("fred");
        LanretraMainActivity activity = TestSupport.launch();
        TestSupport.waitForContent(activity, LanretraFragmentType.HOME);
        // Push registration has given the server this device's key; Fred is signed in to Facebook too.
        TestSupport.waitUntil(() -> {
            synchronized (mServer.store()) {
                // The key must be set before sign-out, so that the later wait for null shows that
                // sign-out removed it.
                return fred.mobileKey != null;
            }
        });
        // An open Facebook session lets the test check that sign-out closes it as well.
        TestSupport.openFacebookSession("fb-token", "email");

        TestSupport.tapSideMenu(activity, activity.getString(R.string.setting));
        TestSupport.waitForContent(activity, LanretraFragmentType.SETTINGS);
        // Clicks the sign-out entry inside the settings fragment's own view.
        activity.getLanretraFragmentManager().getContentFragment().getView().findViewById(R.id.setting_signout).performClick();

        assertSignStartIsNext(activity);
        assertEquals(null, LanretraInstanceData.getCurrentUser(mApp));
        assertEquals(null, Session.getActiveSession());
        // Polled, because the key is cleared only once the server has handled the sign-out
        // request.
        TestSupport.waitUntil(() -> {
            synchronized (mServer.store()) {
                return fred.mobileKey == null;
            }
        });
    }

    @Test
    public void notificationOpensItsCollection() throws Exception {
        Store.User user = signedInUser("gail");
        Store.Collection collection = collection(mServer.store(), user, "Tea");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("lanretra://collections/" + collection.id));
        // Together, the collection URI and this notification type are expected to open that
        // collection's feed, with its id passed as the fragment's collection_id argument.
        intent.putExtra("notification_type", "collection_follow");
        LanretraMainActivity activity = TestSupport.startMain(intent);
        TestSupport.waitForContent(activity, LanretraFragmentType.FEED_COLLECTION);
        assertEquals(collection.id, activity.getLanretraFragmentManager().getContentFragment().getArguments().getInt("collection_id"));
    }

    @Test
    public void webviewLinkOpensTheWebView() throws Exception {
        signedInUser("hank");
        // A view intent with the webview: scheme, wrapping an http link.
        LanretraMainActivity activity = TestSupport.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("webview:http://video.example/v/1")));
        TestSupport.waitForContent(activity, LanretraFragmentType.WEB_VIEW);
        // The web view is given the link through the app's redirect address (ActivityEventDispatcher.onShowWebView).
        String shown = activity.getLanretraFragmentManager().getContentFragment().getArguments().getString("url");
        // The fragment's url argument is the redirect address; its url query parameter carries the
        // original link.
        assertEquals("http://video.example/v/1", Uri.parse(shown).getQueryParameter("url"));
    }

    @Test
    public void sharedContentOpensLanretraIt() throws Exception {
        signedInUser("iris");
        // A plain-text share is expected to open the LANRETRA_IT screen, with the shared text as
        // its argument.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, "Green tea, cold");
        LanretraMainActivity activity = TestSupport.startMain(share);
        TestSupport.waitForContent(activity, LanretraFragmentType.LANRETRA_IT);
        assertEquals("Green tea, cold", activity.getLanretraFragmentManager().getContentFragment().getArguments()
                .getString(Intent.EXTRA_TEXT));
    }

    @Test
    public void newerVersionOffersTheUpdate() throws Exception {
        // mAppUpdateChecked is static, so its value can carry over between tests in the same
        // process. It is reset here so this launch checks for an update.
        Field checked = LanretraInstanceData.class.getDeclaredField("mAppUpdateChecked");
        checked.setAccessible(true);
        checked.setBoolean(null, false);
        synchronized (mServer.store()) {
            // The test expects version 2 to be newer than the running app, which makes the update
            // dialog appear.
            mServer.store().data.app_update.current_version = 2;
        }
        signedInUser("jack");
        final LanretraMainActivity activity = TestSupport.launch();
        TestSupport.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("app_update") != null);
        DialogFragment update = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("app_update");
        // The fragment is found before its dialog is built, so the test waits for the dialog too.
        TestSupport.waitUntil(() -> update.getDialog() != null);
        // "Update" opens the store page and leaves the app.
        ((AlertDialog) update.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> activity.isFinishing());
        // The store page is addressed by the app's package id.
        assertEquals(Uri.parse("market://details?id=com.lanretra.android"), shadowOf(mApp).getNextStartedActivity().getData());
    }

    @Test
    public void tenthRunAfterAWeekAsksForARating() throws Exception {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=dummy"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        // Registers an activity for market view intents, so such an intent resolves in this test.
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(market, store);
        // Installed eight days ago: more than a week.
        LanretraPreference.setInstalledDate(mApp, System.currentTimeMillis() - 8 * 24 * 60 * 60 * 1000L);
        // Raises the saved run count to the first value that is 8 mod 10 (from 0 it stops at 8);
        // the test expects this launch to count as a tenth run.
        while (LanretraPreference.getRunCount(mApp) % 10 != 8) {
            LanretraPreference.incRunCount(mApp);
        }
        signedInUser("lena");
        final LanretraMainActivity activity = TestSupport.launch();
        TestSupport.waitUntil(() -> activity.getSupportFragmentManager()
                .findFragmentByTag(RateDialogFragment.class.getSimpleName()) != null);

        // "No thanks": the next tenth run does not ask again.
        DialogFragment rate = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(RateDialogFragment.class.getSimpleName());
        TestSupport.waitUntil(() -> rate.getDialog() != null);
        rate.getDialog().findViewById(R.id.btn_cancel).performClick();
        // Finishing here ends the first run before the counter is advanced for the second launch.
        TestSupport.finishMain();
        // Nine increments here, plus the launch's own count, bring the counter to the next tenth
        // run, ten past the one that asked.
        for (int i = 0; i < 9; i++) {
            LanretraPreference.incRunCount(mApp);
        }
        final LanretraMainActivity again = TestSupport.launch();
        TestSupport.waitForContent(again, LanretraFragmentType.HOME);
        // After "No thanks", no rating fragment is added even on a tenth run.
        assertEquals(null, again.getSupportFragmentManager().findFragmentByTag(RateDialogFragment.class.getSimpleName()));
    }

    @Test
    public void backOnTheHomeScreenAsksBeforeLeaving() throws Exception {
        signedInUser("kate");
        LanretraMainActivity activity = TestSupport.launch();
        TestSupport.waitForContent(activity, LanretraFragmentType.HOME);
        // The first back press on home only asks and leaves the activity open; the second one
        // finishes it.
        activity.onBackPressed();
        assertTrue(!activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

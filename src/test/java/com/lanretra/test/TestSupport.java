package com.lanretra.test;

import android.app.Application;
import java.util.List;
import java.util.ArrayList;
import static org.junit.Assert.assertEquals;
import com.lanretra.application.sign.LanretraSignStartActivity;
import android.widget.TextView;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.DialogFragment;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanretra.android.R;
import com.lanretra.application.common.LanretraInitializer;
import com.lanretra.application.fragment_manager.LanretraFragmentManager;
import com.lanretra.application.fragment_manager.LanretraFragmentType;
import com.lanretra.application.interest.InterestFrameFragment;
import com.lanretra.application.main.LanretraMainActivity;
import com.lanretra.application.main.side_menu.item.SideItem;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.data_provider.LanretraTableReset;
import com.lanretra.application.json.AuthJson;
import com.lanretra.application.service.LanretraService;
import com.lanretra.application.sign.up.SignUpParam;
import com.lanretra.application.sign.up.SignUpRequest;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.LanretraVolley;
import com.lanretra.stub.api.ApiServer;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * What the tests share: the API stand-in on this machine with the app's own server setting
 * pointed at it, and waiting for the app's background work to come back to the main thread.
 */
public final class TestSupport {
    /** The password of the users that {@link #signUp} makes. */
    public static final String PASSWORD = "secret1";
    private static ApiServer sServer;
    private static ActivityController<LanretraMainActivity> sMain;
    private static final List<ActivityController<? extends Activity>> sStarted = new ArrayList<>();

    private TestSupport() {
    }

    /** Starts a fresh API stand-in and sets the app to its local server, as the test layout's "local" button does. */
    public static ApiServer startServer() throws Exception {
        // Only a server left by an earlier test goes: the queues are this test's application's own.
        if (sServer != null) {
            sServer.stop();
        }
        sServer = ApiServer.start();
        Context context = RuntimeEnvironment.getApplication();
        LanretraPreference.setMode(context, LanretraPreference.MODE_LOCAL);
        LanretraInstanceData.loadCurrentConnectedServerPreference(context);
        return sServer;
    }

    /** Stops the stand-in and the app's request queues of this test. */
    public static void stopServer() {
        if (LanretraVolley.getQueue() != null) {
            LanretraVolley.getQueue().stop();
            LanretraVolley.getHomeQueue().stop();
        }
        if (sServer != null) {
            sServer.stop();
            sServer = null;
        }
    }

    /**
     * Runs the main looper until the condition holds, failing after thirty seconds; the app's clock
     * moves on with the time waited, so its animations and delayed posts run.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 30 s");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Signs a new user up by e-mail through the app's own SignUpRequest; the app then holds them
     * as its current user.
     */
    public static AuthJson signUp(String username) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LanretraInstanceData.clearInstanceData();
        SignUpParam param = new SignUpParam.EmailBuilder(context, username, username + "@example.com", PASSWORD).create();
        Answer<AuthJson> answer = new Answer<AuthJson>();
        LanretraService.getLanretraService().request(SignUpRequest.newRequest(context, param, answer));
        return answer.await().response;
    }

    /**
     * Signs a new user up and starts the app from its launcher, as a user who opens it again does,
     * and waits for the home screen. {@link #finishMain} ends it.
     */
    public static LanretraMainActivity startSignedIn(String username) throws Exception {
        // The lists an earlier test's user loaded go, as signing out clears them, and so do the
        // users it cached; the preferences outlive earlier tests of the JVM, so the content
        // language is set back to English.
        LanretraProvider.clearFilteredLists();
        LanretraTableReset.clearUsers();
        LanretraPreference.setDefaultLanguage(RuntimeEnvironment.getApplication(), "en", "English");
        signUp(username);
        return startApp();
    }

    /**
     * Starts the app from its launcher for the user it holds (the one {@link #signUp} made), as a
     * user who opens it again does, and waits for the home screen. {@link #finishMain} ends it.
     */
    public static LanretraMainActivity startApp() throws Exception {
        // As a finished sign-up leaves it (showDashboard); the app's preferences outlive a test.
        LanretraPreference.setIsSignUpProcessing(RuntimeEnvironment.getApplication(), false);
        LanretraMainActivity activity = launch();
        waitForContent(activity, LanretraFragmentType.HOME);
        return activity;
    }

    /** Starts the app from its launcher, as a user who opens it does. {@link #finishMain} ends it. */
    public static LanretraMainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        return startMain(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Starts the app from its launcher with no one signed in, and returns the start screen it hands
     * over to. {@link #finishMain} ends them.
     */
    public static LanretraSignStartActivity startSignedOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LanretraPreference.clearAuth(app);
        LanretraInstanceData.clearInstanceData();
        launch();
        return next(LanretraSignStartActivity.class);
    }

    /**
     * Waits for the app to start an activity, which must be of that type, and takes it to resumed.
     * {@link #finishMain} ends it.
     */
    public static <T extends Activity> T next(Class<T> type) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        sStarted.add(controller);
        return controller.get();
    }

    /** Waits for the activity's error dialog (ShowErrorDialogEvent) and returns its message. */
    public static String shownError(FragmentActivity activity) throws Exception {
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("error dialog") != null);
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("error dialog")).getDialog();
        return ((TextView) ((ViewGroup) dialog.findViewById(R.id.content_wrapper)).getChildAt(0)).getText().toString();
    }

    /**
     * Starts the main activity with the intent the system gives it (the launcher, a tapped
     * notification, another app's share); it resumes the saved session. {@link #finishMain} ends it.
     */
    public static LanretraMainActivity startMain(Intent intent) {
        LanretraInitializer.releaseLanretra();
        sMain = Robolectric.buildActivity(LanretraMainActivity.class, intent).setup();
        return sMain.get();
    }

    /** Hands the running main activity an intent, as the system does to its single task (a tapped notification). */
    public static void newIntent(Intent intent) {
        sMain.newIntent(intent);
    }

    /**
     * Stops the main activity that {@link #startSignedIn} or {@link #startSignedOut} started and the
     * activities {@link #next} started, so they leave the app's event bus.
     * A second of the app's time runs first: work it delayed (such as the end of a tapped button's
     * lockout in ClickableHelper's statics) would otherwise be dropped with the looper and stay
     * for the next test.
     */
    public static void finishMain() {
        if (sMain != null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            sMain.pause().stop().destroy();
            sMain = null;
        }
        for (ActivityController<? extends Activity> controller : sStarted) {
            controller.pause().stop().destroy();
        }
        sStarted.clear();
    }

    /**
     * Runs the main looper until the main activity shows a screen of that type, and on past its
     * enter animation (the screen draws its content after it).
     */
    public static void waitForContent(LanretraMainActivity activity, LanretraFragmentType type) throws Exception {
        waitUntil(() -> activity.getLanretraFragmentManager().getContentFragmentType() == type);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * Runs the main looper until the main activity's top screen is of that class (for screens
     * that the fragment manager reports no type for), and on past its enter animation.
     */
    public static <T> T waitForScreen(LanretraMainActivity activity, Class<T> screen) throws Exception {
        waitUntil(() -> screen.isInstance(activity.getLanretraFragmentManager().getContentFragment()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return screen.cast(activity.getLanretraFragmentManager().getContentFragment());
    }

    /**
     * Opens an interest as a user finds one: Home's "discover more" cell, then the interest of that
     * title in the discover grid; waits for its header and tabs.
     */
    public static InterestFrameFragment openDiscoveredInterest(LanretraMainActivity activity, String title) throws Exception {
        LanretraFragmentManager screens = activity.getLanretraFragmentManager();
        waitUntil(() -> screens.getContentFragment().getView().findViewById(R.id.last_cover) != null);
        screens.getContentFragment().getView().findViewById(R.id.last_cover).performClick();
        waitForContent(activity, LanretraFragmentType.DISCOVER_INTERESTS);
        waitUntil(() -> discoveredInterest(activity, title) != null);
        discoveredInterest(activity, title).findViewById(R.id.interest_item_selector).performClick();
        InterestFrameFragment frame = waitForScreen(activity, InterestFrameFragment.class);
        waitUntil(() -> frame.getView().findViewById(R.id.content_pager) != null
                && title.equals(((TextView) frame.getView().findViewById(R.id.interest_header_title)).getText().toString()));
        return frame;
    }

    /** The cell of the interest of that title in the discover grid on screen, or null. */
    public static View discoveredInterest(LanretraMainActivity activity, String title) {
        ViewGroup grid = (ViewGroup) activity.getLanretraFragmentManager().getContentFragment().getView()
                .findViewById(R.id.home_collection_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView cellTitle = (TextView) grid.getChildAt(i).findViewById(R.id.title);
            if (cellTitle != null && title.equals(cellTitle.getText().toString())) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    /** The titles of the cards a card list shows, top to bottom. */
    public static List<String> cardTitles(ListView list) {
        List<String> titles = new ArrayList<String>();
        ListAdapter cards = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < cards.getCount(); i++) {
            titles.add(LanretraProvider.getCard((int) cards.getItemId(i)).title);
        }
        return titles;
    }

    /** Taps the side menu's row with that title, as a user does with the drawer open. */
    public static void tapSideMenu(LanretraMainActivity activity, String title) {
        activity.getDrawerLayout().openDrawer(Gravity.LEFT);
        ListView sideMenu = (ListView) activity.findViewById(R.id.side_menu);
        for (int i = 0; i < sideMenu.getAdapter().getCount(); i++) {
            if (title.equals(((SideItem) sideMenu.getAdapter().getItem(i)).getTitle())) {
                sideMenu.performItemClick(null, i, i);
                return;
            }
        }
        fail("no side menu row " + title);
    }

    /**
     * Opens a Facebook session through the Facebook SDK from an access token with these
     * permissions, as Facebook's sign-in leaves it: Facebook's sign-in screens and servers can't
     * be reached here, so tests of Facebook jobs start behind them.
     */
    public static Session openFacebookSession(String token, String... permissions) {
        return Session.openActiveSessionWithAccessToken(RuntimeEnvironment.getApplication(),
                AccessToken.createFromExistingAccessToken(token, null, null, AccessTokenSource.WEB_VIEW,
                        Arrays.asList(permissions)), null);
    }

    /**
     * The address that the Facebook dialog on show (an app request, a feed post) opens: Facebook's
     * page, where the job leaves this machine.
     */
    public static Uri shownFacebookDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WebDialog);
        return Uri.parse(shadowOf(findWebView(dialog.getWindow().getDecorView())).getLastLoadedUrl());
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Installs a KakaoTalk: an app that opens kakaolink: links, for the app's KakaoTalk buttons.
     */
    public static void installKakaoTalk() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        ComponentName talk = new ComponentName("com.kakao.talk", "com.kakao.talk.activity.TalkActivity");
        packageManager.addActivityIfNotPresent(talk);
        IntentFilter links = new IntentFilter();
        links.addAction(Intent.ACTION_VIEW);
        links.addAction(Intent.ACTION_SEND);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("kakaolink");
        packageManager.addIntentFilterForActivity(talk, links);
    }

    /** The handler a test gives a request: keeps the answer or the error the app hands on. */
    public static class Answer<T> extends APIResponseHandler<T> {
        public T response;
        public VolleyError error;
        private boolean mDone;

        @Override
        public void onResponse(T response) {
            this.response = response;
            mDone = true;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            this.error = error;
            mDone = true;
        }

        /** Runs the main looper until the answer or the error is in. */
        public Answer<T> await() throws Exception {
            waitUntil(() -> mDone);
            return this;
        }
    }
}

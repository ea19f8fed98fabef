package com.lanretra.test;

import android.app.Application;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.common.LanretraInitializer;
import com.lanretra.application.fragment_manager.LanretraFragmentManager;
import com.lanretra.application.fragment_manager.LanretraFragmentType;
import com.lanretra.application.interest.InterestFrameFragment;
import com.lanretra.application.main.LanretraMainActivity;
import com.lanretra.application.main.side_menu.item.SideItem;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.VolleyError;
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
import java.util.ArrayList;
import java.util.List;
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

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 10 s");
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
        LanretraInitializer.releaseLanretra();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        sMain = Robolectric.buildActivity(LanretraMainActivity.class, launcher).setup();
        waitForContent(sMain.get(), LanretraFragmentType.HOME);
        return sMain.get();
    }

    /** Stops the main activity that {@link #startSignedIn} started, so it leaves the app's event bus. */
    public static void finishMain() {
        if (sMain != null) {
            sMain.pause().stop().destroy();
            sMain = null;
        }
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

package com.lanretra.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.huewu.pla.lib.internal.PLA_AbsListView;
import com.lanretra.android.R;
import com.lanretra.application.card.CardShowFragment;
import com.lanretra.application.common.LanretraInitializer;
import com.lanretra.application.common.SPPendingJob;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.data_provider.LanretraTableReset;
import com.lanretra.application.fragment_manager.LanretraFragmentManager;
import com.lanretra.application.fragment_manager.LanretraFragmentType;
import com.lanretra.application.interest.InterestFrameFragment;
import com.lanretra.application.json.AuthJson;
import com.lanretra.application.json.CardJson;
import com.lanretra.application.main.LanretraMainActivity;
import com.lanretra.application.main.side_menu.item.CounterSideItem;
import com.lanretra.application.main.side_menu.item.SideItem;
import com.lanretra.application.service.LanretraService;
import com.lanretra.application.sign.LanretraSignStartActivity;
import com.lanretra.application.sign.up.SignUpParam;
import com.lanretra.application.sign.up.SignUpRequest;
import com.lanretra.application.user.UserFeedFragment;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.LanretraVolley;
import com.lanretra.stub.api.ApiServer;
import com.lanretra.stub.api.Store;

import org.holoeverywhere.widget.GridView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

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

    /**
     * Starts a fresh API stand-in and sets the app to its local server, as the test layout's "local"
     * button does. What the app keeps in statics, which outlive a test in the same JVM, starts
     * over as on a new install: its preferences (LanretraPreference holds the first test's), the
     * signed-in user, the lists and users it cached, the sign-up's pending picks and the Facebook
     * session.
     */
    public static ApiServer startServer() throws Exception {
        // Only a server left by an earlier test goes: the queues are this test's application's own.
        if (sServer != null) {
            sServer.stop();
        }
        Field preferences = LanretraPreference.class.getDeclaredField("mPref");
        preferences.setAccessible(true);
        preferences.set(null, null);
        LanretraInstanceData.clearInstanceData();
        LanretraProvider.clearFilteredLists();
        LanretraTableReset.clearUsers();
        SPPendingJob.destory();
        Session.setActiveSession(null);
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
        signUp(username);
        return startApp();
    }

    /**
     * Starts the app from its launcher for the user it holds (the one {@link #signUp} made), as a
     * user who opens it again does, and waits for the home screen. {@link #finishMain} ends it.
     */
    public static LanretraMainActivity startApp() throws Exception {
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

    /** Stops the main activity, as a user who leaves the app does, runs the step, and brings it back. */
    public static void whileAway(Callable<?> step) throws Exception {
        sMain.pause().stop();
        step.call();
        sMain.restart().resume();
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
            settle();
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

    /** Taps the "discover more" cell of Home's interests and waits for the discover grid. */
    public static void openDiscoverInterests(LanretraMainActivity activity) throws Exception {
        LanretraFragmentManager screens = activity.getLanretraFragmentManager();
        waitUntil(() -> screens.getContentFragment().getView().findViewById(R.id.last_cover) != null);
        screens.getContentFragment().getView().findViewById(R.id.last_cover).performClick();
        waitForContent(activity, LanretraFragmentType.DISCOVER_INTERESTS);
    }

    /**
     * Opens an interest as a user finds one: Home's "discover more" cell, then the interest of that
     * title in the discover grid; waits for the server's answer to build its header and tabs (the
     * screen shows the grid's copy of the interest before), then for them to be laid out.
     */
    public static InterestFrameFragment openDiscoveredInterest(LanretraMainActivity activity, String title) throws Exception {
        openDiscoverInterests(activity);
        waitUntil(() -> discoveredInterest(activity, title) != null);
        discoveredInterest(activity, title).findViewById(R.id.interest_item_selector).performClick();
        waitForContent(activity, LanretraFragmentType.INTEREST_FRAME);
        InterestFrameFragment frame = (InterestFrameFragment) activity.getLanretraFragmentManager().getContentFragment();
        waitUntil(() -> ((ViewPager) frame.getView().findViewById(R.id.content_pager)).getAdapter() != null
                && title.equals(((TextView) frame.getView().findViewById(R.id.interest_header_title)).getText().toString()));
        settle();
        return frame;
    }

    /** Opens the profile of the editor of the interest of that title, as a tap on the name in its header does. */
    public static UserFeedFragment openEditorProfile(LanretraMainActivity activity, String interest) throws Exception {
        openDiscoveredInterest(activity, interest).getView().findViewById(R.id.interest_header_meta_interest_editor_value)
                .performClick();
        waitForContent(activity, LanretraFragmentType.FEED_USER);
        return (UserFeedFragment) activity.getLanretraFragmentManager().getContentFragment();
    }

    /** Opens the signed-in user's own profile from the side menu's first row. */
    public static UserFeedFragment openOwnProfile(LanretraMainActivity activity) throws Exception {
        tapSideMenu(activity, LanretraInstanceData.getCurrentUsername(activity));
        waitForContent(activity, LanretraFragmentType.FEED_USER);
        return (UserFeedFragment) activity.getLanretraFragmentManager().getContentFragment();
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

    /** The titles of the cards a card feed (a screen or page) lists, top first; none before it shows. */
    public static List<String> cardTitles(Fragment feed) {
        List<String> titles = new ArrayList<String>();
        View list = feed == null ? null : find(feed.getView(), view -> view instanceof PLA_AbsListView);
        for (int id : listedIds((AdapterView<?>) list)) {
            titles.add(LanretraProvider.getCard(id).title);
        }
        return titles;
    }

    /** The titles of the collections a collection list (a screen or page) lists, top first; none before it shows. */
    public static List<String> collectionTitles(Fragment list) {
        List<String> titles = new ArrayList<String>();
        View rows = list == null || list.getView() == null ? null : list.getView().findViewById(android.R.id.list);
        for (int id : listedIds((AdapterView<?>) rows)) {
            titles.add(LanretraProvider.getCollection(id).title);
        }
        return titles;
    }

    /** The ids of the rows of a list between its headers and footers. */
    private static List<Integer> listedIds(AdapterView<?> list) {
        List<Integer> ids = new ArrayList<Integer>();
        Adapter rows = list == null || list.getAdapter() == null ? null
                : ((WrapperListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            ids.add(((Cursor) rows.getItem(i)).getInt(0));
        }
        return ids;
    }

    /** The first view in the tree under the root (the root itself too), in screen order, that matches, or null. */
    private static View find(View root, Predicate<View> matches) {
        if (root == null || matches.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), matches);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The ids of the interests an interest grid (a screen or page) lists; none before it shows. */
    public static List<Long> interestIds(Fragment grid) {
        List<Long> ids = new ArrayList<Long>();
        ListAdapter adapter = grid == null || grid.getView() == null ? null
                : ((GridView) grid.getView().findViewById(R.id.home_collection_grid)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            ids.add(adapter.getItemId(i));
        }
        return ids;
    }

    /** The child screen of that type (a tab's page) that has a view, or null. */
    public static <T extends Fragment> T page(Fragment parent, Class<T> type) {
        List<Fragment> pages = parent.getChildFragmentManager().getFragments();
        for (Fragment fragment : pages == null ? new ArrayList<Fragment>() : pages) {
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** The cell of a Home grid (R.id.home_interest_grid or home_collection_grid) on top, by the id it shows, or null. */
    public static View gridCell(LanretraMainActivity activity, int gridId, int id) {
        ViewGroup grid = (ViewGroup) activity.getLanretraFragmentManager().getContentFragment().getView().findViewById(gridId);
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            if (Integer.valueOf(id).equals(grid.getChildAt(i).getTag(R.id.grid_id))) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    /** The top screen's options menu, inflated by the screen as the action bar asks it to. */
    public static MenuBuilder menu(LanretraMainActivity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.getLanretraFragmentManager().getContentFragment().onCreateOptionsMenu(menu, activity.getSupportMenuInflater());
        return menu;
    }

    /** Taps a tab of the screen on top (home: 0 feed, 1 interests, 2 collections; search and interest alike). */
    public static void tapTab(LanretraMainActivity activity, int index) {
        ((ViewGroup) activity.getLanretraFragmentManager().getContentFragment().getView().findViewById(R.id.tabs))
                .getChildAt(index).performClick();
    }

    /** Taps the side menu's row with that title, as a user does with the drawer open. */
    public static void tapSideMenu(LanretraMainActivity activity, String title) {
        activity.getDrawerLayout().openDrawer(Gravity.LEFT);
        int row = sideMenuTitles(activity).indexOf(title);
        assertTrue("no side menu row " + title, row >= 0);
        ((ListView) activity.findViewById(R.id.side_menu)).performItemClick(null, row, row);
    }

    /** The titles of the side menu's rows, top to bottom. */
    public static List<String> sideMenuTitles(LanretraMainActivity activity) {
        ListAdapter rows = ((ListView) activity.findViewById(R.id.side_menu)).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < rows.getCount(); i++) {
            titles.add(((SideItem) rows.getItem(i)).getTitle());
        }
        return titles;
    }

    /** The side menu's "Message" row, the one with a counter. */
    public static CounterSideItem messageCounter(LanretraMainActivity activity) {
        ListAdapter rows = ((ListView) activity.findViewById(R.id.side_menu)).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof CounterSideItem) {
                return (CounterSideItem) rows.getItem(i);
            }
        }
        throw new AssertionError("no message row in the side menu");
    }

    /** Lets a second of the app's time go by, as for a user: screens load once their enter animation is over. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Clicks the view, then lets time pass as a user does between taps: ClickableHelper locks a
     * tapped button for 500 ms.
     */
    public static void tap(View view) {
        view.performClick();
        settle();
    }

    /** The texts of the shown text views with that id under the root, top to bottom. */
    public static List<String> texts(View root, int id) {
        List<String> found = new ArrayList<String>();
        collectTexts(root, id, found);
        return found;
    }

    private static void collectTexts(View root, int id, List<String> found) {
        if (root.getId() == id && root instanceof TextView && root.isShown()) {
            found.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                collectTexts(((ViewGroup) root).getChildAt(i), id, found);
            }
        }
    }

    /** The shown text view with that text under the root, or null. */
    public static View findText(View root, String text) {
        return find(root, view -> view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString()));
    }

    /** Waits for the dialog with that tag to show, and gives it. */
    public static DialogFragment dialog(FragmentManager fragments, String tag) throws Exception {
        waitUntil(() -> {
            Fragment dialog = fragments.findFragmentByTag(tag);
            return dialog instanceof DialogFragment && ((DialogFragment) dialog).getDialog() != null
                    && ((DialogFragment) dialog).getDialog().isShowing();
        });
        return (DialogFragment) fragments.findFragmentByTag(tag);
    }

    /** The rows of a list dialog. */
    public static List<String> choices(DialogFragment dialog) {
        ListView list = (ListView) dialog.getDialog().findViewById(R.id.list);
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add((String) list.getAdapter().getItem(i));
        }
        return items;
    }

    /** Taps the row of a list dialog with that text. */
    public static void choose(DialogFragment dialog, String item) {
        int row = choices(dialog).indexOf(item);
        assertTrue("no choice " + item, row >= 0);
        ((ListView) dialog.getDialog().findViewById(R.id.list)).performItemClick(null, row, row);
    }

    /** The texts of the rows of the dropdown menu on screen (a card's flag, a profile's or room's user menu). */
    public static List<String> dropdownRows() {
        ListView rows = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            texts.add(((TextView) row.findViewById(R.id.collection_edit_text)).getText().toString());
        }
        return texts;
    }

    /** Taps the row of the dropdown menu on screen with that text. */
    public static void tapDropdown(String text) {
        ListPopupWindow dropdown = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        assertTrue(dropdown.isShowing());
        int row = dropdownRows().indexOf(text);
        assertTrue("no dropdown row " + text, row >= 0);
        dropdown.performItemClick(row);
    }

    /** The text field of a dialog that asks for one (a name, a reason). */
    public static EditText input(Dialog dialog) {
        return (EditText) ((ViewGroup) dialog.findViewById(R.id.content_wrapper)).getChildAt(0);
    }

    /** Opens the home screen's feed tab and waits for the card's row. */
    public static View feedRow(LanretraMainActivity activity, Store.Card card) throws Exception {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        waitUntil(() -> cardRow(activity, card) != null);
        return cardRow(activity, card);
    }

    private static View cardRow(LanretraMainActivity activity, Store.Card card) {
        return find(activity.findViewById(R.id.pager), view -> view.getId() == R.id.card_item && view.isShown()
                && LanretraViewTager.getCardIdTag(view) == card.id);
    }

    /** Taps the card's row in the home feed and waits for the card screen. */
    public static CardShowFragment openFromFeed(LanretraMainActivity activity, Store.Card card) throws Exception {
        tap(feedRow(activity, card).findViewById(R.id.card_selector));
        waitForContent(activity, LanretraFragmentType.CARD_SHOW);
        return (CardShowFragment) activity.getLanretraFragmentManager().getContentFragment();
    }

    /**
     * Opens the card from the home feed and waits until the screen has the server's answer for it
     * (it shows the feed's copy before) and has drawn it.
     */
    public static CardShowFragment openCard(LanretraMainActivity activity, Store.Card card) throws Exception {
        feedRow(activity, card);
        CardJson listed = LanretraProvider.getCard(card.id);
        CardShowFragment screen = openFromFeed(activity, card);
        waitUntil(() -> LanretraProvider.getCard(card.id) != listed && findText(screen.getView(), "About " + card.title) != null);
        return screen;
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
        WebView page = (WebView) find(dialog.getWindow().getDecorView(), view -> view instanceof WebView);
        return Uri.parse(shadowOf(page).getLastLoadedUrl());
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

    /** Signs the device in to a Google account, which Play services' stand-in takes as the Google+ user. */
    public static void addGoogleAccount(String name) {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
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

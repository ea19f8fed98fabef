/*
 * Before each test, builds one interest on the stub server: three cards by one user, one of them
 * liked and backdated a day and one in Korean, plus a collection holding the liked card. It then
 * signs in a second user. Each test opens the interest from the discover grid and drives its
 * header, feed, tabs, history screen or join button. Tests wait on the app's asynchronous loads
 * and read the server's store under its monitor.
 */
package com.lanretra.application.interest;

import static com.lanretra.test.StoreFixtures.card;
import static com.lanretra.test.StoreFixtures.collection;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.fragment_manager.LanretraFragmentType;
import com.lanretra.application.interest.collection.InterestCollectionsFragment;
import com.lanretra.application.interest.feed.InterestFeedFragment;
import com.lanretra.application.json.AuthJson;
import com.lanretra.application.json.InterestJson;
import com.lanretra.application.main.LanretraMainActivity;
import com.lanretra.stub.api.ApiServer;
import com.lanretra.stub.api.Store;
import com.lanretra.test.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * An interest opened from the discover grid: its header, card feed with sorting, collections,
 * languages and history, and joining or leaving it.
 */
@RunWith(RobolectricTestRunner.class)
public class InterestTest {
    /**
     * One day in milliseconds, 86,400,000, which is taken off the liked card's creation time.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Interest id given to the card fixtures and to LanretraProvider.getInterest, so both refer to
     * the same interest.
     */
    private static final int CATS = 1;
    private ApiServer mServer;
    private Store mStore;
    private LanretraMainActivity mActivity;
    /**
     * The signed-in user as the app sees it; its id is the key the server's fan map is checked
     * under.
     */
    private AuthJson mErin;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        mStore = mServer.store();
        TestSupport.signUp("zoey");
        Store.User zoey = mStore.userByName("zoey");
        Store.Card liked = card(mStore, zoey, "Older liked", CATS);
        card(mStore, zoey, "Newer plain", CATS);
        Store.Card korean = card(mStore, zoey, "Korean card", CATS);
        // The cards are already in the store, so they are changed under its monitor.
        synchronized (mStore) {
            liked.likes.add(zoey.id);
            liked.createdAt -= DAY;
            korean.languageCode = "ko";
        }
        collection(mStore, zoey, "Sleepy cats", liked);
        mActivity = TestSupport.startSignedIn("erin");
        mErin = LanretraInstanceData.getCurrentUser(mActivity);
    }

    @After
    public void tearDown() {
        TestSupport.finishMain();
        TestSupport.stopServer();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Card titles currently shown on the frame's feed page.
     */
    private static List<String> cards(InterestFrameFragment frame) {
        return TestSupport.cardTitles(TestSupport.page(frame, InterestFeedFragment.class));
    }

    @Test
    public void viewInterest() throws Exception {
        InterestFrameFragment frame = TestSupport.openDiscoveredInterest(mActivity, "Cats");
        View header = frame.getView();
        assertEquals("zoey", text(header, R.id.interest_header_meta_interest_editor_value));
        // All three cards have one author, and the header counts 1.
        assertEquals("1", text(header, R.id.interest_header_meta_publishers_value));
        assertEquals("English", ((TextView) ((Spinner) header.findViewById(R.id.interest_header_language_spinner))
                .getSelectedView()).getText().toString());
        // English is the default language, so the Korean card is left out and the feed settles at
        // two cards.
        TestSupport.waitUntil(() -> cards(frame).size() == 2);
        assertTrue(cards(frame).containsAll(Arrays.asList("Older liked", "Newer plain")));

        // The Collections tab lists the collections that hold the interest's cards.
        TestSupport.tapTab(mActivity, 1);
        TestSupport.waitUntil(() -> TestSupport.collectionTitles(TestSupport.page(frame, InterestCollectionsFragment.class))
                .equals(Arrays.asList("Sleepy cats")));

        // The history button opens the editor's term and the last days' counts.
        header.findViewById(R.id.interest_header_history).performClick();
        TestSupport.waitForContent(mActivity, LanretraFragmentType.INTEREST_HISTORY);
        View history = mActivity.getLanretraFragmentManager().getContentFragment().getView();
        View cards = history.findViewById(R.id.interest_history_header_cards);
        // Only the liked card was backdated, by one day; the history header shows 1 for yesterday
        // and 1 for the week.
        TestSupport.waitUntil(() -> "1".equals(text(cards, R.id.interest_history_header_yesterday_num)));
        assertEquals("1", text(cards, R.id.interest_history_header_week_num));
        assertEquals("zoey", text(history, R.id.interest_history_user_name));
    }

    @Test
    public void sortAndLanguageReloadTheFeed() throws Exception {
        InterestFrameFragment frame = TestSupport.openDiscoveredInterest(mActivity, "Cats");
        Spinner sort = (Spinner) TestSupport.page(frame, InterestFeedFragment.class).getView()
                .findViewById(R.id.interest_feed_sort_spinner);
        // Positions 4 and 1 of the sort spinner order the two cards in opposite ways: the first
        // puts the older, liked card first, the second puts the newer card first.
        sort.setSelection(4);
        TestSupport.waitUntil(() -> cards(frame).equals(Arrays.asList("Older liked", "Newer plain")));
        sort.setSelection(1);
        TestSupport.waitUntil(() -> cards(frame).equals(Arrays.asList("Newer plain", "Older liked")));

        // Another language reloads the header and the feed in it.
        Spinner language = (Spinner) frame.getView().findViewById(R.id.interest_header_language_spinner);
        // Korean is the second language offered. Picking it leaves only the Korean card and keeps
        // the header's editor.
        assertEquals("ko", ((InterestJson.SimpleLanguage) language.getItemAtPosition(1)).language_code);
        language.setSelection(1);
        TestSupport.waitUntil(() -> cards(frame).equals(Arrays.asList("Korean card")));
        assertEquals("zoey", text(frame.getView(), R.id.interest_header_meta_interest_editor_value));
    }

    @Test
    public void anInterestThatCannotLoadSendsTheUserBack() throws Exception {
        TestSupport.openDiscoverInterests(mActivity);
        TestSupport.waitUntil(() -> TestSupport.discoveredInterest(mActivity, "Cats") != null);
        // The server stops after the grid has loaded, so only the interest's own load fails. A
        // toast names the failure and the discover screen comes back.
        mServer.stop();
        TestSupport.discoveredInterest(mActivity, "Cats").findViewById(R.id.interest_item_selector).performClick();
        TestSupport.waitUntil(() -> mActivity.getString(R.string.fail_to_connect_a_server).equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.waitForContent(mActivity, LanretraFragmentType.DISCOVER_INTERESTS);
    }

    @Test
    public void joinAndLeaveInterest() throws Exception {
        InterestFrameFragment frame = TestSupport.openDiscoveredInterest(mActivity, "Cats");
        Button join = (Button) frame.getView().findViewById(R.id.interest_header_join);
        join.performClick();
        // The button shows the join at once, before the server has recorded it.
        assertEquals("Joined", join.getText().toString());
        TestSupport.waitUntil(() -> {
            synchronized (mStore) {
                return mStore.interest("cats").fans.containsKey(mErin.id);
            }
        });
        synchronized (mStore) {
            // The fan is recorded with the header's selected language, English.
            assertEquals("en", mStore.interest("cats").fans.get(mErin.id).languageCode);
        }
        // The app's own cached interest follows once the request completes.
        TestSupport.waitUntil(() -> LanretraProvider.getInterest(CATS).joined);

        join.performClick();
        // A second click leaves the interest and removes the fan on the server.
        assertEquals("Join", join.getText().toString());
        TestSupport.waitUntil(() -> {
            synchronized (mStore) {
                return !mStore.interest("cats").fans.containsKey(mErin.id);
            }
        });
    }

    @Test
    public void aJoinTheServerDoesNotTakeIsUndone() throws Exception {
        InterestFrameFragment frame = TestSupport.openDiscoveredInterest(mActivity, "Cats");
        Button join = (Button) frame.getView().findViewById(R.id.interest_header_join);
        mServer.stop();
        join.performClick();
        // With the server down the button still shows Joined at first. It then reverts, and the
        // cached interest stays not joined.
        assertEquals("Joined", join.getText().toString());
        TestSupport.waitUntil(() -> "Join".equals(join.getText().toString()));
        assertFalse(LanretraProvider.getInterest(CATS).joined);
    }

    @Test
    public void joinFromTheDiscoverGrid() throws Exception {
        TestSupport.openDiscoverInterests(mActivity);
        TestSupport.waitUntil(() -> TestSupport.discoveredInterest(mActivity, "Dogs") != null);
        // The grid asks for its first page more than once: the later answers, given before the
        // join, are let in first so that they do not overwrite it.
        long settled = System.currentTimeMillis() + 1000;
        TestSupport.waitUntil(() -> System.currentTimeMillis() > settled);
        View mark = TestSupport.discoveredInterest(mActivity, "Dogs").findViewById(R.id.interest_joined_mark);
        mark.performClick();
        TestSupport.waitUntil(() -> {
            synchronized (mStore) {
                return mStore.interest("dogs").fans.containsKey(mErin.id);
            }
        });
        // The grid's mark shows as selected once the app knows of the join.
        TestSupport.waitUntil(() -> TestSupport.discoveredInterest(mActivity, "Dogs").findViewById(R.id.interest_joined_mark).isSelected());
    }
}

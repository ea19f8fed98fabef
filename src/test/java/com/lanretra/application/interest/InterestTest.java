package com.lanretra.application.interest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.fragment_manager.LanretraFragmentType;
import com.lanretra.application.interest.collection.InterestCollectionsFragment;
import com.lanretra.application.interest.feed.InterestFeedFragment;
import com.lanretra.application.interest.history.InterestHistoryFragment;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An interest opened from the discover grid: its header, card feed with sorting, collections,
 * languages and history, and joining or leaving it.
 */
@RunWith(RobolectricTestRunner.class)
public class InterestTest {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private ApiServer mServer;
    private Store mStore;
    private LanretraMainActivity mActivity;
    private AuthJson mErin;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        mStore = mServer.store();
        AuthJson zoey = TestSupport.signUp("zoey");
        synchronized (mStore) {
            Store.Card liked = card(zoey.id, "Older liked", "en");
            liked.likes.add(zoey.id);
            liked.createdAt -= DAY;
            card(zoey.id, "Newer plain", "en");
            card(zoey.id, "Korean card", "ko");
            Store.Collection collection = new Store.Collection();
            collection.id = mStore.nextId();
            collection.userId = zoey.id;
            collection.title = "Sleepy cats";
            collection.clips.put(liked.id, System.currentTimeMillis());
            mStore.collections.put(collection.id, collection);
        }
        mActivity = TestSupport.startSignedIn("erin");
        mErin = LanretraInstanceData.getCurrentUser(mActivity);
    }

    @After
    public void tearDown() {
        TestSupport.finishMain();
        TestSupport.stopServer();
    }

    /** A card of the writer's in Cats (interest 1). */
    private Store.Card card(int userId, String title, String lang) {
        Store.Card card = new Store.Card();
        card.id = mStore.nextId();
        card.userId = userId;
        card.title = title;
        card.content = title + " text";
        card.languageCode = lang;
        card.createdAt = System.currentTimeMillis();
        card.parties.add(1);
        mStore.cards.put(card.id, card);
        return card;
    }

    private View screen() {
        return mActivity.getLanretraFragmentManager().getContentFragment().getView();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static <T extends Fragment> T page(InterestFrameFragment frame, Class<T> type) {
        for (Fragment fragment : frame.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** The card list of the Cards page (the list that holds the sort bar). */
    private static ListView feedList(InterestFrameFragment frame) {
        return (ListView) page(frame, InterestFeedFragment.class).getView().findViewById(R.id.interest_feed_sort_spinner)
                .getParent().getParent();
    }

    /** The titles of the collections a collection list shows. */
    private static List<String> collectionTitles(ListView list) {
        List<String> titles = new ArrayList<String>();
        ListAdapter collections = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < collections.getCount(); i++) {
            titles.add(LanretraProvider.getCollection(((Cursor) collections.getItem(i)).getInt(0)).title);
        }
        return titles;
    }

    @Test
    public void viewInterest() throws Exception {
        InterestFrameFragment frame = TestSupport.openDiscoveredInterest(mActivity, "Cats");
        View header = frame.getView();
        assertEquals("zoey", text(header, R.id.interest_header_meta_interest_editor_value));
        assertEquals("1", text(header, R.id.interest_header_meta_publishers_value));
        assertEquals("English", ((TextView) ((Spinner) header.findViewById(R.id.interest_header_language_spinner))
                .getSelectedView()).getText().toString());
        TestSupport.waitUntil(() -> TestSupport.cardTitles(feedList(frame)).size() == 2);
        assertTrue(TestSupport.cardTitles(feedList(frame)).containsAll(Arrays.asList("Older liked", "Newer plain")));

        // The Collections tab lists the collections that hold the interest's cards.
        ((ViewGroup) header.findViewById(R.id.tabs)).getChildAt(1).performClick();
        TestSupport.waitUntil(() -> collectionTitles((ListView) page(frame, InterestCollectionsFragment.class).getView()
                .findViewById(android.R.id.list)).equals(Arrays.asList("Sleepy cats")));

        // The history button opens the editor's term and the last days' counts.
        header.findViewById(R.id.interest_header_history).performClick();
        InterestHistoryFragment history = TestSupport.waitForScreen(mActivity, InterestHistoryFragment.class);
        View cards = history.getView().findViewById(R.id.interest_history_header_cards);
        TestSupport.waitUntil(() -> "1".equals(text(cards, R.id.interest_history_header_yesterday_num)));
        assertEquals("1", text(cards, R.id.interest_history_header_week_num));
        assertEquals("zoey", text(history.getView(), R.id.interest_history_user_name));
    }

    @Test
    public void sortAndLanguageReloadTheFeed() throws Exception {
        InterestFrameFragment frame = TestSupport.openDiscoveredInterest(mActivity, "Cats");
        Spinner sort = (Spinner) feedList(frame).findViewById(R.id.interest_feed_sort_spinner);
        sort.setSelection(4);
        TestSupport.waitUntil(() -> TestSupport.cardTitles(feedList(frame)).equals(Arrays.asList("Older liked", "Newer plain")));
        sort.setSelection(1);
        TestSupport.waitUntil(() -> TestSupport.cardTitles(feedList(frame)).equals(Arrays.asList("Newer plain", "Older liked")));

        // Another language reloads the header and the feed in it.
        Spinner language = (Spinner) frame.getView().findViewById(R.id.interest_header_language_spinner);
        assertEquals("ko", ((InterestJson.SimpleLanguage) language.getItemAtPosition(1)).language_code);
        language.setSelection(1);
        TestSupport.waitUntil(() -> TestSupport.cardTitles(feedList(frame)).equals(Arrays.asList("Korean card")));
        assertEquals("zoey", text(frame.getView(), R.id.interest_header_meta_interest_editor_value));
    }

    @Test
    public void anInterestThatCannotLoadSendsTheUserBack() throws Exception {
        TestSupport.waitUntil(() -> screen().findViewById(R.id.last_cover) != null);
        screen().findViewById(R.id.last_cover).performClick();
        TestSupport.waitForContent(mActivity, LanretraFragmentType.DISCOVER_INTERESTS);
        TestSupport.waitUntil(() -> TestSupport.discoveredInterest(mActivity, "Cats") != null);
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
        assertEquals("Joined", join.getText().toString());
        TestSupport.waitUntil(() -> {
            synchronized (mStore) {
                return mStore.interest("cats").fans.containsKey(mErin.id);
            }
        });
        synchronized (mStore) {
            assertEquals("en", mStore.interest("cats").fans.get(mErin.id).languageCode);
        }
        TestSupport.waitUntil(() -> LanretraProvider.getInterest(1).joined);

        join.performClick();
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
        assertEquals("Joined", join.getText().toString());
        TestSupport.waitUntil(() -> "Join".equals(join.getText().toString()));
        assertFalse(LanretraProvider.getInterest(1).joined);
    }

    @Test
    public void joinFromTheDiscoverGrid() throws Exception {
        TestSupport.waitUntil(() -> screen().findViewById(R.id.last_cover) != null);
        screen().findViewById(R.id.last_cover).performClick();
        TestSupport.waitForContent(mActivity, LanretraFragmentType.DISCOVER_INTERESTS);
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
        TestSupport.waitUntil(() -> TestSupport.discoveredInterest(mActivity, "Dogs").findViewById(R.id.interest_joined_mark).isSelected());
    }
}

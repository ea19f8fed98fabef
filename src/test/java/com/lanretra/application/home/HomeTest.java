/*
 * Tests the home screen under Robolectric: the card feed tab with its pull-to-refresh and endless
 * scroll, the interests grid and its carousel, the collections grid, and the discover screens
 * reached from them. The test API server's store is filled directly through the StoreFixtures
 * helpers, either before the app starts, so that its first load sees the data, or after it, so
 * that a later refresh must fetch the data. The helpers read what is on screen: feed rows by their
 * card id tag, grid cells by their R.id.grid_id tag, and message rows by their visible text, and
 * drag sends synthetic touches to pull or scroll the feed. Every check waits with waitUntil, since
 * loads finish asynchronously.
 */
package com.lanretra.application.home;

import static com.lanretra.test.StoreFixtures.card;
import static com.lanretra.test.StoreFixtures.collection;
import static com.lanretra.test.StoreFixtures.follow;
import static com.lanretra.test.StoreFixtures.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PLAPullToRefreshListView;
import com.huewu.pla.lib.internal.PLA_ListView;
import com.lanretra.android.R;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.fragment_manager.LanretraFragmentType;
import com.lanretra.application.home.collection.HomeCollectionsFragment;
import com.lanretra.application.home.feed.HomeFeedFragment;
import com.lanretra.application.main.LanretraMainActivity;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.stub.api.ApiServer;
import com.lanretra.stub.api.Store;
import com.lanretra.test.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The home card feed with pull to refresh and endless scroll, the joined interests
 * with their header carousel and the followed collections, and the discover screens their last
 * covers open.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Interest ids in the server's store; the assertions expect them to be titled "Cats", "Dogs",
     * "Travel" and "Cooking".
     */
    private static final int CATS = 1;
    private static final int DOGS = 2;
    private static final int TRAVEL = 3;
    private static final int COOKING = 4;

    private Store mStore;
    private Store.User mBobby;
    private LanretraMainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        ApiServer server = TestSupport.startServer();
        mStore = server.store();
        TestSupport.signUp("bobby");
        // The author of every fixture card and collection; the tests never use this user as the
        // viewer.
        mBobby = mStore.userByName("bobby");
    }

    @After
    public void tearDown() {
        TestSupport.finishMain();
        TestSupport.stopServer();
    }

    /** The signed-in user. Each test signs up its own, as the app keeps each user's lists for the whole run. */
    private Store.User me() {
        // The lookup goes through the username the app currently holds, so it follows whichever of
        // startSignedIn or signUp ran last.
        return mStore.userByName(LanretraInstanceData.getCurrentUsername(mActivity));
    }

    private LanretraFragment home() {
        // Whatever screen is on top; after a tap opens a card, an interest or a collection, this
        // is that screen, which is why the tests read its arguments here.
        return mActivity.getLanretraFragmentManager().getContentFragment();
    }

    private <T extends Fragment> T page(Class<T> type) {
        return TestSupport.page(home(), type);
    }

    private PLAPullToRefreshListView feedView() throws Exception {
        // The feed page is created by the home pager on its own schedule, so its view is looked up
        // only after the page exists.
        TestSupport.waitUntil(() -> page(HomeFeedFragment.class) != null);
        return (PLAPullToRefreshListView) page(HomeFeedFragment.class).getView().findViewById(R.id.content);
    }

    /** The rows of cards the feed shows, in list order. */
    private List<View> cardRows() throws Exception {
        PLA_ListView list = feedView().getRefreshableView();
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows whose card id tag is not positive are left out, so header, loading and message
            // rows never appear in the result.
            if (LanretraViewTager.getCardIdTag(list.getChildAt(i)) > 0) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    /** The titles of the cards the feed shows, in list order. */
    private List<String> shownCards() throws Exception {
        List<String> titles = new ArrayList<String>();
        for (View row : cardRows()) {
            titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** Whether the feed shows a message row with the text. */
    private boolean showsMessage(String text) throws Exception {
        PLA_ListView list = feedView().getRefreshableView();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView description = (TextView) list.getChildAt(i).findViewById(R.id.description);
            // isShown leaves out description views that are present but hidden, and contentEquals
            // compares the text however it is styled.
            if (description != null && description.isShown() && text.contentEquals(description.getText())) {
                return true;
            }
        }
        return false;
    }

    /** The number of cards the feed's adapter holds. */
    private int loadedCards() {
        // Counts every card the adapter holds, while cardRows counts only the rows the list has
        // laid out on screen.
        return TestSupport.cardTitles(page(HomeFeedFragment.class)).size();
    }

    /** A finger drag over the view from one height to another, held still before it lifts. */
    private static void drag(View view, float fromY, float toY) {
        // All events share one down time. Ten moves, 20 ms apart, each cover a tenth of the
        // distance, so dragging from 20 to 400 passes 58, 96 and so on up to 400 by 200 ms. A
        // further move at 600 ms stays at the end point before the lift.
        long start = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 20, MotionEvent.ACTION_MOVE, x,
                    fromY + (toY - fromY) * step / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 600, MotionEvent.ACTION_MOVE, x, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 600, MotionEvent.ACTION_UP, x, toY, 0));
    }

    /** A user signed up through the app, whom the app holds as its current user. */
    private Store.User signUp(String name) throws Exception {
        TestSupport.signUp(name);
        return mStore.userByName(name);
    }

    /** The ids of the interests or collections a home grid's cells show, in grid order. */
    private List<Integer> gridIds(int gridId) {
        // The grid is null until its tab has been built; the loop guard then returns an empty
        // list, which lets waitUntil keep polling.
        ViewGroup grid = (ViewGroup) home().getView().findViewById(gridId);
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            // Only cells tagged with an id count, so any other child of the grid is skipped.
            if (grid.getChildAt(i).getTag(R.id.grid_id) != null) {
                ids.add((Integer) grid.getChildAt(i).getTag(R.id.grid_id));
            }
        }
        return ids;
    }

    @Test
    public void feedTabShowsCardsOfJoinedInterestsAndFollowedCollectionsNewestFirst() throws Exception {
        // Created after the viewer has started: a card of a joined interest, a card inside a
        // followed collection, and a Cooking card that matches neither and must stay out of the
        // feed.
        mActivity = TestSupport.startSignedIn("annie");
        card(mStore, mBobby, "Cat nap", CATS);
        Store.Collection trips = collection(mStore, mBobby, "Trips", card(mStore, mBobby, "Lisbon", TRAVEL));
        card(mStore, mBobby, "Soup", COOKING);
        join(mStore, me(), CATS);
        follow(mStore, me(), trips);

        TestSupport.tapTab(mActivity, 0);
        TestSupport.waitUntil(() -> shownCards().size() == 2);
        // "Lisbon" was created after "Cat nap", so newest-first puts it on top.
        assertEquals(List.of("Lisbon", "Cat nap"), shownCards());

        View lisbon = cardRows().get(0);
        lisbon.findViewById(R.id.card_selector).performClick();
        TestSupport.waitForContent(mActivity, LanretraFragmentType.CARD_SHOW);
        // The opened card screen receives the same id the row was tagged with.
        assertEquals(LanretraViewTager.getCardIdTag(lisbon), home().getArguments().getInt("card_id"));
    }

    @Test
    public void pullingTheFeedDownShowsNewCards() throws Exception {
        mActivity = TestSupport.startSignedIn("piper");
        join(mStore, me(), CATS);
        card(mStore, mBobby, "Old cat", CATS);
        TestSupport.tapTab(mActivity, 0);
        TestSupport.waitUntil(() -> shownCards().equals(List.of("Old cat")));

        // This card is added after the first load, so only the pull-down refresh can bring it in.
        card(mStore, mBobby, "New cat", CATS);
        // Dragging down from near the top of the feed is what triggers pull-to-refresh.
        drag(feedView(), 20, 400);
        TestSupport.waitUntil(() -> shownCards().equals(List.of("New cat", "Old cat")));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextCards() throws Exception {
        mActivity = TestSupport.startSignedIn("samuel");
        join(mStore, me(), CATS);
        for (int i = 1; i <= 70; i++) {
            // Seventy cards are more than one load, so the feed must fetch again when it reaches
            // the end.
            card(mStore, mBobby, "Cat " + i, CATS);
        }
        TestSupport.tapTab(mActivity, 0);
        // One load asks for four pages of 16 cards.
        TestSupport.waitUntil(() -> loadedCards() == 64);
        // Cards come newest first, so the last one created is on top.
        assertEquals("Cat 70", shownCards().get(0));

        PLAPullToRefreshListView feed = feedView();
        TestSupport.waitUntil(() -> {
            // A single drag may not reach the end of the list, so the drag is repeated inside the
            // wait until the remaining 70 - 64 = 6 cards are loaded.
            drag(feed, feed.getHeight() - 20, 20);
            return loadedCards() == 70;
        });
        TestSupport.waitUntil(() -> {
            drag(feed, feed.getHeight() - 20, 20);
            // Scrolling on past the last card makes the feed show its "no more cards" row.
            return showsMessage(mActivity.getString(R.string.no_more_cards));
        });
        assertTrue(shownCards().contains("Cat 1"));
    }

    @Test
    public void feedWithNothingToShowSaysSo() throws Exception {
        mActivity = TestSupport.startSignedIn("evelyn");
        // The only card is in an interest the viewer has not joined, so the feed has nothing to
        // show.
        card(mStore, mBobby, "Soup", COOKING);
        TestSupport.tapTab(mActivity, 0);
        TestSupport.waitUntil(() -> showsMessage(mActivity.getString(R.string.no_cards)));
        assertEquals(List.of(), shownCards());
    }

    @Test
    public void interestsTabShowsJoinedInterestsAndOpensOne() throws Exception {
        // The joins are made in the store before startApp, so the first load of the grid already
        // includes them.
        Store.User me = signUp("idana");
        join(mStore, me, CATS);
        join(mStore, me, TRAVEL);
        mActivity = TestSupport.startApp();

        TestSupport.waitUntil(() -> gridIds(R.id.home_interest_grid).size() == 2);
        // The grid lists the interests in id order here, Cats before Travel.
        assertEquals(List.of(CATS, TRAVEL), gridIds(R.id.home_interest_grid));
        assertEquals("Travel", ((TextView) TestSupport.gridCell(mActivity, R.id.home_interest_grid, TRAVEL).findViewById(R.id.title)).getText().toString());
        TextView joined = (TextView) home().getView().findViewById(R.id.home_interest_joined_interest_networks);
        // The header counts the joined interests, 2 here.
        assertEquals(mActivity.getString(R.string.main_interest_header_joined_interest_networks_format, 2), joined.getText().toString());

        TestSupport.gridCell(mActivity, R.id.home_interest_grid, TRAVEL).performClick();
        TestSupport.waitForContent(mActivity, LanretraFragmentType.INTEREST_FRAME);
        // An interest screen gets the interest id as its "party_id" argument.
        assertEquals(TRAVEL, home().getArguments().getInt("party_id"));
    }

    @Test
    public void carouselShowsJoinedInterestsWithNewCardsAndOpensOne() throws Exception {
        Store.User me = signUp("carola");
        join(mStore, me, CATS);
        join(mStore, me, TRAVEL);
        Store.Card nap = card(mStore, mBobby, "Cat nap", CATS);
        // The store is changed under its monitor, as every other read and write of it is.
        synchronized (mStore) {
            // Posted after the join, so it is new to her.
            nap.createdAt += 1000;
        }
        mActivity = TestSupport.startApp();

        ViewGroup carousel = (ViewGroup) home().getView().findViewById(R.id.home_interest_pager_container);
        TestSupport.waitUntil(() -> carousel.findViewById(R.id.title) != null
                && "Cat nap".contentEquals(((TextView) carousel.findViewById(R.id.card_title_1)).getText()));
        // Travel has nothing new, so Cats is the only page.
        assertEquals(List.of("Cats"), TestSupport.texts(carousel, R.id.title));
        // The header counts the new cards of the shown interest, here the single "Cat nap".
        assertEquals(mActivity.getString(R.string.main_interest_header_updated_cards_format, "1"),
                ((TextView) carousel.findViewById(R.id.updated_card)).getText().toString());

        carousel.findViewById(R.id.round_mask).performClick();
        TestSupport.waitForContent(mActivity, LanretraFragmentType.INTEREST_FRAME);
        assertEquals(CATS, home().getArguments().getInt("party_id"));
    }

    @Test
    public void collectionsTabShowsFollowedCollectionsAndOpensOne() throws Exception {
        Store.User me = signUp("coleman");
        Store.Collection trips = collection(mStore, mBobby, "Trips", card(mStore, mBobby, "Lisbon", TRAVEL));
        collection(mStore, mBobby, "Recipes", card(mStore, mBobby, "Soup", COOKING));
        follow(mStore, me, trips);
        mActivity = TestSupport.startApp();

        // Tab index 2 is the collections tab; tab 0 is the feed.
        TestSupport.tapTab(mActivity, 2);
        // Only the followed collection may appear; "Recipes" exists but is not followed.
        TestSupport.waitUntil(() -> gridIds(R.id.home_collection_grid).equals(List.of(trips.id)));
        TextView following = (TextView) home().getView().findViewById(R.id.home_collection_following_collections);
        // The header counts the followed collections, 1 here.
        assertEquals(mActivity.getString(R.string.main_collection_header_following_collections_format, 1), following.getText().toString());
        TestSupport.gridCell(mActivity, R.id.home_collection_grid, trips.id).performClick();
        TestSupport.waitForContent(mActivity, LanretraFragmentType.FEED_COLLECTION);
        assertEquals(trips.id, home().getArguments().getInt("collection_id"));
    }

    @Test
    public void interestJoinedInDiscoverShowsOnHome() throws Exception {
        // Joined in the store before the app starts, so Dogs is already on the home list when it
        // loads.
        join(mStore, signUp("dinah"), DOGS);
        mActivity = TestSupport.startApp();
        // Her home list is loaded, so the join is added to it rather than racing a fresh load.
        TestSupport.waitUntil(() -> gridIds(R.id.home_interest_grid).equals(List.of(DOGS)));
        TestSupport.openDiscoverInterests(mActivity);
        // The list loads once the screen has slid in.
        TestSupport.settle();
        TestSupport.waitUntil(() -> TestSupport.discoveredInterest(mActivity, "Cats") != null);
        // Interests she is in already are left out.
        assertNull(TestSupport.discoveredInterest(mActivity, "Dogs"));

        // Tapping an interest's joined mark joins it; the wait checks the server's store, not the
        // screen.
        TestSupport.discoveredInterest(mActivity, "Cats").findViewById(R.id.interest_joined_mark).performClick();
        TestSupport.waitUntil(() -> {
            synchronized (mStore) {
                return mStore.interests.get(CATS).fans.containsKey(me().id);
            }
        });
        mActivity.onBackPressed();
        TestSupport.waitForContent(mActivity, LanretraFragmentType.HOME);
        // Back on home, the new join is merged into the loaded list in id order, Cats before Dogs.
        TestSupport.waitUntil(() -> gridIds(R.id.home_interest_grid).equals(List.of(CATS, DOGS)));
    }

    @Test
    public void discoverCollectionsLeavesOutOwnAndFollowedOnes() throws Exception {
        Store.User me = signUp("dorothy");
        // The user's own collection, a followed one and one that is neither; discover must list
        // only the last.
        collection(mStore, me, "Mine", card(mStore, me, "My cat", CATS));
        follow(mStore, me, collection(mStore, mBobby, "Followed", card(mStore, mBobby, "Dog", DOGS)));
        Store.Collection other = collection(mStore, mBobby, "New to me", card(mStore, mBobby, "Lisbon", TRAVEL));
        mActivity = TestSupport.startApp();

        TestSupport.tapTab(mActivity, 2);
        // The grid holds only the followed collection; the user's own collection is not shown
        // there.
        TestSupport.waitUntil(() -> gridIds(R.id.home_collection_grid).size() == 1);
        // The collections page's last cover opens the discover-collections screen.
        page(HomeCollectionsFragment.class).getView().findViewById(R.id.last_cover).performClick();
        TestSupport.waitForContent(mActivity, LanretraFragmentType.DISCOVER_COLLECTIONS);
        TestSupport.waitUntil(() -> TestSupport.collectionTitles(home()).size() == 1);
        assertEquals(List.of("New to me"), TestSupport.collectionTitles(home()));
    }
}

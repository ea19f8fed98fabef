/*
 * Robolectric tests of the side menu's explore part, covering keyword pages, the Show more and
 * Show less fold, and the best 100 collections. setUp starts a fresh stub server and signs up
 * bobby without starting the app, so tests can seed his cards and collections into the Store
 * first. Each test then starts the app as another user, taps side-menu rows by their shown titles,
 * and polls with waitUntil until the content fragment and its pages match the expected Store data.
 */
package com.lanretra.application.explore;

import static com.lanretra.test.StoreFixtures.card;
import static com.lanretra.test.StoreFixtures.collection;
import static com.lanretra.test.StoreFixtures.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.fragment_manager.LanretraFragmentType;
import com.lanretra.application.main.LanretraMainActivity;
import com.lanretra.stub.api.ApiServer;
import com.lanretra.stub.api.Store;
import com.lanretra.test.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The explore section of the side menu, its keyword pages (interests and collections) and
 * the best 100 collections.
 */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    private Store mStore;
    /**
     * Kept so a test can stop the server while the app runs.
     */
    private ApiServer mServer;
    private Store.User mBobby;
    private LanretraMainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        mStore = mServer.store();
        // Signs bobby up so the Store has a user to own the seeded collections; the app itself is
        // started later by each test.
        TestSupport.signUp("bobby");
        mBobby = mStore.userByName("bobby");
    }

    @After
    public void tearDown() {
        TestSupport.finishMain();
        TestSupport.stopServer();
    }

    private LanretraFragment content() {
        return mActivity.getLanretraFragmentManager().getContentFragment();
    }

    private List<Long> interests() {
        // Reads the interests page inside the explore content fragment and returns its interest
        // ids.
        return TestSupport.interestIds(TestSupport.page(content(), ExploreInterestsFragment.class));
    }

    private List<String> collections() {
        return TestSupport.collectionTitles(TestSupport.page(content(), ExploreCollectionsFragment.class));
    }

    /** The best collections grid's cells that show a collection, by the name they show. */
    private List<View> bestCells() {
        // Only children that hold a collection_name view count as collection cells, in child
        // order; other children of the grid are skipped.
        ViewGroup grid = (ViewGroup) content().getView().findViewById(R.id.best_collection_grid);
        List<View> cells = new ArrayList<View>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).findViewById(R.id.collection_name) != null) {
                cells.add(grid.getChildAt(i));
            }
        }
        return cells;
    }

    private List<String> bestNames() {
        List<String> names = new ArrayList<String>();
        for (View cell : bestCells()) {
            names.add(((TextView) cell.findViewById(R.id.collection_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void keywordItemOfTheSideMenuShowsItsInterestsAndCollections() throws Exception {
        // The two cards get different fixture arguments, and only Cat pictures is expected on the
        // Pets page.
        collection(mStore, mBobby, "Cat pictures", card(mStore, mBobby, "Cat nap", 1));
        collection(mStore, mBobby, "Trips", card(mStore, mBobby, "Lisbon", 3));
        mActivity = TestSupport.startSignedIn("alice");
        TestSupport.waitUntil(() -> TestSupport.sideMenuTitles(mActivity).contains("Pets"));

        TestSupport.tapSideMenu(mActivity, "Pets");
        TestSupport.waitForContent(mActivity, LanretraFragmentType.EXPLORE);
        // Lets pending work finish before polling the page contents.
        TestSupport.settle();
        TestSupport.waitUntil(() -> interests().size() == 2 && collections().size() == 1);
        // Cats and dogs are the Pets interests; Trips is under travel, not a pet.
        assertEquals(List.of(1L, 2L), interests());
        assertEquals(List.of("Cat pictures"), collections());
    }

    @Test
    public void showMoreListsEveryKeywordAndShowLessFoldsThem() throws Exception {
        mActivity = TestSupport.startSignedIn("folder");
        String more = mActivity.getString(R.string.side_list_show_more);
        String less = mActivity.getString(R.string.side_list_show_less);
        // The Show more row appears only once the server's keywords have loaded.
        TestSupport.waitUntil(() -> TestSupport.sideMenuTitles(mActivity).contains(more));
        // The app's own Popular entry comes first, then the server's keywords by weight.
        assertEquals(List.of("Popular", "Pets", "Outdoors", more), keywordRows());

        TestSupport.tapSideMenu(mActivity, more);
        // Show more adds the folded keyword Food and turns the last row into Show less; tapping
        // that folds the list back.
        assertEquals(List.of("Popular", "Pets", "Outdoors", "Food", less), keywordRows());
        TestSupport.tapSideMenu(mActivity, less);
        assertEquals(List.of("Popular", "Pets", "Outdoors", more), keywordRows());
    }

    /** The side menu's rows between the best collections and the account header. */
    private List<String> keywordRows() {
        List<String> rows = TestSupport.sideMenuTitles(mActivity);
        int best = rows.indexOf(mActivity.getString(R.string.best_100_collections));
        // Both bounds are exclusive: the best-collections row and the account header are dropped,
        // leaving only the keyword rows; subList throws if the header row is missing.
        return rows.subList(best + 1, rows.indexOf(mActivity.getString(R.string.account_capital)));
    }

    @Test
    public void bestCollectionsOfTheSideMenuListTheMostFollowedAndOpenOne() throws Exception {
        Store.Collection trips = collection(mStore, mBobby, "Trips", card(mStore, mBobby, "Lisbon", 3));
        Store.Collection cats = collection(mStore, mBobby, "Cat pictures", card(mStore, mBobby, "Cat nap", 1));
        mActivity = TestSupport.startSignedIn("bestie");
        // bestie follows Cat pictures after the app has started, and the list still ranks it
        // first, so the list is read from the server when the row is tapped.
        follow(mStore, mStore.userByName("bestie"), cats);

        TestSupport.tapSideMenu(mActivity, mActivity.getString(R.string.best_100_collections));
        TestSupport.waitForContent(mActivity, LanretraFragmentType.BEST_COLLECTIONS);
        TestSupport.waitUntil(() -> bestCells().size() == 2);
        // Cat pictures, with one follower, ranks above Trips with none.
        assertEquals(List.of("Cat pictures", "Trips"), bestNames());

        // Index 1 is Trips, whose id the collection screen then receives as its argument.
        bestCells().get(1).findViewById(R.id.collection_selector).performClick();
        TestSupport.waitForContent(mActivity, LanretraFragmentType.FEED_COLLECTION);
        assertEquals(trips.id, content().getArguments().getInt("collection_id"));
    }

    @Test
    public void bestCollectionsGoBackWhenTheServerCannotBeReached() throws Exception {
        mActivity = TestSupport.startSignedIn("offline");
        // Stopped after startup, so only requests made after this point fail.
        mServer.stop();
        List<LanretraFragmentType> shown = new ArrayList<LanretraFragmentType>();
        // Records the type of every content fragment shown from here on.
        mActivity.getLanretraFragmentManager().addFragmentChangedListener(fragment ->
                shown.add(mActivity.getLanretraFragmentManager().getLanretraFragmentType(fragment)));

        TestSupport.tapSideMenu(mActivity, mActivity.getString(R.string.best_100_collections));
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(mActivity.getString(R.string.fail_to_connect_a_server), ShadowToast.getTextOfLatestToast());
        TestSupport.waitForContent(mActivity, LanretraFragmentType.HOME);
        // The best-collections screen is shown first and then replaced by HOME after the failure.
        assertEquals(List.of(LanretraFragmentType.BEST_COLLECTIONS, LanretraFragmentType.HOME), shown);
    }

    @Test
    public void bestCollectionsAreOfferedForEnglishAndKoreanOnly() throws Exception {
        // The default language is set before the app starts, so the side menu is built for
        // Japanese and has no best-collections row.
        LanretraPreference.setDefaultLanguage(RuntimeEnvironment.getApplication(), "ja", "Japanese");
        mActivity = TestSupport.startSignedIn("japan");
        assertFalse(TestSupport.sideMenuTitles(mActivity).contains(mActivity.getString(R.string.best_100_collections)));
    }
}

/*
 * Robolectric tests that drive the main activity against the stub API server and check what each
 * search screen tab lists. setUp starts the server, signs up bobby and seeds two collections, each
 * holding one card tagged with the CATS or TRAVEL interest id. Each test signs in, submits a query
 * through search(), waits for the SEARCH content fragment, and then reads the titles or ids that
 * the search pager's pages show. content(), page() and currentTab() all read the current content
 * fragment, so their results follow whatever screen is showing when they are called. tearDown
 * finishes the activity and stops the server after every test.
 */
package com.lanretra.application.search;

import static com.lanretra.test.StoreFixtures.card;
import static com.lanretra.test.StoreFixtures.collection;
import static com.lanretra.test.StoreFixtures.join;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.lanretra.android.R;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.fragment_manager.LanretraFragmentType;
import com.lanretra.application.main.LanretraMainActivity;
import com.lanretra.custom_view.LanretraSearchView;
import com.lanretra.stub.api.ApiServer;
import com.lanretra.stub.api.Store;
import com.lanretra.test.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Searching cards, interests and collections from the action bar's search view; the
 * search type follows the home tab, and the search screen's tabs search the other types.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Interest ids given to card() and join(). The interest-tab assertions compare the search
     * results against these same ids.
     */
    private static final int CATS = 1;
    private static final int TRAVEL = 3;

    /**
     * Comes from the server started in setUp. Tests that need another user, like catlover, write
     * to it directly through join().
     */
    private Store mStore;
    private Store.User mBobby;
    private LanretraMainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        ApiServer server = TestSupport.startServer();
        mStore = server.store();
        TestSupport.signUp("bobby");
        mBobby = mStore.userByName("bobby");
        // One collection per interest, each with one card. The exact-list assertions below expect
        // "cat" to find only the CATS card, collection and interest, and "trip"/"lisbon" to find
        // only the TRAVEL ones.
        collection(mStore, mBobby, "Cat pictures", card(mStore, mBobby, "Cat nap", CATS));
        collection(mStore, mBobby, "Trips", card(mStore, mBobby, "Lisbon", TRAVEL));
    }

    @After
    public void tearDown() {
        TestSupport.finishMain();
        TestSupport.stopServer();
    }

    private LanretraFragment content() {
        // Looked up on every call rather than cached, because a second search puts a new fragment
        // in the content slot.
        return mActivity.getLanretraFragmentManager().getContentFragment();
    }

    /**
     * Taps the search item of the screen's own menu, inflated as the action bar does, and submits
     * the query in the search view it opens.
     */
    private void search(String query) {
        MenuItem item = TestSupport.menu(mActivity).findItem(R.id.menu_search);
        // The tap goes to whichever fragment is showing, so that screen decides which tab the
        // search opens on. setQuery with true then submits the query at once.
        content().onOptionsItemSelected(item);
        ((LanretraSearchView) item.getActionView()).setQuery(query, true);
    }

    private int currentTab() {
        // Pager index as the tests use it: 0 cards, 1 interests, 2 collections. This only works
        // once the search frame with its pager is the content. Otherwise findViewById returns null
        // and the call throws.
        return ((android.support.v4.view.ViewPager) content().getView().findViewById(R.id.pager)).getCurrentItem();
    }

    private <T extends Fragment> T page(Class<T> type) {
        // Can be null before the pager has created that page, which is why
        // searchWithoutMatchesSaysSo checks for null inside its wait.
        return TestSupport.page(content(), type);
    }

    private List<Long> interests() {
        return TestSupport.interestIds(page(SearchInterestFragment.class));
    }

    private List<String> cards() {
        return TestSupport.cardTitles(page(SearchFeedFragment.class));
    }

    private List<String> collections() {
        return TestSupport.collectionTitles(page(SearchCollectionFragment.class));
    }

    @Test
    public void searchFromHomeFindsInterestsThenCardsAndCollectionsOnTheOtherTabs() throws Exception {
        mActivity = TestSupport.startSignedIn("seeker");
        search("cat");
        TestSupport.waitForContent(mActivity, LanretraFragmentType.SEARCH);
        // The pages load after the frame appears, so reads are done only after settling and inside
        // waitUntil.
        TestSupport.settle();
        // Home opens on its interests tab, so the search starts there.
        TestSupport.waitUntil(() -> currentTab() == 1 && interests().equals(List.of((long) CATS)));

        // Tab 0 is the card page, which runs its own query for "cat".
        TestSupport.tapTab(mActivity, 0);
        TestSupport.waitUntil(() -> cards().equals(List.of("Cat nap")));
        TestSupport.tapTab(mActivity, 2);
        TestSupport.waitUntil(() -> collections().equals(List.of("Cat pictures")));
        // Back on the interests tab, whose feed has ended, nothing is loading.
        TestSupport.tapTab(mActivity, 1);
        TestSupport.settle();
        // The loading indicator must be GONE, not merely hidden, once the interest feed has no
        // more pages.
        assertEquals(View.GONE, page(SearchInterestFragment.class).getView().findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void searchFromTheCollectionsTabLooksForCollections() throws Exception {
        mActivity = TestSupport.startSignedIn("curator");
        // Switching home to its collections tab first makes the search open on the collections tab
        // (index 2).
        TestSupport.tapTab(mActivity, 2);
        search("trip");
        TestSupport.waitForContent(mActivity, LanretraFragmentType.SEARCH);
        TestSupport.settle();
        TestSupport.waitUntil(() -> currentTab() == 2 && collections().equals(List.of("Trips")));
    }

    @Test
    public void searchFromAnInterestLooksForCards() throws Exception {
        TestSupport.signUp("catlover");
        join(mStore, mStore.userByName("catlover"), CATS);
        // startApp rather than startSignedIn, so the home grid shows the interest joined directly
        // in the store.
        mActivity = TestSupport.startApp();
        // Her interest's cell on the home grid opens it.
        TestSupport.waitUntil(() -> TestSupport.gridCell(mActivity, R.id.home_interest_grid, CATS) != null);
        TestSupport.gridCell(mActivity, R.id.home_interest_grid, CATS).performClick();
        TestSupport.waitForContent(mActivity, LanretraFragmentType.INTEREST_FRAME);

        search("lisbon");
        TestSupport.waitForContent(mActivity, LanretraFragmentType.SEARCH);
        TestSupport.settle();
        // From an interest frame the search opens on the cards tab. "lisbon" is a TRAVEL card, so
        // results are not limited to the CATS interest that was open.
        TestSupport.waitUntil(() -> currentTab() == 0 && cards().equals(List.of("Lisbon")));
    }

    @Test
    public void searchingAgainReplacesTheSearch() throws Exception {
        mActivity = TestSupport.startSignedIn("rethinker");
        search("cat");
        TestSupport.waitForContent(mActivity, LanretraFragmentType.SEARCH);
        // Kept to compare by identity, since the second search's frame has the same type.
        LanretraFragment first = content();
        search("travel");
        // Waits for a different SearchFrameFragment instance, not just any search content.
        TestSupport.waitUntil(() -> content() != first && content() instanceof SearchFrameFragment);
        TestSupport.settle();
        // The new frame shows the new query's interest, not the old one.
        TestSupport.waitUntil(() -> interests().equals(List.of((long) TRAVEL)));

        // The first search is gone: back leads home.
        mActivity.onBackPressed();
        // Reaching HOME in one back press shows that the first search was replaced rather than
        // stacked.
        TestSupport.waitForContent(mActivity, LanretraFragmentType.HOME);
    }

    @Test
    public void searchWithoutMatchesSaysSo() throws Exception {
        mActivity = TestSupport.startSignedIn("nomatch");
        search("zebra");
        TestSupport.waitForContent(mActivity, LanretraFragmentType.SEARCH);
        TestSupport.settle();
        // Both the null check and isShown are needed: the page may not exist yet, and the empty
        // view exists before it is shown.
        TestSupport.waitUntil(() -> page(SearchInterestFragment.class) != null
                && page(SearchInterestFragment.class).getView().findViewById(R.id.grid_empty_description).isShown());
        TextView text = (TextView) page(SearchInterestFragment.class).getView().findViewById(R.id.grid_empty_description)
                .findViewById(R.id.description);
        // The interest page's empty header text comes from its own string resource.
        assertEquals(mActivity.getString(R.string.search_interest_list_empty_header_text), text.getText().toString());

        // The card page has its own empty text. It is found by text search because no view id is
        // checked there.
        TestSupport.tapTab(mActivity, 0);
        TestSupport.waitUntil(() -> page(SearchFeedFragment.class) != null && TestSupport.findText(
                page(SearchFeedFragment.class).getView(), mActivity.getString(R.string.search_card_list_empty_header_text)) != null);
    }
}

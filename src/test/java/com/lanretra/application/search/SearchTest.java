package com.lanretra.application.search;

import static com.lanretra.test.StoreFixtures.card;
import static com.lanretra.test.StoreFixtures.collection;
import static com.lanretra.test.StoreFixtures.join;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PLAPullToRefreshListView;
import com.huewu.pla.lib.internal.PLA_ListView;
import com.lanretra.android.R;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.fragment_manager.LanretraFragmentType;
import com.lanretra.application.interest.InterestFrameFragment;
import com.lanretra.application.main.LanretraMainActivity;
import com.lanretra.custom_view.LanretraSearchView;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.stub.api.ApiServer;
import com.lanretra.stub.api.Store;
import com.lanretra.test.TestSupport;

import org.holoeverywhere.widget.GridView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 30: searching cards, interests and collections from the action bar's search view; the
 * search type follows the home tab, and the search screen's tabs search the other types.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private static final int CATS = 1;
    private static final int TRAVEL = 3;

    private Store mStore;
    private Store.User mBobby;
    private LanretraMainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        ApiServer server = TestSupport.startServer();
        mStore = server.store();
        TestSupport.signUp("bobby");
        mBobby = mStore.userByName("bobby");
        // The preference and the lists the app keeps outlive earlier tests of the same JVM.
        LanretraPreference.setDefaultLanguage(RuntimeEnvironment.getApplication(), "en", "English");
        LanretraProvider.clearFilteredLists();
        collection(mStore, mBobby, "Cat pictures", card(mStore, mBobby, "Cat nap", CATS));
        collection(mStore, mBobby, "Trips", card(mStore, mBobby, "Lisbon", TRAVEL));
    }

    @After
    public void tearDown() {
        TestSupport.finishMain();
        TestSupport.stopServer();
    }

    private LanretraFragment content() {
        return mActivity.getLanretraFragmentManager().getContentFragment();
    }

    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment fragment : content().getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** Lets time pass, as for a user: screens load once their enter animation is over. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Taps the search item of the screen's own menu, inflated as the action bar does, and submits
     * the query in the search view it opens.
     */
    private void search(String query) {
        LanretraFragment screen = content();
        Menu menu = new MenuBuilder(mActivity);
        screen.onCreateOptionsMenu(menu, mActivity.getSupportMenuInflater());
        MenuItem item = menu.findItem(R.id.menu_search);
        screen.onOptionsItemSelected(item);
        ((LanretraSearchView) item.getActionView()).setQuery(query, true);
    }

    /** Taps a tab of the search screen: 0 cards, 1 interests, 2 collections. */
    private void tapTab(int index) {
        ((ViewGroup) content().getView().findViewById(R.id.tabs)).getChildAt(index).performClick();
    }

    private int currentTab() {
        return ((android.support.v4.view.ViewPager) content().getView().findViewById(R.id.pager)).getCurrentItem();
    }

    /** The ids of the interests the interests tab lists. */
    private List<Long> interestIds() {
        List<Long> ids = new ArrayList<Long>();
        SearchInterestFragment page = page(SearchInterestFragment.class);
        ListAdapter adapter = page == null ? null : ((GridView) page.getView().findViewById(R.id.home_collection_grid)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            ids.add(adapter.getItemId(i));
        }
        return ids;
    }

    /** The titles of the cards the cards tab shows. */
    private List<String> cardTitles() {
        List<String> titles = new ArrayList<String>();
        SearchFeedFragment page = page(SearchFeedFragment.class);
        if (page == null) {
            return titles;
        }
        PLA_ListView list = ((PLAPullToRefreshListView) page.getView().findViewById(R.id.content)).getRefreshableView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (LanretraViewTager.getCardIdTag(row) > 0) {
                titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
            }
        }
        return titles;
    }

    /** The titles of the collections the collections tab lists. */
    private List<String> collectionTitles() {
        List<String> titles = new ArrayList<String>();
        SearchCollectionFragment page = page(SearchCollectionFragment.class);
        if (page == null) {
            return titles;
        }
        ListAdapter adapter = ((ListView) page.getView().findViewById(android.R.id.list)).getAdapter();
        ListAdapter collections = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        for (int i = 0; i < collections.getCount(); i++) {
            titles.add(LanretraProvider.getCollection(((Cursor) collections.getItem(i)).getInt(0)).title);
        }
        return titles;
    }

    @Test
    public void searchFromHomeFindsInterestsThenCardsAndCollectionsOnTheOtherTabs() throws Exception {
        mActivity = TestSupport.startSignedIn("seeker");
        search("cat");
        TestSupport.waitForContent(mActivity, LanretraFragmentType.SEARCH);
        settle();
        // Home opens on its interests tab, so the search starts there.
        TestSupport.waitUntil(() -> currentTab() == 1 && interestIds().equals(List.of((long) CATS)));

        tapTab(0);
        TestSupport.waitUntil(() -> cardTitles().equals(List.of("Cat nap")));
        tapTab(2);
        TestSupport.waitUntil(() -> collectionTitles().equals(List.of("Cat pictures")));
    }

    @Test
    public void searchFromTheCollectionsTabLooksForCollections() throws Exception {
        mActivity = TestSupport.startSignedIn("curator");
        ((ViewGroup) content().getView().findViewById(R.id.tabs)).getChildAt(2).performClick();
        search("trip");
        TestSupport.waitForContent(mActivity, LanretraFragmentType.SEARCH);
        settle();
        TestSupport.waitUntil(() -> currentTab() == 2 && collectionTitles().equals(List.of("Trips")));
    }

    @Test
    public void searchFromAnInterestLooksForCards() throws Exception {
        TestSupport.signUp("catlover");
        join(mStore, mStore.userByName("catlover"), CATS);
        mActivity = TestSupport.startApp();
        // Her interest's cell on the home grid opens it.
        ViewGroup grid = (ViewGroup) content().getView().findViewById(R.id.home_interest_grid);
        View[] cats = new View[1];
        TestSupport.waitUntil(() -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (Integer.valueOf(CATS).equals(grid.getChildAt(i).getTag(R.id.grid_id))) {
                    cats[0] = grid.getChildAt(i);
                }
            }
            return cats[0] != null;
        });
        cats[0].performClick();
        TestSupport.waitUntil(() -> content() instanceof InterestFrameFragment);

        search("lisbon");
        TestSupport.waitForContent(mActivity, LanretraFragmentType.SEARCH);
        settle();
        TestSupport.waitUntil(() -> currentTab() == 0 && cardTitles().equals(List.of("Lisbon")));
    }

    @Test
    public void searchingAgainReplacesTheSearch() throws Exception {
        mActivity = TestSupport.startSignedIn("rethinker");
        search("cat");
        TestSupport.waitForContent(mActivity, LanretraFragmentType.SEARCH);
        LanretraFragment first = content();
        search("travel");
        TestSupport.waitUntil(() -> content() != first && content() instanceof SearchFrameFragment);
        settle();
        TestSupport.waitUntil(() -> interestIds().equals(List.of((long) TRAVEL)));

        // The first search is gone: back leads home.
        mActivity.onBackPressed();
        TestSupport.waitForContent(mActivity, LanretraFragmentType.HOME);
    }

    @Test
    public void searchWithoutMatchesSaysSo() throws Exception {
        mActivity = TestSupport.startSignedIn("nomatch");
        search("zebra");
        TestSupport.waitForContent(mActivity, LanretraFragmentType.SEARCH);
        settle();
        TestSupport.waitUntil(() -> page(SearchInterestFragment.class) != null
                && page(SearchInterestFragment.class).getView().findViewById(R.id.grid_empty_description).isShown());
        TextView text = (TextView) page(SearchInterestFragment.class).getView().findViewById(R.id.grid_empty_description)
                .findViewById(R.id.description);
        assertEquals(mActivity.getString(R.string.search_interest_list_empty_header_text), text.getText().toString());

        tapTab(0);
        TestSupport.waitUntil(() -> shows(page(SearchFeedFragment.class), mActivity.getString(R.string.search_card_list_empty_header_text)));
    }

    /** Whether the page shows a text view with the text. */
    private static boolean shows(Fragment page, String text) {
        return page != null && shows(page.getView(), text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}

package com.lanretra.application.explore;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanretra.android.R;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.activity_events.ShowDiscoverCollectionsEvent;
import com.lanretra.application.home.discover.DiscoverCollectionsFragment;
import com.lanretra.application.main.side_menu.item.ExploreSideItem;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.stub.api.ApiServer;
import com.lanretra.stub.api.Store;
import com.lanretra.test.ScreenHostActivity;
import com.lanretra.test.TestSupport;

import org.holoeverywhere.widget.GridView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 31 (explore a keyword from the side menu) and the discover list that shares its collections
 * request, on a throwaway host (ScreenHostActivity) until the main activity lands.
 */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    private Store mStore;
    private Store.User mAlice;
    private Store.User mBobby;
    private ActivityController<ScreenHostActivity> mHost;

    @Before
    public void setUp() throws Exception {
        ApiServer server = TestSupport.startServer();
        mStore = server.store();
        TestSupport.signUp("bobby");
        TestSupport.signUp("alice");
        mBobby = mStore.userByName("bobby");
        mAlice = mStore.userByName("alice");
        // The preference outlives earlier tests of the same JVM.
        LanretraPreference.setDefaultLanguage(RuntimeEnvironment.getApplication(), "en", "English");
    }

    @After
    public void tearDown() {
        if (mHost != null) {
            mHost.pause().stop().destroy();
        }
        TestSupport.stopServer();
    }

    /** A collection of the owner's holding one English card in the interest. */
    private Store.Collection collection(Store.User owner, String title, int interestId) {
        synchronized (mStore) {
            Store.Card card = new Store.Card();
            card.id = mStore.nextId();
            card.userId = owner.id;
            card.title = title + " card";
            card.languageCode = "en";
            card.createdAt = System.currentTimeMillis();
            card.parties.add(interestId);
            mStore.cards.put(card.id, card);
            Store.Collection collection = new Store.Collection();
            collection.id = mStore.nextId();
            collection.userId = owner.id;
            collection.title = title;
            collection.createdAt = System.currentTimeMillis();
            collection.clips.put(card.id, System.currentTimeMillis());
            mStore.collections.put(collection.id, collection);
            return collection;
        }
    }

    private LanretraFragment content() {
        return mHost.get().getLanretraFragmentManager().getContentFragment();
    }

    private <T extends Fragment> T child(Class<T> type) {
        for (Fragment fragment : content().getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** The titles of the collections a collection list shows. */
    private List<String> collectionTitles(Fragment list) {
        List<String> titles = new ArrayList<String>();
        ListAdapter adapter = ((ListView) list.getView().findViewById(android.R.id.list)).getAdapter();
        ListAdapter collections = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        for (int i = 0; i < collections.getCount(); i++) {
            titles.add(LanretraProvider.getCollection(((Cursor) collections.getItem(i)).getInt(0)).title);
        }
        return titles;
    }

    private List<Long> interestIds(Fragment grid) {
        List<Long> ids = new ArrayList<Long>();
        ListAdapter adapter = ((GridView) grid.getView().findViewById(R.id.home_collection_grid)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            ids.add(adapter.getItemId(i));
        }
        return ids;
    }

    @Test
    public void keywordItemOfTheSideMenuShowsItsInterestsAndCollections() throws Exception {
        collection(mBobby, "Cat pictures", 1);
        collection(mBobby, "Trips", 3);
        mHost = Robolectric.buildActivity(ScreenHostActivity.class).setup();
        final ListView sideList = mHost.get().getSideList();
        final int[] pets = {-1};
        TestSupport.waitUntil(() -> {
            for (int i = 0; i < sideList.getAdapter().getCount(); i++) {
                Object item = sideList.getAdapter().getItem(i);
                if (item instanceof ExploreSideItem && "Pets".equals(((ExploreSideItem) item).getTitle())) {
                    pets[0] = i;
                }
            }
            return pets[0] != -1;
        });

        sideList.performItemClick(null, pets[0], pets[0]);
        TestSupport.waitUntil(() -> content() instanceof ExploreFrameFragment
                && child(ExploreInterestsFragment.class) != null && child(ExploreCollectionsFragment.class) != null
                && interestIds(child(ExploreInterestsFragment.class)).size() == 2
                && collectionTitles(child(ExploreCollectionsFragment.class)).size() == 1);
        // Cats and dogs are the Pets interests; Trips is under travel, not a pet.
        assertEquals(List.of(1L, 2L), interestIds(child(ExploreInterestsFragment.class)));
        assertEquals(List.of("Cat pictures"), collectionTitles(child(ExploreCollectionsFragment.class)));
    }

    @Test
    public void discoverLeavesOutOwnAndFollowedCollections() throws Exception {
        collection(mAlice, "Mine", 1);
        Store.Collection followed = collection(mBobby, "Followed", 2);
        collection(mBobby, "New to me", 3);
        synchronized (mStore) {
            followed.followers.put(mAlice.id, mStore.nextId());
        }
        mHost = Robolectric.buildActivity(ScreenHostActivity.class).setup();

        // As the last cover of the home collections does.
        LanretraEventBus.getInstance().post(new ShowDiscoverCollectionsEvent());
        TestSupport.waitUntil(() -> content() instanceof DiscoverCollectionsFragment
                && collectionTitles(content()).size() == 1);
        assertEquals(List.of("New to me"), collectionTitles(content()));
    }
}

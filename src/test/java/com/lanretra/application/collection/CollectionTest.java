/*
 * Exercises collection screens of the main activity against a local API server, checking both what
 * the screen shows and what the server's Store holds. setUp keeps the server's Store; each test
 * seeds users, cards and collections through StoreFixtures, signs in as alice, then navigates by
 * performing clicks or calling menu handlers. Store reads go through stored(), which holds the
 * store's monitor, and views are found by walking the content fragment's tree with views(),
 * picking rows by their card or collection id tag. When fixtures are made matters: some exist
 * before the app starts so the first load shows them, and others are added after sign-in and reach
 * the screen only when it loads again. openFromBest and openOwn wait until the collection shows at
 * least one card, so every collection opened that way is seeded with a card.
 */
package com.lanretra.application.collection;

import static com.lanretra.test.StoreFixtures.card;
import static com.lanretra.test.StoreFixtures.collection;
import static com.lanretra.test.StoreFixtures.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.common.dialog.LoadingFragment;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.events.activity_events.ShowCollectionEvent;
import com.lanretra.application.events.activity_events.ShowFragmentEvent;
import com.lanretra.application.fragment_manager.LanretraFragmentType;
import com.lanretra.application.json.AuthJson;
import com.lanretra.application.json.CardJson;
import com.lanretra.application.main.LanretraMainActivity;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.LanretraViewTager;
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
import java.util.List;
import java.util.concurrent.Callable;

/**
 * From the start: clipping a card into collections and onto the cover page,
 * creating a collection while clipping, viewing a collection with its cards and followers,
 * following and liking it, and managing one's own.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionTest {
    /**
     * Passed to every card() call as the same fourth argument; no test varies it.
     */
    private static final int CATS = 1;
    /**
     * The same Store object the server serves from, so changes made here reach the app through the
     * API.
     */
    private Store mStore;
    private LanretraMainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        ApiServer server = TestSupport.startServer();
        // Only the Store is kept; tearDown stops the server through TestSupport.
        mStore = server.store();
    }

    @After
    public void tearDown() {
        TestSupport.finishMain();
        TestSupport.stopServer();
    }

    // ---- data no app call of these jobs makes

    private Store.User me() {
        // Looked up each time, so it returns the server's current record for alice; it requires
        // alice to be signed up.
        return mStore.userByName("alice");
    }

    private <T> T stored(Callable<T> read) throws Exception {
        // Every read holds the store's monitor, the same lock the tests take when they change the
        // store directly.
        synchronized (mStore) {
            return read.call();
        }
    }

    // ---- the screen

    private LanretraFragment content() {
        return mActivity.getLanretraFragmentManager().getContentFragment();
    }

    /** The views under root with that id, in screen order. */
    private static List<View> views(View root, int id) {
        // Walks the tree depth-first, root before children and children by index. For a matching
        // root with two matching children, the list is root, first child, second child.
        List<View> found = new ArrayList<View>();
        if (root.getId() == id) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return found;
    }

    private View view(int id) {
        List<View> found = views(content().getView(), id);
        // Returns null when no view has the id, instead of failing.
        return found.isEmpty() ? null : found.get(0);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The view with that id that carries the collection id as its tag. */
    private View tagged(int id, int collectionId) {
        for (View view : views(content().getView(), id)) {
            // Integer.valueOf(...).equals compares by value and is false when the tag is unset
            // (null), so untagged views are skipped.
            if (Integer.valueOf(collectionId).equals(view.getTag(R.id.collection_id))) {
                return view;
            }
        }
        return null;
    }

    /** Opens a collection as a reader does: side menu, best collections, its cover. */
    private void openFromBest(Store.Collection collection) throws Exception {
        TestSupport.tapSideMenu(mActivity, "Best 100 collections");
        TestSupport.waitForContent(mActivity, LanretraFragmentType.BEST_COLLECTIONS);
        // Polls because the best-collections list fills in after its request returns.
        TestSupport.waitUntil(() -> tagged(R.id.collection_selector, collection.id) != null);
        tagged(R.id.collection_selector, collection.id).performClick();
        waitForCollection(collection);
    }

    /** Opens one of the user's own collections from the profile the side menu's first row shows. */
    private void openOwn(Store.Collection collection) throws Exception {
        TestSupport.openOwnProfile(mActivity);
        TestSupport.waitUntil(() -> tagged(R.id.cover, collection.id) != null);
        tagged(R.id.cover, collection.id).performClick();
        waitForCollection(collection);
    }

    private void waitForCollection(Store.Collection collection) throws Exception {
        TestSupport.waitForContent(mActivity, LanretraFragmentType.FEED_COLLECTION);
        // All three must hold: the argument names this collection, its title is shown, and its
        // cards have loaded. A collection with no cards would keep this waiting.
        TestSupport.waitUntil(() -> content().getArguments().getInt("collection_id") == collection.id
                && collection.title.equals(text(R.id.collection_name)) && !cardTitles().isEmpty());
    }

    /** The titles of the cards the open collection's list holds, top first. */
    private List<String> cardTitles() {
        return TestSupport.cardTitles(content());
    }

    private void tapMenu(int id) {
        // The activity menu's item is passed straight to the fragment's handler instead of tapping
        // the action bar.
        content().onOptionsItemSelected(TestSupport.menu(mActivity).findItem(id));
    }

    private String menuTitle(int id) {
        return TestSupport.menu(mActivity).findItem(id).getTitle().toString();
    }

    private String string(int id) {
        return mActivity.getString(id);
    }

    private Dialog dialog(FragmentManager manager, String tag) throws Exception {
        return TestSupport.dialog(manager, tag).getDialog();
    }

    // ---- the clip screen

    /** Taps Clip on the card in the open collection's list. */
    private void clickClip(Store.Card card) {
        for (View button : views(content().getView(), R.id.card_btn_clip)) {
            // Each clip button is tagged with its card's id, which is how the right card is picked
            // when the list shows several.
            if (LanretraViewTager.getCardIdTag(button) == card.id) {
                button.performClick();
                return;
            }
        }
        // Fails with the card's title when no clip button on screen belongs to it.
        throw new AssertionError("no card " + card.title);
    }

    /**
     * Taps Clip on the card and waits for the clip screen to list the user's collections as the
     * server has them (the screen asks for the user anew).
     */
    private void tapClip(Store.Card card) throws Exception {
        // The user object is captured before the tap. The clip screen asks for the user again, and
        // the wait ends when a different instance (compared by reference) is stored, even if its
        // contents are the same.
        AuthJson before = LanretraInstanceData.getCurrentUser(mActivity);
        clickClip(card);
        TestSupport.waitForContent(mActivity, LanretraFragmentType.CLIP);
        TestSupport.waitUntil(() -> LanretraInstanceData.getCurrentUser(mActivity) != before);
    }

    private GridView grid() {
        return (GridView) view(R.id.home_collection_grid);
    }

    /** The row of the clip grid that shows the collection. */
    private int row(String title) {
        // Starts at 1 because row 0 is "New collection" (tapRow(0) opens the create dialog);
        // returns -1 when no row has the title.
        for (int i = 1; i < grid().getAdapter().getCount(); i++) {
            if (title.equals(((CardJson.SimpleCollection) grid().getAdapter().getItem(i)).title)) {
                return i;
            }
        }
        return -1;
    }

    private void tapRow(int position) {
        // Clicks by position and the adapter's item id with no child view, so the row doesn't need
        // to be on screen.
        grid().performItemClick(null, position, grid().getAdapter().getItemId(position));
    }

    private TextView coverPage() {
        return (TextView) view(R.id.show_on_coverpage);
    }

    private void tapDone() throws Exception {
        // Done on the clip screen closes it and returns to the collection feed.
        mActivity.getSupportActionBar().getCustomView().findViewById(R.id.done).performClick();
        TestSupport.waitForContent(mActivity, LanretraFragmentType.FEED_COLLECTION);
    }

    // ---- clip a card into collections and onto the cover page

    @Test
    public void clippingACardIntoOwnCollectionShowsItOnTheCoverPage() throws Exception {
        Store.User bob = user(mStore, "bob");
        Store.Card cat = card(mStore, bob, "A cat on a mat", CATS);
        Store.Collection cats = collection(mStore, bob, "Cat pictures", cat);
        mActivity = TestSupport.startSignedIn("alice");
        // Favourites is made after sign-in but before the clip screen opens; the clip screen's
        // fresh user request is what lists it.
        Store.Collection favourites = collection(mStore, me(), "Favourites");
        openFromBest(cats);

        tapClip(cat);
        // Not clipped yet: nothing to load, and nothing to show on the cover page.
        assertEquals(string(R.string.tap_to_show_on_cover_page_too), coverPage().getText().toString());
        // Before any clip, the cover-page switch shows its "tap to show" text and is disabled.
        assertFalse(coverPage().isEnabled());
        tapRow(row("Favourites"));
        // The clip is saved on the server as soon as the row is tapped, before done.
        TestSupport.waitUntil(() -> stored(() -> favourites.clips.containsKey(cat.id)));
        assertTrue(grid().isItemChecked(row("Favourites")));
        // The first clip puts the card on the cover page too, unless the user taps it off.
        assertEquals(string(R.string.show_on_cover_page_too), coverPage().getText().toString());

        tapDone();
        // The cover page is written only when the screen closes with done.
        TestSupport.waitUntil(() -> stored(() -> me().coverPage.contains(cat.id)));
        // The count reads "2" because the card is now in bob's Cat pictures and alice's
        // Favourites.
        TestSupport.waitUntil(() -> "2".equals(text(R.id.card_clipping_count)));
    }

    @Test
    public void ownCardStaysInAtLeastOneCollection() throws Exception {
        // Her collections are in before the app starts, so the clip screen lists them before it
        // hears where the card is clipped.
        TestSupport.signUp("alice");
        Store.Card tea = card(mStore, me(), "Green tea", CATS);
        Store.Collection mine = collection(mStore, me(), "Mine", tea);
        Store.Collection other = collection(mStore, me(), "Other", tea);
        synchronized (mStore) {
            // Put on the cover page under the store's lock, before the app starts, so the clip
            // screen finds it there.
            me().coverPage.add(tea.id);
        }
        mActivity = TestSupport.startApp();
        openOwn(mine);

        tapClip(tea);
        // The clip state comes from the server: in both collections and on the cover page.
        TestSupport.waitUntil(() -> grid().isItemChecked(row("Mine")) && grid().isItemChecked(row("Other")));
        assertEquals(string(R.string.show_on_cover_page_too), coverPage().getText().toString());

        // With another collection holding it, the card may leave Mine...
        tapRow(row("Mine"));
        TestSupport.waitUntil(() -> stored(() -> !mine.clips.containsKey(tea.id)));
        assertFalse(grid().isItemChecked(row("Mine")));
        // ...but not the last one.
        tapRow(row("Other"));
        assertEquals(string(R.string.clip_cards_posted_by_you_must_belong_to_at_least_one_of_your_collections),
                ShadowToast.getTextOfLatestToast());
        assertTrue(grid().isItemChecked(row("Other")));

        // Taken off the cover page, it leaves it when the screen closes.
        coverPage().performClick();
        assertEquals(string(R.string.tap_to_show_on_cover_page_too), coverPage().getText().toString());
        tapDone();
        TestSupport.waitUntil(() -> stored(() -> !me().coverPage.contains(tea.id)));
        // Other still holds the card after done.
        assertTrue(stored(() -> other.clips.containsKey(tea.id)));
        // Mine, open behind the clip screen, no longer lists the card.
        TestSupport.waitUntil(() -> cardTitles().isEmpty());
    }

    @Test
    public void clipScreenClosesWhenTheCardsClipsCannotBeLoaded() throws Exception {
        mActivity = TestSupport.startSignedIn("alice");
        Store.Card tea = card(mStore, me(), "Green tea", CATS);
        Store.Collection mine = collection(mStore, me(), "Mine", tea);
        openOwn(mine);
        // Deleted elsewhere after the list showed it.
        synchronized (mStore) {
            // The card is deleted on the server after the feed has shown it, so the clip screen's
            // request for its clips fails.
            mStore.removeCard(tea);
        }

        // clickClip is used rather than tapClip because the clip screen doesn't stay open to load
        // the user.
        clickClip(tea);
        TestSupport.waitUntil(() -> string(R.string.fail_to_connect_a_server).equals(ShadowToast.getTextOfLatestToast()));
        // After the connection toast the app is back on the collection feed.
        TestSupport.waitForContent(mActivity, LanretraFragmentType.FEED_COLLECTION);
    }

    // ---- create a new collection from the clip screen

    @Test
    public void creatingACollectionWhileClippingClipsTheCardIntoIt() throws Exception {
        Store.User bob = user(mStore, "bob");
        Store.Card cat = card(mStore, bob, "A cat on a mat", CATS);
        Store.Collection cats = collection(mStore, bob, "Cat pictures", cat);
        mActivity = TestSupport.startSignedIn("alice");
        openFromBest(cats);
        tapClip(cat);

        // Row 0 opens the dialog tagged "add new collection".
        tapRow(0);
        Dialog create = dialog(mActivity.getSupportFragmentManager(), "add new collection");
        // An empty title sends nothing.
        TestSupport.input(create).setText("  ");
        create.findViewById(R.id.btn_positive).performClick();
        TestSupport.waitUntil(() -> true);
        assertTrue(create.isShowing());
        assertTrue(stored(() -> mStore.collections.values().stream().noneMatch(c -> c.userId == me().id)));

        TestSupport.input(create).setText("Dogs");
        create.findViewById(R.id.btn_positive).performClick();
        // The dialog closes and the new row appears once the server has answered.
        TestSupport.waitUntil(() -> !create.isShowing() && row("Dogs") > 0);
        // Alice has only this collection, so the first one with her id is Dogs.
        Store.Collection dogs = stored(() -> mStore.collections.values().stream()
                .filter(c -> c.userId == me().id).findFirst().get());
        assertEquals("Dogs", dogs.title);
        // A collection created from the clip screen holds the card straight away and is shown
        // checked.
        assertTrue(stored(() -> dogs.clips.containsKey(cat.id)));
        assertTrue(grid().isItemChecked(row("Dogs")));
        assertEquals(string(R.string.show_on_cover_page_too), coverPage().getText().toString());

        // A reply that comes while the user is away from the app closes its dialog all the same.
        tapRow(0);
        Dialog birds = dialog(mActivity.getSupportFragmentManager(), "add new collection");
        TestSupport.input(birds).setText("Birds");
        // The click and the wait happen while the user is away from the app. The dialog must still
        // be gone when the reply arrives.
        TestSupport.whileAway(() -> {
            birds.findViewById(R.id.btn_positive).performClick();
            TestSupport.waitUntil(() -> mActivity.getSupportFragmentManager().findFragmentByTag("add new collection") == null);
            return null;
        });
        // Birds is created and holds the card even though the reply came while away.
        assertTrue(stored(() -> mStore.collections.values().stream()
                .anyMatch(c -> c.title.equals("Birds") && c.clips.containsKey(cat.id))));

        tapDone();
        // Done still puts the card on the cover page after clips made through new collections.
        TestSupport.waitUntil(() -> stored(() -> me().coverPage.contains(cat.id)));
    }

    @Test
    public void creatingACollectionForACardGoneFromTheServerKeepsTheDialog() throws Exception {
        Store.User bob = user(mStore, "bob");
        Store.Card cat = card(mStore, bob, "A cat on a mat", CATS);
        Store.Collection cats = collection(mStore, bob, "Cat pictures", cat);
        mActivity = TestSupport.startSignedIn("alice");
        openFromBest(cats);
        tapClip(cat);
        synchronized (mStore) {
            // The card is removed after the clip screen opened, so creating a collection for it
            // fails on the server.
            mStore.removeCard(cat);
        }

        tapRow(0);
        Dialog create = dialog(mActivity.getSupportFragmentManager(), "add new collection");
        TestSupport.input(create).setText("Dogs");
        create.findViewById(R.id.btn_positive).performClick();
        TestSupport.waitUntil(() -> string(R.string.fail_to_connect_a_server).equals(ShadowToast.getTextOfLatestToast()));
        // On failure the dialog stays open and no collection is stored for alice.
        assertTrue(create.isShowing());
        assertTrue(stored(() -> mStore.collections.values().stream().noneMatch(c -> c.userId == me().id)));
    }

    // ---- view a collection, its cards and its followers

    @Test
    public void openingACollectionShowsItsCardsAndFollowers() throws Exception {
        Store.User bob = user(mStore, "bob");
        Store.User carol = user(mStore, "carol");
        // Two cards are created in order: "A cat on a mat" first, then "Two cats".
        Store.Collection cats = collection(mStore, bob, "Cat pictures", card(mStore, bob, "A cat on a mat", CATS),
                card(mStore, bob, "Two cats", CATS));
        synchronized (mStore) {
            // Carol follows the collection, with a fresh store id as the map value.
            cats.followers.put(carol.id, mStore.nextId());
        }
        mActivity = TestSupport.startSignedIn("alice");

        openFromBest(cats);
        TestSupport.waitUntil(() -> cardTitles().size() == 2);
        // The list shows the later card first: "Two cats" was created second and is on top.
        assertEquals(List.of("Two cats", "A cat on a mat"), cardTitles());
        // The author label may have whitespace around the name, so it is trimmed.
        assertEquals("bob", text(R.id.collection_author).trim());
        assertEquals("2 cards", text(R.id.collection_meta_cards_count));
        assertEquals("1 followers", text(R.id.collection_meta_followers_count));
        // Opening the collection records a read time for it on the server under "collection:" plus
        // its id.
        assertTrue(stored(() -> me().readAt.containsKey("collection:" + cats.id)));

        // The followers count opens the followers list.
        view(R.id.collection_meta_followers_count).performClick();
        TestSupport.waitForContent(mActivity, LanretraFragmentType.COLLECTION_FOLLOWERS);
        TestSupport.waitUntil(() -> view(R.id.user_name) != null);
        assertEquals("carol", text(R.id.user_name));

        // Back on the collection, its curator's name opens their profile.
        mActivity.onBackPressed();
        TestSupport.waitForContent(mActivity, LanretraFragmentType.FEED_COLLECTION);
        // The author label opens the curator's profile, with the name passed as the "username"
        // argument.
        view(R.id.collection_author).performClick();
        TestSupport.waitForContent(mActivity, LanretraFragmentType.FEED_USER);
        assertEquals("bob", content().getArguments().getString("username"));

        // One that cannot be loaded takes its loading screen down again.
        LanretraEventBus.getInstance().post(new ShowCollectionEvent(cats.id + 1000, ShowFragmentEvent.Type.ADD));
        // An id with no collection behind it still opens the collection screen type, and the
        // loading dialog, found by its class's simple name, is removed after the failure.
        TestSupport.waitForContent(mActivity, LanretraFragmentType.FEED_COLLECTION);
        TestSupport.waitUntil(() -> mActivity.getSupportFragmentManager().findFragmentByTag(LoadingFragment.class.getSimpleName()) == null);
    }

    @Test
    public void aCollectionWithoutFollowersSaysSo() throws Exception {
        mActivity = TestSupport.startSignedIn("alice");
        // Alice's collection is made after sign-in; openOwn's profile load shows it.
        Store.Collection mine = collection(mStore, me(), "Mine", card(mStore, me(), "Green tea", CATS));
        openOwn(mine);

        view(R.id.collection_meta_followers_count).performClick();
        TestSupport.waitForContent(mActivity, LanretraFragmentType.COLLECTION_FOLLOWERS);
        // With no followers the list shows its empty-state description.
        assertEquals(string(R.string.you_dont_have_any_followers_yet), text(R.id.description));
    }

    // ---- follow or unfollow a collection

    @Test
    public void followingACollectionFromItsMenu() throws Exception {
        Store.User bob = user(mStore, "bob");
        Store.Collection cats = collection(mStore, bob, "Cat pictures", card(mStore, bob, "A cat on a mat", CATS));
        mActivity = TestSupport.startSignedIn("alice");
        openFromBest(cats);
        // Another user's collection can be followed, not edited.
        assertNull(TestSupport.menu(mActivity).findItem(R.id.menu_edit));
        assertEquals(string(R.string.follow), menuTitle(R.id.menu_follow));

        tapMenu(R.id.menu_follow);
        // Following is stored on the server, after which the count and the menu title update.
        TestSupport.waitUntil(() -> stored(() -> cats.followers.containsKey(me().id)));
        TestSupport.waitUntil(() -> "1 followers".equals(text(R.id.collection_meta_followers_count)));
        assertEquals(string(R.string.following), menuTitle(R.id.menu_follow));
        // The owner, bob, gets a "collection_follow" notification.
        assertTrue(stored(() -> mStore.notifications.stream()
                .anyMatch(n -> n.userId == bob.id && n.type.equals("collection_follow"))));

        // A second tap on the same item unfollows.
        tapMenu(R.id.menu_follow);
        TestSupport.waitUntil(() -> stored(() -> cats.followers.isEmpty()));
        TestSupport.waitUntil(() -> "0 followers".equals(text(R.id.collection_meta_followers_count)));
        assertEquals(string(R.string.follow), menuTitle(R.id.menu_follow));
    }

    @Test
    public void followAndLikeAreUndoneWhenTheServerRefuses() throws Exception {
        Store.User bob = user(mStore, "bob");
        Store.Collection cats = collection(mStore, bob, "Cat pictures", card(mStore, bob, "A cat on a mat", CATS));
        mActivity = TestSupport.startSignedIn("alice");
        openFromBest(cats);
        // Its owner made it private after it was opened: the server no longer shows it to others.
        synchronized (mStore) {
            // Made private under the lock after opening, so the server refuses this reader's
            // follow and like.
            cats.isPublic = false;
        }

        tapMenu(R.id.menu_follow);
        // The title changes right away, before the server answers.
        assertEquals(string(R.string.following), menuTitle(R.id.menu_follow));
        // When the refusal arrives, the title and the count go back to their earlier values.
        TestSupport.waitUntil(() -> string(R.string.follow).equals(menuTitle(R.id.menu_follow)));
        TestSupport.waitUntil(() -> "0 followers".equals(text(R.id.collection_meta_followers_count)));

        tapMenu(R.id.menu_like);
        assertEquals(string(R.string.liked), menuTitle(R.id.menu_like));
        TestSupport.waitUntil(() -> string(R.string.like).equals(menuTitle(R.id.menu_like)));
        TestSupport.waitUntil(() -> "0 likes".equals(text(R.id.collection_meta_likes_count)));
        // Neither the follow nor the like was stored.
        assertTrue(stored(() -> cats.followers.isEmpty() && cats.likes.isEmpty()));
    }

    // ---- like or unlike a collection

    @Test
    public void likingACollectionFromItsMenu() throws Exception {
        Store.User bob = user(mStore, "bob");
        Store.Collection cats = collection(mStore, bob, "Cat pictures", card(mStore, bob, "A cat on a mat", CATS));
        mActivity = TestSupport.startSignedIn("alice");
        openFromBest(cats);
        assertEquals(string(R.string.like), menuTitle(R.id.menu_like));

        tapMenu(R.id.menu_like);
        // The toast appears as soon as the item is tapped.
        assertEquals(string(R.string.liked_this_collection), ShadowToast.getTextOfLatestToast());
        TestSupport.waitUntil(() -> stored(() -> cats.likes.contains(me().id)));
        TestSupport.waitUntil(() -> "1 likes".equals(text(R.id.collection_meta_likes_count)));
        assertEquals(string(R.string.liked), menuTitle(R.id.menu_like));
        // The owner, bob, gets a "collection_like" notification.
        assertTrue(stored(() -> mStore.notifications.stream()
                .anyMatch(n -> n.userId == bob.id && n.type.equals("collection_like"))));

        tapMenu(R.id.menu_like);
        TestSupport.waitUntil(() -> stored(() -> cats.likes.isEmpty()));
        TestSupport.waitUntil(() -> "0 likes".equals(text(R.id.collection_meta_likes_count)));
        assertEquals(string(R.string.like), menuTitle(R.id.menu_like));
    }

    // ---- manage own collection

    private DialogFragment editChoices() throws Exception {
        tapMenu(R.id.menu_edit);
        // The chooser is shown in the content fragment's own fragment manager under the tag
        // "edit".
        return TestSupport.dialog(content().getFragmentManager(), "edit");
    }

    @Test
    public void renamingThenDeletingOwnCollection() throws Exception {
        mActivity = TestSupport.startSignedIn("alice");
        Store.Card tea = card(mStore, me(), "Green tea", CATS);
        Store.Collection mine = collection(mStore, me(), "Mine", tea);
        openOwn(mine);
        // One's own collection can be edited, not followed.
        assertNull(TestSupport.menu(mActivity).findItem(R.id.menu_follow));
        // Kept because the rename dialog lives in this fragment's child manager, and content()
        // changes once the collection is deleted.
        LanretraFragment feed = content();

        TestSupport.choose(editChoices(), string(R.string.edit_collection_title));
        Dialog rename = dialog(feed.getChildFragmentManager(), "edit collection");
        // The rename field is filled with the current title.
        assertEquals("Mine", TestSupport.input(rename).getText().toString());
        TestSupport.input(rename).setText("Teas");
        rename.findViewById(R.id.btn_positive).performClick();
        TestSupport.waitUntil(() -> stored(() -> mine.title.equals("Teas")));
        // The dialog closes and the new name is shown once the server has the new title.
        TestSupport.waitUntil(() -> !rename.isShowing() && "Teas".equals(text(R.id.collection_name)));
        // A rename whose reply comes while the user is away from the app closes its dialog all the same.
        TestSupport.choose(editChoices(), string(R.string.edit_collection_title));
        Dialog again = dialog(feed.getChildFragmentManager(), "edit collection");
        TestSupport.input(again).setText("Tea time");
        // The second rename is sent while away, and its dialog is still gone when the reply
        // arrives.
        TestSupport.whileAway(() -> {
            again.findViewById(R.id.btn_positive).performClick();
            TestSupport.waitUntil(() -> feed.getChildFragmentManager().findFragmentByTag("edit collection") == null);
            return null;
        });
        assertTrue(stored(() -> mine.title.equals("Tea time")));

        TestSupport.choose(editChoices(), string(R.string.delete_collection));
        // Its card is in no other collection, so the question says the card goes too.
        Dialog delete = dialog(mActivity.getSupportFragmentManager(), "delete collection");
        // Tea is in no other collection, so the question uses the "with contents" text.
        assertEquals(string(R.string.delete_collection_with_contents), ((TextView) delete.findViewById(R.id.title)).getText().toString());
        delete.findViewById(R.id.btn_positive).performClick();
        TestSupport.waitUntil(() -> stored(() -> !mStore.collections.containsKey(mine.id)));
        // Deleting the collection also deleted its only card.
        assertFalse(stored(() -> mStore.cards.containsKey(tea.id)));
        // After deleting, the app shows alice's own profile.
        TestSupport.waitForContent(mActivity, LanretraFragmentType.FEED_USER);
        assertEquals("alice", content().getArguments().getString("username"));
    }

    @Test
    public void deletingACollectionWhoseCardsLiveElsewhereKeepsThem() throws Exception {
        Store.User bob = user(mStore, "bob");
        Store.Card cat = card(mStore, bob, "A cat on a mat", CATS);
        // Cat stays in bob's collection and tea in Teas, so both cards live somewhere besides
        // Clipped.
        collection(mStore, bob, "Cat pictures", cat);
        mActivity = TestSupport.startSignedIn("alice");
        Store.Card tea = card(mStore, me(), "Green tea", CATS);
        Store.Collection clipped = collection(mStore, me(), "Clipped", cat, tea);
        collection(mStore, me(), "Teas", tea);
        openOwn(clipped);

        TestSupport.choose(editChoices(), string(R.string.delete_collection));
        Dialog delete = dialog(mActivity.getSupportFragmentManager(), "delete collection");
        // With every card held elsewhere, the plain delete question is shown.
        assertEquals(string(R.string.delete_collection_q), ((TextView) delete.findViewById(R.id.title)).getText().toString());
        // The reply comes while the user is away from the app: the dialog closes all the same.
        TestSupport.whileAway(() -> {
            delete.findViewById(R.id.btn_positive).performClick();
            TestSupport.waitUntil(() -> mActivity.getSupportFragmentManager().findFragmentByTag("delete collection") == null);
            return null;
        });
        assertFalse(stored(() -> mStore.collections.containsKey(clipped.id)));
        // Both cards are still on the server after Clipped is deleted.
        assertTrue(stored(() -> mStore.cards.containsKey(cat.id) && mStore.cards.containsKey(tea.id)));
    }

    @Test
    public void makingOwnCollectionPrivateAsksFirstAndPublicDoesNot() throws Exception {
        mActivity = TestSupport.startSignedIn("alice");
        Store.Collection mine = collection(mStore, me(), "Mine", card(mStore, me(), "Green tea", CATS));
        openOwn(mine);
        LanretraFragment feed = content();

        DialogFragment choices = editChoices();
        // For a public collection the second choice is "make private".
        assertEquals(string(R.string.make_collection_private), TestSupport.choices(choices).get(1));
        TestSupport.choose(choices, string(R.string.make_collection_private));
        Dialog confirm = dialog(feed.getChildFragmentManager(), "make collection private");
        // Nothing changes until the confirm dialog's positive button is pressed.
        assertTrue(stored(() -> mine.isPublic));
        confirm.findViewById(R.id.btn_positive).performClick();
        TestSupport.waitUntil(() -> stored(() -> !mine.isPublic));
        TestSupport.waitUntil(() -> string(R.string.this_collection_was_changed_to_private).equals(ShadowToast.getTextOfLatestToast()));

        choices = editChoices();
        assertEquals(string(R.string.make_collection_public), TestSupport.choices(choices).get(1));
        // Making it public again needs no confirm dialog: choosing the item changes it straight
        // away.
        TestSupport.choose(choices, string(R.string.make_collection_public));
        TestSupport.waitUntil(() -> stored(() -> mine.isPublic));
        TestSupport.waitUntil(() -> string(R.string.this_collection_was_changed_to_public).equals(ShadowToast.getTextOfLatestToast()));
    }
}

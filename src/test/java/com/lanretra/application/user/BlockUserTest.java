/*
 * Checks the three kinds of block (comment, feed and message) that the signed-in user sets on
 * another user, by tapping through menus and dialogs and then comparing LanretraInstanceData's
 * local state with the blocking user's Block record in the server's Store. setUp signs up the user
 * to be blocked, gives her a card in interest 1 on her cover page, and starts the main screen
 * signed in as a second user; mZoey's id keys both the local checks and the store's block map.
 * Helpers open the profile and a card and confirm dialogs, and steps wait with
 * TestSupport.waitUntil because replies arrive asynchronously.
 */
package com.lanretra.application.user;

import static com.lanretra.test.StoreFixtures.card;
import static com.lanretra.test.StoreFixtures.comment;
import static com.lanretra.test.StoreFixtures.conversation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.lanretra.android.R;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.fragment_manager.LanretraFragmentType;
import com.lanretra.application.json.AuthJson;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * Blocking another user from her card's menu, a long press on her comment and her profile's
 * message menu, through the main activity's screens against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockUserTest {
    /**
     * The interest id the fixture cards are filed under; openEditorProfile reaches their author
     * through the interest named Cats.
     */
    private static final int CATS = 1;
    private ApiServer mServer;
    private Store mStore;
    private LanretraMainActivity mActivity;
    /**
     * The blocked user's sign-up reply, whose id is the key in the blocker's blocks map and in the
     * isUserBlocked checks.
     */
    private AuthJson mZoey;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        mStore = mServer.store();
        mZoey = TestSupport.signUp("zoey");
        Store.User zoey = mStore.userByName("zoey");
        Store.Card nap = card(mStore, zoey, "Cat nap", CATS);
        synchronized (mStore) {
            // Without this cover-page entry, the profile would have no card_selector for openCard
            // to click.
            zoey.coverPage.add(nap.id);
        }
        mActivity = TestSupport.startSignedIn("erin");
    }

    @After
    public void tearDown() {
        TestSupport.finishMain();
        TestSupport.stopServer();
    }

    /** Zoey's profile, opened from the editor name of an interest she writes in. */
    private UserFeedFragment openZoeysProfile() throws Exception {
        UserFeedFragment profile = TestSupport.openEditorProfile(mActivity, "Cats");
        // Waits for the first card's selector, which openCard clicks.
        TestSupport.waitUntil(() -> profile.getView().findViewById(R.id.card_selector) != null);
        return profile;
    }

    /** The first card of the profile's cover page, opened. */
    private View openCard(UserFeedFragment profile) throws Exception {
        profile.getView().findViewById(R.id.card_selector).performClick();
        TestSupport.waitForContent(mActivity, LanretraFragmentType.CARD_SHOW);
        View card = mActivity.getLanretraFragmentManager().getContentFragment().getView();
        // The card's author flag is waited for because the tests then tap it to open the card's
        // menu.
        TestSupport.waitUntil(() -> card.findViewById(R.id.card_author_flag) != null);
        return card;
    }

    /** Taps the positive button of the dialog on screen. */
    private static void confirm() {
        // Runs queued main-thread work, so the dialog that the last tap asked for is on screen
        // before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
    }

    private Store.Block block() {
        synchronized (mStore) {
            Store.Block block = mStore.userByName("erin").blocks.get(mZoey.id);
            // A user with no Block entry reads as a new Block rather than null, so flag asserts
            // also work before any block exists.
            return block == null ? new Store.Block() : block;
        }
    }

    @Test
    public void blockUserFromCommentCardAndProfile() throws Exception {
        // Zoey commented on a card of Erin's cover page.
        Store.User erin = mStore.userByName("erin");
        Store.Card mine = card(mStore, erin, "My cat", CATS);
        synchronized (mStore) {
            erin.coverPage.add(mine.id);
        }
        comment(mStore, mine, mStore.userByName("zoey"), "Purr");
        UserFeedFragment own = TestSupport.openOwnProfile(mActivity);
        TestSupport.waitUntil(() -> own.getView().findViewById(R.id.card_selector) != null);
        View card = openCard(own);
        TestSupport.waitUntil(() -> card.findViewById(R.id.comment_content) != null);

        // On her own card, a long press on Zoey's comment offers to block Zoey's comments.
        View comment = (View) card.findViewById(R.id.comment_content).getParent().getParent();
        // The comment's row is two levels above its content view; a long press opens a list dialog
        // whose second row, at position 1, is the block-comment choice.
        comment.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals(mActivity.getString(R.string.block_this_user_comment), choices.getItemAtPosition(1));
        // performItemClick takes the row's view, its position and its id, which are all 1 here.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        confirm();
        // The local flag is polled until set, and then the store's comment flag is checked.
        TestSupport.waitUntil(() -> LanretraInstanceData.isUserBlocked(BlockTarget.comment, mZoey.id));
        assertTrue(block().comment);

        // From the comment to Zoey's profile and card, whose menu hides her cards.
        comment.findViewById(R.id.thumbnail_selector).performClick();
        TestSupport.waitForContent(mActivity, LanretraFragmentType.FEED_USER);
        UserFeedFragment zoeys = (UserFeedFragment) mActivity.getLanretraFragmentManager().getContentFragment();
        TestSupport.waitUntil(() -> zoeys.getView().findViewById(R.id.card_selector) != null);
        View hers = openCard(zoeys);
        hers.findViewById(R.id.card_author_flag).performClick();
        TestSupport.tapDropdown(mActivity.getString(R.string.hide_this_user));
        shadowOf(Looper.getMainLooper()).idle();
        // The reply comes while the user is away from the app: the dialog closes all the same.
        TestSupport.whileAway(() -> {
            // Inside whileAway, the confirm runs and the wait covers the removal of the hide user
            // dialog fragment.
            confirm();
            TestSupport.waitUntil(() -> mActivity.getSupportFragmentManager().findFragmentByTag("hide user") == null);
            return null;
        });
        assertTrue(LanretraInstanceData.isUserBlocked(BlockTarget.feed, mZoey.id));
        hers.findViewById(R.id.card_author_flag).performClick();
        // Once the user is hidden, the flag menu's first row offers to unhide; the popup is then
        // dismissed so it does not stay over the next steps.
        assertEquals(mActivity.getString(R.string.unhide_this_user), TestSupport.dropdownRows().get(0));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().dismiss();

        // Unblocking her comments from her profile keeps her cards hidden.
        mActivity.onBackPressed();
        TestSupport.waitForContent(mActivity, LanretraFragmentType.FEED_USER);
        // Back on her profile, the message menu offers to lift the comment block.
        mActivity.findViewById(R.id.menu_message_about_user).performClick();
        TestSupport.tapDropdown(mActivity.getString(R.string.unblock_this_user_comment));
        TestSupport.waitUntil(() -> !LanretraInstanceData.isUserBlocked(BlockTarget.comment, mZoey.id));
        // Each target is a separate flag: lifting the comment block leaves feed set, and message
        // was never set.
        assertFalse(block().comment);
        assertTrue(block().feed);
        assertTrue(LanretraInstanceData.isUserBlocked(BlockTarget.feed, mZoey.id));
        assertFalse(LanretraInstanceData.isUserBlocked(BlockTarget.message, mZoey.id));
    }

    @Test
    public void blockMessagesFromProfileAlsoDropsTheConversation() throws Exception {
        // An existing conversation between the two gives the message list a preview for the
        // blocked user.
        Store.Conversation room = conversation(mStore, mStore.userByName("erin"), mStore.userByName("zoey"), "Hi");
        TestSupport.tapSideMenu(mActivity, mActivity.getString(R.string.message));
        // Opening the message screen loads the previews into LanretraInstanceData; home is shown
        // again before the profile is opened.
        TestSupport.waitUntil(() -> LanretraInstanceData.getMessagePreviewByUserId(mZoey.id) != null);
        TestSupport.tapSideMenu(mActivity, mActivity.getString(R.string.home));
        TestSupport.waitForContent(mActivity, LanretraFragmentType.HOME);

        openZoeysProfile();
        mActivity.findViewById(R.id.menu_message_about_user).performClick();
        TestSupport.tapDropdown(mActivity.getString(R.string.block_messages));
        confirm();
        TestSupport.waitUntil(() -> LanretraInstanceData.isUserBlocked(BlockTarget.message, mZoey.id));
        assertTrue(block().message);
        // Blocking messages also clears the conversation for the blocking user on the server,
        // recorded in clearedUpTo under her id, and drops the local preview.
        TestSupport.waitUntil(() -> {
            synchronized (mStore) {
                return room.clearedUpTo.containsKey(mStore.userByName("erin").id);
            }
        });
        TestSupport.waitUntil(() -> LanretraInstanceData.getMessagePreviewByUserId(mZoey.id) == null);

        // A blocked writer's menu offers only to unblock messages.
        mActivity.findViewById(R.id.menu_message_about_user).performClick();
        // With messages blocked, the menu no longer offers to send one.
        assertFalse(TestSupport.dropdownRows().contains(mActivity.getString(R.string.send_a_message)));
        TestSupport.tapDropdown(mActivity.getString(R.string.unblock_messages));
        TestSupport.waitUntil(() -> !LanretraInstanceData.isUserBlocked(BlockTarget.message, mZoey.id));
        assertFalse(block().message);
    }

    @Test
    public void hidingIsUndoneWhenTheServerCannotBeReached() throws Exception {
        View card = openCard(openZoeysProfile());
        // The server is stopped after the card has loaded, so only the hide request fails.
        mServer.stop();
        card.findViewById(R.id.card_author_flag).performClick();
        TestSupport.tapDropdown(mActivity.getString(R.string.hide_this_user));
        confirm();
        // The hide shows at once, before any reply; after the failure it is undone and a
        // connection toast appears.
        assertTrue(LanretraInstanceData.isUserBlocked(BlockTarget.feed, mZoey.id));
        TestSupport.waitUntil(() -> !LanretraInstanceData.isUserBlocked(BlockTarget.feed, mZoey.id));
        assertEquals(mActivity.getString(R.string.fail_to_connect_a_server), ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Drives the card screen in Robolectric against a test server whose in-memory store each test
 * seeds with fixtures and then inspects, comparing what the UI shows with what the store holds.
 * setUp starts the server, signs up bobby and carol, signs alice in and joins her to CATS;
 * tearDown closes the activity and stops the server. Every read or write of store fields happens
 * while holding the store's monitor. Holding that monitor from another thread keeps the server
 * busy, which is how the posting test catches a comment before the server has stored it.
 */
package com.lanretra.application.card;

import static com.lanretra.test.StoreFixtures.card;
import static com.lanretra.test.StoreFixtures.comment;
import static com.lanretra.test.StoreFixtures.join;
import static com.lanretra.test.TestSupport.choices;
import static com.lanretra.test.TestSupport.choose;
import static com.lanretra.test.TestSupport.dialog;
import static com.lanretra.test.TestSupport.findText;
import static com.lanretra.test.TestSupport.openCard;
import static com.lanretra.test.TestSupport.tap;
import static com.lanretra.test.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lanretra.android.R;
import com.lanretra.application.fragment_manager.LanretraFragmentType;
import com.lanretra.application.main.LanretraMainActivity;
import com.lanretra.stub.api.Store;
import com.lanretra.test.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

/**
 * On a card's screen alice writes comments (mentioning other writers), likes
 * comments, and deletes those she may: her own, any on her cards, and any at all as staff.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class CommentTest {
    /**
     * Passed to join and to every card fixture, so all cards in these tests sit in the same place
     * that alice joined in setUp.
     */
    private static final int CATS = 1;
    private Store mStore;
    private Store.User mAlice;
    private Store.User mBobby;
    private Store.User mCarol;
    /**
     * Reassigned in staffMayDeleteAnyComment when the app is restarted, so tearDown and later
     * steps act on the current activity.
     */
    private LanretraMainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Fixtures are written into this server's store, so what a test seeds is what the app
        // loads and what it asserts on.
        mStore = TestSupport.startServer().store();
        TestSupport.signUp("bobby");
        TestSupport.signUp("carol");
        mActivity = TestSupport.startSignedIn("alice");
        // Looked up only after sign-up, since sign-up is what creates these user records in the
        // store.
        mAlice = mStore.userByName("alice");
        mBobby = mStore.userByName("bobby");
        mCarol = mStore.userByName("carol");
        join(mStore, mAlice, CATS);
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so each test starts with a fresh activity and server.
        TestSupport.finishMain();
        TestSupport.stopServer();
    }

    /** Taps "comment" under the card and waits for the comment box. */
    private EditText openCommentBox(CardShowFragment screen) {
        tap(screen.getView().findViewById(R.id.card_btn_comment));
        EditText input = (EditText) screen.getView().findViewById(R.id.comment_input);
        assertTrue(input.isShown());
        return input;
    }

    /**
     * Polls until the store's comment map holds exactly count entries. The map is read under the
     * store's lock because the server changes it from its own thread. For example, deleting one of
     * two comments waits for a count of 1.
     */
    private void waitForStoredComments(int count) throws Exception {
        TestSupport.waitUntil(() -> {
            synchronized (mStore) {
                return mStore.comments.size() == count;
            }
        });
    }

    /** The comment row of the card screen that shows the text. */
    private static View commentRow(CardShowFragment card, String content) {
        View text = findText(card.getView().findViewById(R.id.card_show), content);
        // fail throws, so a missing text never reaches the loop below with a null view.
        if (text == null) {
            fail("no comment " + content);
        }
        // Climbs from the text view until its parent is the ListView, so the view returned is the
        // whole row that takes taps and long-presses.
        while (!(text.getParent() instanceof ListView)) {
            text = (View) text.getParent();
        }
        return text;
    }

    // ---- post a comment

    @Test
    public void postingACommentShowsItAtOnceUntilTheServerHasIt() throws Exception {
        Store.Card card = card(mStore, mBobby, "Green tea", CATS);
        CardShowFragment screen = openCard(mActivity, card);
        EditText input = openCommentBox(screen);
        // The surrounding spaces check trimming: the row and the stored comment both read "Lovely
        // tea".
        input.setText("  Lovely tea ");

        // The server is kept busy until the placeholder has been seen.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Takes the store's lock, signals held, then waits on release. Restoring the interrupt
        // flag lets the thread end without swallowing an interruption.
        Thread busy = new Thread(() -> {
            synchronized (mStore) {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        busy.start();
        // Waiting here makes sure the lock is already taken before the submit tap, so the server
        // cannot store the comment early.
        held.await();
        try {
            tap(screen.getView().findViewById(R.id.comment_submit));
            TestSupport.waitUntil(() -> findText(screen.getView(), "Lovely tea") != null);
            View placeholder = commentRow(screen, "Lovely tea");
            // While the server is still blocked, the row shows a progress mark and alice's name,
            // the count already reads 1, and the box has been emptied.
            assertTrue(placeholder.findViewById(R.id.comment_progress).isShown());
            assertEquals("alice", ((android.widget.TextView) placeholder.findViewById(R.id.user_name)).getText().toString());
            assertEquals(Arrays.asList("1"), texts(screen.getView(), R.id.card_comment_count));
            assertEquals("", input.getText().toString());
        } finally {
            // In finally, so a failed assertion still frees the lock and join cannot hang.
            release.countDown();
            busy.join();
        }

        // Once the lock is freed the server stores the comment, and the row's progress mark then
        // goes away.
        waitForStoredComments(1);
        TestSupport.waitUntil(() -> !commentRow(screen, "Lovely tea").findViewById(R.id.comment_progress).isShown());
        assertEquals(Arrays.asList("Lovely tea"), texts(screen.getView(), R.id.comment_content));
        synchronized (mStore) {
            // With exactly one comment in the map, the first value is the one just posted.
            Store.Comment stored = mStore.comments.values().iterator().next();
            assertEquals("Lovely tea", stored.content);
            assertEquals(mAlice.id, stored.userId);
        }
    }

    @Test
    public void tappingACommentOrItsWriterWhileWritingAddsTheMention() throws Exception {
        Store.Card card = card(mStore, mBobby, "Green tea", CATS);
        comment(mStore, card, mBobby, "First");
        CardShowFragment screen = openCard(mActivity, card);
        TestSupport.waitUntil(() -> findText(screen.getView(), "First") != null);

        // Not writing, the writer's name opens their screen.
        tap(commentRow(screen, "First").findViewById(R.id.user_name));
        TestSupport.waitForContent(mActivity, LanretraFragmentType.FEED_USER);
        mActivity.onBackPressed();
        TestSupport.waitForContent(mActivity, LanretraFragmentType.CARD_SHOW);

        EditText input = openCommentBox(screen);
        // With the box open, tapping the row inserts a mention of its writer instead of opening a
        // screen.
        tap(commentRow(screen, "First"));
        assertEquals("@bobby ", input.getText().toString());
        // Each tap appends another mention, and the screen stays on the card rather than going to
        // the writer's feed.
        tap(commentRow(screen, "First").findViewById(R.id.user_name));
        assertEquals("@bobby @bobby ", input.getText().toString());
        assertEquals(LanretraFragmentType.CARD_SHOW, mActivity.getLanretraFragmentManager().getContentFragmentType());
    }

    @Test
    public void blankCommentIsNotSent() throws Exception {
        Store.Card card = card(mStore, mBobby, "Green tea", CATS);
        CardShowFragment screen = openCard(mActivity, card);
        EditText input = openCommentBox(screen);
        // Only spaces, so after trimming there is nothing to send.
        input.setText("   ");

        tap(screen.getView().findViewById(R.id.comment_submit));
        // The box is left untouched, no row is added and the count stays at 0.
        assertEquals("   ", input.getText().toString());
        assertEquals(Collections.emptyList(), texts(screen.getView(), R.id.comment_content));
        assertEquals(Arrays.asList("0"), texts(screen.getView(), R.id.card_comment_count));
    }

    @Test
    public void commentTheServerRefusesIsTakenBackWithItsMessage() throws Exception {
        Store.Card card = card(mStore, mBobby, "Green tea", CATS);
        synchronized (mStore) {
            // Stored in bobby's blocks under alice's id with the comment flag set, so the server
            // refuses alice's comments on bobby's cards.
            Store.Block block = new Store.Block();
            block.writer_id = mAlice.id;
            block.comment = true;
            mBobby.blocks.put(block.writer_id, block);
        }
        CardShowFragment screen = openCard(mActivity, card);
        openCommentBox(screen).setText("Lovely tea");

        tap(screen.getView().findViewById(R.id.comment_submit));
        // The refusal arrives as a toast, after which the placeholder row is removed and the count
        // goes back to 0.
        TestSupport.waitUntil(() -> "The author of this card does not take your comments.".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.waitUntil(() -> texts(screen.getView(), R.id.comment_content).isEmpty());
        assertEquals(Arrays.asList("0"), texts(screen.getView(), R.id.card_comment_count));
        synchronized (mStore) {
            assertTrue(mStore.comments.isEmpty());
        }
    }

    // ---- like or unlike a comment

    @Test
    public void likingACommentAndTakingTheLikeBack() throws Exception {
        Store.Card card = card(mStore, mBobby, "Green tea", CATS);
        Store.Comment comment = comment(mStore, card, mBobby, "First");
        CardShowFragment screen = openCard(mActivity, card);
        TestSupport.waitUntil(() -> findText(screen.getView(), "First") != null);

        // The like button is tapped twice. The first tap adds alice's id to the comment's likes
        // and the label shows 1.
        tap(commentRow(screen, "First").findViewById(R.id.comment_like));
        TestSupport.waitUntil(() -> {
            synchronized (mStore) {
                return comment.likes.contains(mAlice.id);
            }
        });
        assertEquals(Arrays.asList("1"), texts(screen.getView(), R.id.comment_like));

        // The second tap takes the like back; with no likes the label is the empty string rather
        // than 0.
        tap(commentRow(screen, "First").findViewById(R.id.comment_like));
        TestSupport.waitUntil(() -> {
            synchronized (mStore) {
                return comment.likes.isEmpty();
            }
        });
        assertEquals(Arrays.asList(""), texts(screen.getView(), R.id.comment_like));
    }

    // ---- delete a comment

    /** Long-presses the comment and deletes it from the dialog that offers the choices given. */
    private void delete(CardShowFragment screen, String content, String... offered) throws Exception {
        commentRow(screen, content).performLongClick();
        // The dialog is found by its tag, and the choices must match the expected list exactly, in
        // order.
        DialogFragment choices = dialog(screen.getChildFragmentManager(), "delete comment");
        assertEquals(Arrays.asList(offered), choices(choices));
        choose(choices, mActivity.getString(R.string.delete_comment));
    }

    @Test
    public void deletingOwnComment() throws Exception {
        Store.Card card = card(mStore, mBobby, "Green tea", CATS);
        comment(mStore, card, mBobby, "First");
        comment(mStore, card, mAlice, "Mine");
        CardShowFragment screen = openCard(mActivity, card);
        TestSupport.waitUntil(() -> findText(screen.getView(), "Mine") != null);

        // On her own comment on someone else's card alice is offered only delete and cancel, with
        // no block choice.
        delete(screen, "Mine", mActivity.getString(R.string.delete_comment), mActivity.getString(R.string.cancel));
        waitForStoredComments(1);
        TestSupport.waitUntil(() -> texts(screen.getView(), R.id.comment_content).equals(Arrays.asList("First")));
        assertEquals(Arrays.asList("1"), texts(screen.getView(), R.id.card_comment_count));
    }

    @Test
    public void cardOwnerMayDeleteOthersCommentsButNoOneElseMay() throws Exception {
        Store.Card own = card(mStore, mAlice, "Green tea", CATS);
        comment(mStore, own, mBobby, "From bobby");
        Store.Card others = card(mStore, mBobby, "Black tea", CATS);
        comment(mStore, others, mCarol, "From carol");

        CardShowFragment screen = openCard(mActivity, others);
        TestSupport.waitUntil(() -> findText(screen.getView(), "From carol") != null);
        // Carol's comment on bobby's card: alice is neither its writer nor the card's owner.
        commentRow(screen, "From carol").performLongClick();
        // Running the main looper's pending work first means a dialog would already be attached if
        // one were going to be shown, so the null check is meaningful.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.getChildFragmentManager().findFragmentByTag("delete comment"));

        mActivity.onBackPressed();
        CardShowFragment mine = openCard(mActivity, own);
        TestSupport.waitUntil(() -> findText(mine.getView(), "From bobby") != null);
        // On her own card the dialog also offers to block the comment's writer.
        delete(mine, "From bobby", mActivity.getString(R.string.delete_comment),
                mActivity.getString(R.string.block_this_user_comment), mActivity.getString(R.string.cancel));
        waitForStoredComments(1);
        TestSupport.waitUntil(() -> texts(mine.getView(), R.id.comment_content).isEmpty());
    }

    @Test
    public void staffMayDeleteAnyComment() throws Exception {
        Store.Card card = card(mStore, mBobby, "Black tea", CATS);
        comment(mStore, card, mCarol, "From carol");
        // The activity is closed, the admin flag is set under the lock, and a new activity is
        // started, so the new session sees alice as staff.
        TestSupport.finishMain();
        synchronized (mStore) {
            mAlice.admin = true;
        }
        mActivity = TestSupport.startApp();

        CardShowFragment screen = openCard(mActivity, card);
        TestSupport.waitUntil(() -> findText(screen.getView(), "From carol") != null);
        delete(screen, "From carol", mActivity.getString(R.string.delete_comment),
                mActivity.getString(R.string.block_this_user_comment), mActivity.getString(R.string.cancel));
        // A count of 0 shows the server accepted a staff delete on a card alice does not own.
        waitForStoredComments(0);
    }

    @Test
    public void deleteTheServerRefusesBringsTheCommentBack() throws Exception {
        Store.Card card = card(mStore, mBobby, "Green tea", CATS);
        Store.Comment mine = comment(mStore, card, mAlice, "Mine");
        CardShowFragment screen = openCard(mActivity, card);
        TestSupport.waitUntil(() -> findText(screen.getView(), "Mine") != null);
        // The comment is removed from the store while the screen still shows it, so the server's
        // delete has nothing to delete.
        synchronized (mStore) {
            mStore.comments.remove(mine.id);
        }

        delete(screen, "Mine", mActivity.getString(R.string.delete_comment), mActivity.getString(R.string.cancel));
        // The delete fails with this toast, the row comes back and the count returns to 1.
        TestSupport.waitUntil(() -> mActivity.getString(R.string.fail_to_delete_a_comment_try_again).equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.waitUntil(() -> texts(screen.getView(), R.id.comment_content).equals(Arrays.asList("Mine")));
        assertEquals(Arrays.asList("1"), texts(screen.getView(), R.id.card_comment_count));
    }
}

package com.lanretra.application.card;

import static com.lanretra.application.card.CardScreen.card;
import static com.lanretra.application.card.CardScreen.choices;
import static com.lanretra.application.card.CardScreen.choose;
import static com.lanretra.application.card.CardScreen.comment;
import static com.lanretra.application.card.CardScreen.commentRow;
import static com.lanretra.application.card.CardScreen.dialog;
import static com.lanretra.application.card.CardScreen.findText;
import static com.lanretra.application.card.CardScreen.join;
import static com.lanretra.application.card.CardScreen.openFromFeed;
import static com.lanretra.application.card.CardScreen.skipUsedIds;
import static com.lanretra.application.card.CardScreen.tap;
import static com.lanretra.application.card.CardScreen.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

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

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

/**
 * Jobs 16 to 18: on a card's screen alice writes comments (mentioning other writers), likes
 * comments, and deletes those she may: her own, any on her cards, and any at all as staff.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class CommentTest {
    private Store mStore;
    private LanretraMainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mStore = TestSupport.startServer().store();
        skipUsedIds(mStore);
        TestSupport.signUp("bobby");
        TestSupport.signUp("carol");
        mActivity = TestSupport.startSignedIn("alice");
        join(mStore, "alice");
    }

    @After
    public void tearDown() {
        TestSupport.finishMain();
        TestSupport.stopServer();
    }

    private CardShowFragment open(Store.Card card) throws Exception {
        CardShowFragment screen = openFromFeed(mActivity, card);
        TestSupport.waitUntil(() -> findText(screen.getView(), "About " + card.title) != null);
        return screen;
    }

    /** Taps "comment" under the card and waits for the comment box. */
    private EditText openCommentBox(CardShowFragment screen) {
        tap(screen.getView().findViewById(R.id.card_btn_comment));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        EditText input = (EditText) screen.getView().findViewById(R.id.comment_input);
        assertTrue(input.isShown());
        return input;
    }

    private void waitForStoredComments(int count) throws Exception {
        TestSupport.waitUntil(() -> {
            synchronized (mStore) {
                return mStore.comments.size() == count;
            }
        });
    }

    private int id(String username) {
        synchronized (mStore) {
            return mStore.userByName(username).id;
        }
    }

    // ---- job 16: post a comment

    @Test
    public void postingACommentShowsItAtOnceUntilTheServerHasIt() throws Exception {
        Store.Card card = card(mStore, "bobby", "Green tea");
        CardShowFragment screen = open(card);
        EditText input = openCommentBox(screen);
        input.setText("  Lovely tea ");

        // The server is kept busy until the placeholder has been seen.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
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
        held.await();
        try {
            tap(screen.getView().findViewById(R.id.comment_submit));
            TestSupport.waitUntil(() -> findText(screen.getView(), "Lovely tea") != null);
            View placeholder = commentRow(screen, "Lovely tea");
            assertTrue(placeholder.findViewById(R.id.comment_progress).isShown());
            assertEquals("alice", ((android.widget.TextView) placeholder.findViewById(R.id.user_name)).getText().toString());
            assertEquals(Arrays.asList("1"), texts(screen.getView(), R.id.card_comment_count));
            assertEquals("", input.getText().toString());
        } finally {
            release.countDown();
            busy.join();
        }

        waitForStoredComments(1);
        TestSupport.waitUntil(() -> !commentRow(screen, "Lovely tea").findViewById(R.id.comment_progress).isShown());
        assertEquals(Arrays.asList("Lovely tea"), texts(screen.getView(), R.id.comment_content));
        synchronized (mStore) {
            Store.Comment stored = mStore.comments.values().iterator().next();
            assertEquals("Lovely tea", stored.content);
            assertEquals(id("alice"), stored.userId);
        }
    }

    @Test
    public void tappingACommentOrItsWriterWhileWritingAddsTheMention() throws Exception {
        Store.Card card = card(mStore, "bobby", "Green tea");
        comment(mStore, card, "bobby", "First");
        CardShowFragment screen = open(card);
        TestSupport.waitUntil(() -> findText(screen.getView(), "First") != null);

        // Not writing, the writer's name opens their screen.
        tap(commentRow(screen, "First").findViewById(R.id.user_name));
        TestSupport.waitForContent(mActivity, LanretraFragmentType.FEED_USER);
        mActivity.onBackPressed();
        TestSupport.waitForContent(mActivity, LanretraFragmentType.CARD_SHOW);

        EditText input = openCommentBox(screen);
        tap(commentRow(screen, "First"));
        assertEquals("@bobby ", input.getText().toString());
        tap(commentRow(screen, "First").findViewById(R.id.user_name));
        assertEquals("@bobby @bobby ", input.getText().toString());
        assertEquals(LanretraFragmentType.CARD_SHOW, mActivity.getLanretraFragmentManager().getContentFragmentType());
    }

    @Test
    public void blankCommentIsNotSent() throws Exception {
        Store.Card card = card(mStore, "bobby", "Green tea");
        CardShowFragment screen = open(card);
        EditText input = openCommentBox(screen);
        input.setText("   ");

        tap(screen.getView().findViewById(R.id.comment_submit));
        assertEquals("   ", input.getText().toString());
        assertEquals(Collections.emptyList(), texts(screen.getView(), R.id.comment_content));
        assertEquals(Arrays.asList("0"), texts(screen.getView(), R.id.card_comment_count));
    }

    @Test
    public void commentTheServerRefusesIsTakenBackWithItsMessage() throws Exception {
        Store.Card card = card(mStore, "bobby", "Green tea");
        synchronized (mStore) {
            Store.Block block = new Store.Block();
            block.writer_id = id("alice");
            block.comment = true;
            mStore.userByName("bobby").blocks.put(block.writer_id, block);
        }
        CardShowFragment screen = open(card);
        openCommentBox(screen).setText("Lovely tea");

        tap(screen.getView().findViewById(R.id.comment_submit));
        TestSupport.waitUntil(() -> "The author of this card does not take your comments.".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.waitUntil(() -> texts(screen.getView(), R.id.comment_content).isEmpty());
        assertEquals(Arrays.asList("0"), texts(screen.getView(), R.id.card_comment_count));
        synchronized (mStore) {
            assertTrue(mStore.comments.isEmpty());
        }
    }

    // ---- job 17: like or unlike a comment

    @Test
    public void likingACommentAndTakingTheLikeBack() throws Exception {
        Store.Card card = card(mStore, "bobby", "Green tea");
        Store.Comment comment = comment(mStore, card, "bobby", "First");
        CardShowFragment screen = open(card);
        TestSupport.waitUntil(() -> findText(screen.getView(), "First") != null);

        tap(commentRow(screen, "First").findViewById(R.id.comment_like));
        TestSupport.waitUntil(() -> {
            synchronized (mStore) {
                return comment.likes.contains(id("alice"));
            }
        });
        assertEquals(Arrays.asList("1"), texts(screen.getView(), R.id.comment_like));

        tap(commentRow(screen, "First").findViewById(R.id.comment_like));
        TestSupport.waitUntil(() -> {
            synchronized (mStore) {
                return comment.likes.isEmpty();
            }
        });
        assertEquals(Arrays.asList(""), texts(screen.getView(), R.id.comment_like));
    }

    // ---- job 18: delete a comment

    /** Long-presses the comment and deletes it from the dialog that offers the choices given. */
    private void delete(CardShowFragment screen, String content, String... offered) throws Exception {
        commentRow(screen, content).performLongClick();
        DialogFragment choices = dialog(screen.getChildFragmentManager(), "delete comment");
        assertEquals(Arrays.asList(offered), choices(choices));
        choose(choices, mActivity.getString(R.string.delete_comment));
    }

    @Test
    public void deletingOwnComment() throws Exception {
        Store.Card card = card(mStore, "bobby", "Green tea");
        comment(mStore, card, "bobby", "First");
        comment(mStore, card, "alice", "Mine");
        CardShowFragment screen = open(card);
        TestSupport.waitUntil(() -> findText(screen.getView(), "Mine") != null);

        delete(screen, "Mine", mActivity.getString(R.string.delete_comment), mActivity.getString(R.string.cancel));
        waitForStoredComments(1);
        TestSupport.waitUntil(() -> texts(screen.getView(), R.id.comment_content).equals(Arrays.asList("First")));
        assertEquals(Arrays.asList("1"), texts(screen.getView(), R.id.card_comment_count));
    }

    @Test
    public void cardOwnerMayDeleteOthersCommentsButNoOneElseMay() throws Exception {
        Store.Card own = card(mStore, "alice", "Green tea");
        comment(mStore, own, "bobby", "From bobby");
        Store.Card others = card(mStore, "bobby", "Black tea");
        comment(mStore, others, "carol", "From carol");

        CardShowFragment screen = open(others);
        TestSupport.waitUntil(() -> findText(screen.getView(), "From carol") != null);
        commentRow(screen, "From carol").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.getChildFragmentManager().findFragmentByTag("delete comment"));

        mActivity.onBackPressed();
        CardShowFragment mine = open(own);
        TestSupport.waitUntil(() -> findText(mine.getView(), "From bobby") != null);
        delete(mine, "From bobby", mActivity.getString(R.string.delete_comment),
                mActivity.getString(R.string.block_this_user_comment), mActivity.getString(R.string.cancel));
        waitForStoredComments(1);
        TestSupport.waitUntil(() -> texts(mine.getView(), R.id.comment_content).isEmpty());
    }

    @Test
    public void staffMayDeleteAnyComment() throws Exception {
        Store.Card card = card(mStore, "bobby", "Black tea");
        comment(mStore, card, "carol", "From carol");
        TestSupport.finishMain();
        synchronized (mStore) {
            mStore.userByName("alice").admin = true;
        }
        mActivity = TestSupport.startApp();

        CardShowFragment screen = open(card);
        TestSupport.waitUntil(() -> findText(screen.getView(), "From carol") != null);
        delete(screen, "From carol", mActivity.getString(R.string.delete_comment),
                mActivity.getString(R.string.block_this_user_comment), mActivity.getString(R.string.cancel));
        waitForStoredComments(0);
    }

    @Test
    public void deleteTheServerRefusesBringsTheCommentBack() throws Exception {
        Store.Card card = card(mStore, "bobby", "Green tea");
        Store.Comment mine = comment(mStore, card, "alice", "Mine");
        CardShowFragment screen = open(card);
        TestSupport.waitUntil(() -> findText(screen.getView(), "Mine") != null);
        synchronized (mStore) {
            mStore.comments.remove(mine.id);
        }

        delete(screen, "Mine", mActivity.getString(R.string.delete_comment), mActivity.getString(R.string.cancel));
        TestSupport.waitUntil(() -> mActivity.getString(R.string.fail_to_delete_a_comment_try_again).equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.waitUntil(() -> texts(screen.getView(), R.id.comment_content).equals(Arrays.asList("Mine")));
        assertEquals(Arrays.asList("1"), texts(screen.getView(), R.id.card_comment_count));
    }
}

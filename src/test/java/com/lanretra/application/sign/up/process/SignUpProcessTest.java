package com.lanretra.application.sign.up.process;

import static com.lanretra.test.StoreFixtures.card;
import static com.lanretra.test.StoreFixtures.collection;
import static com.lanretra.test.StoreFixtures.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.common.SPPendingJob;
import com.lanretra.application.common.LanretraInitializer;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.fragment_manager.LanretraFragmentType;
import com.lanretra.application.main.LanretraMainActivity;
import com.lanretra.application.sign.up.LanretraSignUpActivity;
import com.lanretra.custom_view.FloatLabeledEditText;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.stub.api.ApiServer;
import com.lanretra.stub.api.Store;
import com.lanretra.test.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The guided sign-up from the start screen: interests joined and collections followed before the
 * account exists, the account made, the picks sent, then the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpProcessTest {
    /**
     * Interest ids in the stub store. CATS is the interest joined in pickCats; DOGS is never
     * joined, so a DOGS collection lands under the second header.
     */
    private static final int CATS = 1;
    private static final int DOGS = 2;
    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server and store. JUnit runs tearDown even after a failed test,
        // so the main screen and the server never outlive one test.
        mServer = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.finishMain();
        TestSupport.stopServer();
    }

    private static GridView grid(Activity activity) {
        return (GridView) activity.findViewById(R.id.home_collection_grid);
    }

    /** The grid cell of the interest or collection with this id, once the grid shows it. */
    private static View cell(final Activity activity, final int id, final boolean interest) throws Exception {
        // A lambda can only capture effectively final locals, so the match leaves the wait
        // condition through this one-slot array.
        final View[] found = new View[1];
        TestSupport.waitUntil(() -> {
            GridView grid = grid(activity);
            // The grid may not be laid out yet. The null check keeps the condition false until the
            // wait tries again.
            for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
                View child = grid.getChildAt(i);
                // Interests and collections are told apart by their tag, not by the id value,
                // since an interest and a collection can share an id.
                if ((interest ? LanretraViewTager.getInterestIdTag(child) : LanretraViewTager.getCollectionIdTag(child)) == id) {
                    found[0] = child;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps a collection in the grid, as a user does. */
    private static void tap(Activity activity, View cell) {
        GridView grid = grid(activity);
        // performItemClick needs the adapter position and item id as well as the view, or the
        // grid's item listener gets wrong arguments.
        int position = grid.getPositionForView(cell);
        grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
    }

    /** Whether a collection's cell shows it followed. */
    private static boolean followed(View cell) {
        // The follow mark is the cell's first child. This cast fails if the cell layout puts
        // anything before it.
        return ((Checkable) ((ViewGroup) cell).getChildAt(0)).isChecked();
    }

    /** The section headers the grid shows, top to bottom. */
    private static List<String> headers(Activity activity) {
        GridView grid = grid(activity);
        List<String> headers = new ArrayList<String>();
        // Only the children on screen are checked, so a header scrolled out of view is not listed.
        for (int i = 0; i < grid.getChildCount(); i++) {
            // The sticky-headers wrapper gives a header row the id -1 and the header as its tag.
            if (grid.getItemIdAtPosition(grid.getFirstVisiblePosition() + i) == -1) {
                headers.add(((TextView) grid.getChildAt(i).getTag()).getText().toString());
            }
        }
        return headers;
    }

    /** Another user's public collection with a card of the interest. */
    private Store.Collection othersCollection(String owner, String title, int interest) {
        Store.User user = user(mServer.store(), owner);
        return collection(mServer.store(), user, title, card(mServer.store(), user, title, interest));
    }

    /** From the start screen: joins cats, goes on to the collections step and returns it. */
    private LanretraSignUpProcessActivity pickCats() throws Exception {
        TestSupport.startSignedOut().findViewById(R.id.start).performClick();
        LanretraSignUpProcessActivity process = TestSupport.next(LanretraSignUpProcessActivity.class);
        cell(process, CATS, true).findViewById(R.id.interest_joined_mark).performClick();
        // Before the account exists, a join only waits in SPPendingJob. Nothing reaches the server
        // yet.
        assertTrue(SPPendingJob.getInstance().containsInterest(CATS));
        // The first press of next goes from interests to collections. signUp presses the same
        // button a second time to leave the collections step.
        process.findViewById(R.id.sign_up_process_next).performClick();
        return process;
    }

    /** Done with the picks: the account form, filled in and sent. */
    private static LanretraSignUpActivity signUp(LanretraSignUpProcessActivity process) throws Exception {
        process.findViewById(R.id.sign_up_process_next).performClick();
        LanretraSignUpActivity signUp = TestSupport.next(LanretraSignUpActivity.class);
        // The form taps its fields to open the keyboard before the user types.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ((FloatLabeledEditText) signUp.findViewById(R.id.create_account_username)).getEditText().setText("newbie");
        ((FloatLabeledEditText) signUp.findViewById(R.id.create_account_email)).getEditText().setText("newbie@mail.example");
        ((FloatLabeledEditText) signUp.findViewById(R.id.create_account_password)).getEditText().setText(TestSupport.PASSWORD);
        // All three fields are filled before this press. An empty field would keep the form from
        // reaching the main screen.
        signUp.findViewById(R.id.signup).performClick();
        return signUp;
    }

    @Test
    public void signUpFollowingAndJoiningPicks() throws Exception {
        // Cat naps carries a CATS card, so it belongs with the joined interest. Dog walks, with a
        // DOGS card, does not.
        Store.Collection naps = othersCollection("alice", "Cat naps", CATS);
        Store.Collection walks = othersCollection("bob", "Dog walks", DOGS);
        LanretraSignUpProcessActivity process = pickCats();

        // Collections about the joined interests come first, followed to start with; then the others.
        View napsCell = cell(process, naps.id, false);
        View walksCell = cell(process, walks.id, false);
        assertEquals(Arrays.asList(process.getString(R.string.collections_you_will_love),
                process.getString(R.string.other_interesting_collections_to_see)), headers(process));
        // Collections about a joined interest start out followed. Each tap then flips the state:
        // naps goes to unfollowed, walks to followed.
        assertTrue(followed(napsCell));
        tap(process, napsCell);
        tap(process, walksCell);
        assertFalse(followed(napsCell));
        assertTrue(followed(walksCell));

        // The picks are only sent once the account exists, so the checks below read the server
        // after the main screen has loaded.
        signUp(process);
        LanretraMainActivity main = TestSupport.next(LanretraMainActivity.class);
        TestSupport.waitForContent(main, LanretraFragmentType.HOME);
        // The store is read and changed under its own monitor. Every access in these tests takes
        // that lock.
        synchronized (mServer.store()) {
            Store.User newbie = mServer.store().userByName("newbie");
            assertTrue(mServer.store().interests.get(CATS).fans.containsKey(newbie.id));
            assertTrue(walks.followers.containsKey(newbie.id));
            assertFalse(naps.followers.containsKey(newbie.id));
            // signUpStep "done" is how the server records that the guided sign-up finished.
            assertEquals("done", newbie.signUpStep);
        }
    }

    @Test
    public void picksThatFailFiveTimesWaitForRetry() throws Exception {
        Store.Collection naps = othersCollection("alice", "Cat naps", CATS);
        LanretraSignUpProcessActivity process = pickCats();
        // Waiting for the cell means naps was shown, and followed to start with, before it is
        // removed.
        cell(process, naps.id, false);
        // The collection is gone from the server by the time the picks are sent.
        synchronized (mServer.store()) {
            // With the collection gone, following it fails when the picks are sent, so the form
            // offers a retry instead of going on.
            mServer.store().collections.remove(naps.id);
        }
        LanretraSignUpActivity signUp = signUp(process);
        TestSupport.waitUntil(() -> signUp.findViewById(R.id.retry) != null);

        synchronized (mServer.store()) {
            // The collection is put back before the retry, so the second try can follow it.
            mServer.store().collections.put(naps.id, naps);
        }
        signUp.findViewById(R.id.retry).performClick();
        TestSupport.next(LanretraMainActivity.class);
        synchronized (mServer.store()) {
            Store.User newbie = mServer.store().userByName("newbie");
            assertTrue(naps.followers.containsKey(newbie.id));
            // The pending join of CATS also reaches the server through the retry.
            assertTrue(mServer.store().interests.get(CATS).fans.containsKey(newbie.id));
        }
    }

    @Test
    public void signedInUserJoinsAndUnfollowsAtOnce() throws Exception {
        Store.Collection naps = othersCollection("alice", "Cat naps", CATS);
        Store.Collection walks = othersCollection("bob", "Dog walks", DOGS);
        // A user who follows the dog walks and left the guided sign-up halfway opens the app again.
        TestSupport.signUp("olga");
        final Store.User olga;
        synchronized (mServer.store()) {
            olga = mServer.store().userByName("olga");
            // A follower entry maps the user id to a fresh id from the store.
            walks.followers.put(olga.id, mServer.store().nextId());
        }
        // The sign-up-processing flag makes the relaunch open the guided sign-up instead of the
        // main screen.
        LanretraPreference.setIsSignUpProcessing(RuntimeEnvironment.getApplication(), true);
        // This release makes launch start the app over, so the flag set above is read again.
        LanretraInitializer.releaseLanretra();
        TestSupport.launch();
        LanretraSignUpProcessActivity process = TestSupport.next(LanretraSignUpProcessActivity.class);

        cell(process, CATS, true).findViewById(R.id.interest_joined_mark).performClick();
        // Signed in, the join is sent at once, so this waits on the server rather than checking
        // SPPendingJob.
        TestSupport.waitUntil(() -> {
            synchronized (mServer.store()) {
                return mServer.store().interests.get(CATS).fans.containsKey(olga.id);
            }
        });
        process.findViewById(R.id.sign_up_process_next).performClick();
        // With no interests waiting to be joined, every collection is a top one, followed to start with.
        View walksCell = cell(process, walks.id, false);
        assertTrue(followed(cell(process, naps.id, false)));
        tap(process, walksCell);
        // The unfollow is also sent at once, well before next is pressed.
        TestSupport.waitUntil(() -> {
            synchronized (mServer.store()) {
                return !walks.followers.containsKey(olga.id);
            }
        });
        assertFalse(followed(cell(process, walks.id, false)));
        process.findViewById(R.id.sign_up_process_next).performClick();

        TestSupport.next(LanretraMainActivity.class);
        // The final next only marks the sign-up done. The follows were already sent, so this waits
        // for the step and not for the follows.
        TestSupport.waitUntil(() -> {
            synchronized (mServer.store()) {
                return "done".equals(olga.signUpStep);
            }
        });
        synchronized (mServer.store()) {
            assertTrue(naps.followers.containsKey(olga.id));
            assertFalse(walks.followers.containsKey(olga.id));
        }
    }
}

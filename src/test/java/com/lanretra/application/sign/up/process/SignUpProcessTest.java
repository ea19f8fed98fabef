package com.lanretra.application.sign.up.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.lanretra.android.R;
import com.lanretra.application.common.LanretraInitializer;
import com.lanretra.application.common.SPPendingJob;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.fragment_manager.LanretraFragmentType;
import com.lanretra.application.json.AuthJson;
import com.lanretra.application.main.LanretraMainActivity;
import com.lanretra.application.sign.LanretraSignStartActivity;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The guided sign-up from the start screen: interests and collections picked before the account
 * exists, the account made, the picks sent, then the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpProcessTest {
    private static final int CATS = 1;
    private Application mApp;
    private ApiServer mServer;
    private final List<ActivityController<? extends Activity>> mControllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = TestSupport.startServer();
        LanretraPreference.clearAuth(mApp);
        LanretraInstanceData.clearInstanceData();
        LanretraInitializer.releaseLanretra();
        // As after a sign-out: no lists or picks of an earlier test's user.
        LanretraProvider.clearFilteredLists();
        SPPendingJob.destory();
    }

    @After
    public void tearDown() {
        // Stopped, the activities leave the app-wide event bus to the next test.
        for (ActivityController<? extends Activity> controller : mControllers) {
            controller.pause().stop().destroy();
        }
        TestSupport.stopServer();
    }

    private <T extends Activity> T next(Class<T> type) throws Exception {
        TestSupport.waitUntil(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }

    /** The grid cell of the interest or collection with this id, once the grid shows it. */
    private View cell(final Activity activity, final int id, final boolean interest) throws Exception {
        final View[] found = new View[1];
        TestSupport.waitUntil(() -> {
            ViewGroup grid = (ViewGroup) activity.findViewById(R.id.home_collection_grid);
            for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
                View child = grid.getChildAt(i);
                if ((interest ? LanretraViewTager.getInterestIdTag(child) : LanretraViewTager.getCollectionIdTag(child)) == id) {
                    found[0] = child;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Another user's public collection with a card about cats: a top collection for cat fans. */
    private Store.Collection catCollection() {
        synchronized (mServer.store()) {
            Store store = mServer.store();
            Store.User owner = new Store.User();
            owner.id = store.nextId();
            owner.username = "alice";
            owner.token = Store.newToken();
            store.users.put(owner.id, owner);
            Store.Card card = new Store.Card();
            card.id = store.nextId();
            card.userId = owner.id;
            card.title = "Sleeping cat";
            card.languageCode = "en";
            card.parties.add(CATS);
            store.cards.put(card.id, card);
            Store.Collection collection = new Store.Collection();
            collection.id = store.nextId();
            collection.userId = owner.id;
            collection.title = "Cat naps";
            collection.clips.put(card.id, System.currentTimeMillis());
            store.collections.put(collection.id, collection);
            return collection;
        }
    }

    @Test
    public void startScreenThroughSignUpToTheMainScreen() throws Exception {
        Store.Collection naps = catCollection();
        ActivityController<LanretraSignStartActivity> start = Robolectric.buildActivity(LanretraSignStartActivity.class).setup();
        mControllers.add(start);
        start.get().findViewById(R.id.start).performClick();

        LanretraSignUpProcessActivity process = next(LanretraSignUpProcessActivity.class);
        cell(process, CATS, true).findViewById(R.id.interest_joined_mark).performClick();
        assertTrue(SPPendingJob.getInstance().containsInterest(CATS));
        process.findViewById(R.id.sign_up_process_next).performClick();
        cell(process, naps.id, false);
        assertTrue(SPPendingJob.getInstance().containsCollection(naps.id));
        process.findViewById(R.id.sign_up_process_next).performClick();

        LanretraSignUpActivity signUp = next(LanretraSignUpActivity.class);
        ((FloatLabeledEditText) signUp.findViewById(R.id.create_account_username)).getEditText().setText("newbie");
        ((FloatLabeledEditText) signUp.findViewById(R.id.create_account_email)).getEditText().setText("newbie@mail.example");
        ((FloatLabeledEditText) signUp.findViewById(R.id.create_account_password)).getEditText().setText("secret1");
        signUp.findViewById(R.id.signup).performClick();

        final LanretraMainActivity main = next(LanretraMainActivity.class);
        synchronized (mServer.store()) {
            Store.User newbie = mServer.store().userByName("newbie");
            assertTrue(mServer.store().interests.get(CATS).fans.containsKey(newbie.id));
            assertTrue(naps.followers.containsKey(newbie.id));
            assertEquals("done", newbie.signUpStep);
        }
        TestSupport.waitUntil(() -> main.getLanretraFragmentManager().getContentFragmentType() == LanretraFragmentType.HOME);
    }

    @Test
    public void signedInUserJoinsAtOnceAndIsDoneHere() throws Exception {
        final Store.User user = new Store.User();
        synchronized (mServer.store()) {
            user.id = mServer.store().nextId();
            user.username = "olga";
            user.token = Store.newToken();
            mServer.store().users.put(user.id, user);
        }
        AuthJson auth = new AuthJson();
        auth.id = user.id;
        auth.username = user.username;
        auth.token = user.token;
        LanretraInstanceData.setAuth(auth);
        ActivityController<LanretraSignUpProcessActivity> controller = Robolectric.buildActivity(LanretraSignUpProcessActivity.class).setup();
        mControllers.add(controller);
        LanretraSignUpProcessActivity process = controller.get();

        cell(process, CATS, true).findViewById(R.id.interest_joined_mark).performClick();
        TestSupport.waitUntil(() -> {
            synchronized (mServer.store()) {
                return mServer.store().interests.get(CATS).fans.containsKey(user.id);
            }
        });
        process.findViewById(R.id.sign_up_process_next).performClick();
        process.findViewById(R.id.sign_up_process_next).performClick();

        next(LanretraMainActivity.class);
        TestSupport.waitUntil(() -> {
            synchronized (mServer.store()) {
                return "done".equals(user.signUpStep);
            }
        });
    }
}

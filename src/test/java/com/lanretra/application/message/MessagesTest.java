package com.lanretra.application.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;

import com.lanretra.android.R;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.events.activity_events.ShowMessageEvent;
import com.lanretra.application.json.AuthJson;
import com.lanretra.application.json.MessagePreviewJson;
import com.lanretra.application.json.MessageUserJson;
import com.lanretra.application.main.side_menu.item.CounterSideItem;
import com.lanretra.application.user.BlockTarget;
import com.lanretra.custom_view.BubbleEditText;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.stub.api.Store;
import com.lanretra.test.ScreenHostActivity;
import com.lanretra.test.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/**
 * Job 36 (private messages) and the message block of job 29, through the app's screens on a
 * throwaway host (ScreenHostActivity) until the main activity lands.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private Store mStore;
    private Store.User mAlice;
    private Store.User mBob;
    private ActivityController<ScreenHostActivity> mHost;

    @Before
    public void setUp() throws Exception {
        mStore = TestSupport.startServer().store();
        mAlice = addUser("alice");
        mBob = addUser("bobby");
    }

    @After
    public void tearDown() {
        closeHost();
        TestSupport.stopServer();
    }

    private Store.User addUser(String name) throws Exception {
        TestSupport.signUp(name);
        synchronized (mStore) {
            return mStore.userByName(name);
        }
    }

    /** A room of the two users in which the writer wrote the texts. */
    private Store.Conversation conversation(Store.User writer, Store.User other, String... texts) {
        synchronized (mStore) {
            Store.Conversation room = new Store.Conversation();
            room.id = mStore.nextId();
            room.members.addAll(Arrays.asList(writer.id, other.id));
            room.everyone.addAll(room.members);
            for (String text : texts) {
                Store.Message message = new Store.Message();
                message.id = mStore.nextId();
                message.userId = writer.id;
                message.createdAt = System.currentTimeMillis();
                message.content = text;
                room.messages.add(message);
            }
            mStore.conversations.put(room.id, room);
            return room;
        }
    }

    /** Starts the host signed in as the user, as the sign-in screens leave the app. */
    private ScreenHostActivity open(Store.User user) {
        closeHost();
        AuthJson auth = new AuthJson();
        auth.id = user.id;
        auth.username = user.username;
        auth.token = user.token;
        LanretraInstanceData.clearInstanceData();
        LanretraInstanceData.setAuth(auth);
        mHost = Robolectric.buildActivity(ScreenHostActivity.class).setup();
        return mHost.get();
    }

    private void closeHost() {
        if (mHost != null) {
            mHost.pause().stop().destroy();
            mHost = null;
        }
    }

    private LanretraFragment content() {
        return mHost.get().getLanretraFragmentManager().getContentFragment();
    }

    private <T extends View> T view(int id) {
        return (T) content().getView().findViewById(id);
    }

    private int count(int listId) {
        Adapter adapter = ((ListView) view(listId)).getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    private CounterSideItem messageSideItem() {
        ListView sideList = mHost.get().getSideList();
        for (int i = 0; i < sideList.getAdapter().getCount(); i++) {
            if (sideList.getAdapter().getItem(i) instanceof CounterSideItem) {
                return (CounterSideItem) sideList.getAdapter().getItem(i);
            }
        }
        throw new AssertionError("no message item in the side menu");
    }

    private void tapSideMessageItem() throws Exception {
        ListView sideList = mHost.get().getSideList();
        for (int i = 0; i < sideList.getAdapter().getCount(); i++) {
            if (sideList.getAdapter().getItem(i) instanceof CounterSideItem) {
                sideList.performItemClick(null, i, i);
            }
        }
        TestSupport.waitUntil(() -> content() instanceof MessagePreviewFragment);
    }

    private void openRoom(int roomId) throws Exception {
        LanretraEventBus.getInstance().post(new ShowMessageEvent(roomId));
        TestSupport.waitUntil(() -> content() instanceof MessageFragment && count(android.R.id.list) > 0
                && LanretraInstanceData.getMessagePreview(roomId) != null);
    }

    private void send(String text) {
        ((EditText) view(R.id.message_input)).setText(text);
        view(R.id.message_send).performClick();
    }

    /** Taps an entry of the room's option menu (block or unblock first, delete second). */
    private void tapRoomMenu(int position) {
        shadowOf(mHost.get()).clickMenuItem(R.id.menu_message_about_user);
        ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        menu.performItemClick(null, position, position);
    }

    @Test
    public void replyInAConversationOpenedFromThePreviewList() throws Exception {
        Store.Conversation room = conversation(mBob, mAlice, "Hi alice");
        open(mAlice);
        tapSideMessageItem();
        TestSupport.waitUntil(() -> count(android.R.id.list) == 1);

        ((ListView) view(android.R.id.list)).performItemClick(null, 0, 0);
        // A date row, then bob's message.
        TestSupport.waitUntil(() -> content() instanceof MessageFragment && count(android.R.id.list) == 2);
        send("Hi bob");
        TestSupport.waitUntil(() -> {
            synchronized (mStore) {
                return room.messages.size() == 2;
            }
        });
        assertEquals("Hi bob", room.messages.get(1).content);
        assertEquals(mAlice.id, room.messages.get(1).userId);

        open(mBob);
        tapSideMessageItem();
        TestSupport.waitUntil(() -> count(android.R.id.list) == 1);
        MessagePreviewJson preview = LanretraInstanceData.getMessagePreview(room.id);
        assertEquals("Hi bob", preview.latest_content);
        assertEquals(1, preview.unread_count);
    }

    @Test
    public void sideMenuCountsUnreadMessagesUntilTheRoomIsRead() throws Exception {
        Store.Conversation room = conversation(mBob, mAlice, "one", "two");
        open(mAlice);
        tapSideMessageItem();
        TestSupport.waitUntil(() -> messageSideItem().getCount() == 2);

        openRoom(room.id);
        TestSupport.waitUntil(() -> messageSideItem().getCount() == 0);
        synchronized (mStore) {
            assertEquals(room.messages.get(1).id, (int) room.readUpTo.get(mAlice.id));
        }
    }

    @Test
    public void blockFromTheConversationMenu() throws Exception {
        Store.Conversation room = conversation(mBob, mAlice, "spam");
        open(mAlice);
        openRoom(room.id);

        tapRoomMenu(0);
        TestSupport.waitUntil(() -> LanretraInstanceData.isUserBlocked(BlockTarget.message, mBob.id));
        synchronized (mStore) {
            assertTrue(mAlice.blocks.get(mBob.id).message);
        }

        // The menu now offers unblock in its place.
        tapRoomMenu(0);
        TestSupport.waitUntil(() -> !LanretraInstanceData.isUserBlocked(BlockTarget.message, mBob.id));
        synchronized (mStore) {
            assertNull(mAlice.blocks.get(mBob.id));
        }
    }

    @Test
    public void blockedUserCannotWrite() throws Exception {
        Store.Conversation room = conversation(mAlice, mBob, "hello");
        synchronized (mStore) {
            Store.Block block = new Store.Block();
            block.writer_id = mBob.id;
            block.message = true;
            mAlice.blocks.put(mBob.id, block);
        }
        open(mBob);
        openRoom(room.id);

        send("are you there?");
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(mHost.get().getString(R.string.message_send_failed), ShadowToast.getTextOfLatestToast());
        // The text stays for another try; nothing was stored.
        assertEquals("are you there?", ((EditText) view(R.id.message_input)).getText().toString());
        synchronized (mStore) {
            assertEquals(1, room.messages.size());
        }
    }

    @Test
    public void deleteFromTheConversationMenuGoesBackToTheListWithoutIt() throws Exception {
        Store.Conversation room = conversation(mBob, mAlice, "bye");
        open(mAlice);
        tapSideMessageItem();
        TestSupport.waitUntil(() -> count(android.R.id.list) == 1);
        ((ListView) view(android.R.id.list)).performItemClick(null, 0, 0);
        TestSupport.waitUntil(() -> content() instanceof MessageFragment && count(android.R.id.list) == 2);

        tapRoomMenu(1);
        TestSupport.waitUntil(() -> content() instanceof MessagePreviewFragment && count(android.R.id.list) == 0);
        assertNull(LanretraInstanceData.getMessagePreview(room.id));
        synchronized (mStore) {
            assertEquals(room.messages.get(0).id, (int) room.clearedUpTo.get(mAlice.id));
        }
    }

    @Test
    public void firstMessageToAUserOpensTheirRoom() throws Exception {
        open(mAlice);
        // As the profile's "send a message" does.
        LanretraEventBus.getInstance().post(new ShowMessageEvent(mBob.username, mBob.id));
        TestSupport.waitUntil(() -> content() instanceof MessageFragment);
        assertEquals(Arrays.asList("bobby"), Arrays.asList(((BubbleEditText) view(R.id.search_from_top_input)).getBubbleList()));

        send("first");
        TestSupport.waitUntil(() -> count(android.R.id.list) == 2 && view(R.id.message_search_form) == null);
        synchronized (mStore) {
            Store.Conversation room = mStore.conversations.values().iterator().next();
            assertEquals(Arrays.asList(mAlice.id, mBob.id), room.members);
            assertEquals("first", room.messages.get(0).content);
        }
    }

    @Test
    public void receiverSearchLeavesOutSelfAndBlockedUsers() throws Exception {
        addUser("alvin");
        Store.User albert = addUser("albert");
        open(mAlice);
        LanretraInstanceData.setUserBlock(BlockTarget.message, true, albert.id);
        LanretraEventBus.getInstance().post(new ShowMessageEvent());
        TestSupport.waitUntil(() -> content() instanceof MessageFragment);

        ((EditText) view(R.id.search_from_top_input)).setText("al");
        // The search waits half a second after typing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        TestSupport.waitUntil(() -> count(R.id.search_form_result_list) == 1);
        ListView results = view(R.id.search_form_result_list);
        assertEquals("alvin", ((MessageUserJson) results.getAdapter().getItem(0)).username);

        results.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("alvin"), Arrays.asList(((BubbleEditText) view(R.id.search_from_top_input)).getBubbleList()));
    }
}

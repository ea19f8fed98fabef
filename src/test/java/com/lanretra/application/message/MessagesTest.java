/*
 * Tests the app's private messages and the message block under Robolectric, going through the side
 * menu's inbox, its rooms, the room's user menu and a user's profile, against the test API server.
 * setUp signs up a second user as mBob before each test; startAsAlice then signs up and starts the
 * app as the viewer, and startAs later switches to another user through a real sign-in request.
 * Conversations and blocks are written straight into the server's store through fixtures, and the
 * outcome is checked both on screen and in that store. Every store access happens under the
 * store's monitor.
 */
package com.lanretra.application.message;

import static com.lanretra.test.StoreFixtures.conversation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.events.activity_events.ShowFragmentEvent;
import com.lanretra.application.events.activity_events.ShowUserEvent;
import com.lanretra.application.fragment_manager.LanretraFragmentType;
import com.lanretra.application.json.AuthJson;
import com.lanretra.application.json.MessagePreviewJson;
import com.lanretra.application.json.MessageUserJson;
import com.lanretra.application.json.UserBlockJson;
import com.lanretra.application.main.LanretraMainActivity;
import com.lanretra.application.service.LanretraService;
import com.lanretra.application.sign.in.SignInRequest;
import com.lanretra.application.user.BlockTarget;
import com.lanretra.application.user.BlockUserRequest;
import com.lanretra.custom_view.BubbleEditText;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.stub.api.Store;
import com.lanretra.test.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/**
 * Private messages and the message block, from the app's start: the side
 * menu's inbox, its rooms and their menu, and a first message from a profile.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * mAlice stays null until startAsAlice runs, so every fixture that needs it comes after that
     * call.
     */
    private Store mStore;
    private Store.User mAlice;
    private Store.User mBob;
    private LanretraMainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mStore = TestSupport.startServer().store();
        mBob = addUser("bobby");
    }

    @After
    public void tearDown() {
        TestSupport.finishMain();
        TestSupport.stopServer();
    }

    private Store.User addUser(String name) throws Exception {
        TestSupport.signUp(name);
        return user(name);
    }

    private Store.User user(String name) {
        synchronized (mStore) {
            return mStore.userByName(name);
        }
    }

    /** Alice signs up and opens the app. */
    private void startAsAlice() throws Exception {
        mActivity = TestSupport.startSignedIn("alice");
        mAlice = user("alice");
    }

    /** A user who signed up earlier signs in again and opens the app. */
    private void startAs(Store.User user) throws Exception {
        // The running activity is finished and the instance data is cleared first, so the previous
        // user's cached session and previews do not carry over to the next user.
        TestSupport.finishMain();
        LanretraInstanceData.clearInstanceData();
        TestSupport.Answer<AuthJson> answer = new TestSupport.Answer<AuthJson>();
        LanretraService.getLanretraService().request(SignInRequest.newRequest(RuntimeEnvironment.getApplication(),
                user.username, TestSupport.PASSWORD, answer));
        answer.await();
        mActivity = TestSupport.startApp();
    }

    private LanretraFragment content() {
        return mActivity.getLanretraFragmentManager().getContentFragment();
    }

    private <T extends View> T view(int id) {
        // An unchecked cast: the type is chosen by the caller's assignment, and a wrong one fails
        // there with a ClassCastException.
        return (T) content().getView().findViewById(id);
    }

    private int count(int listId) {
        Adapter adapter = ((ListView) view(listId)).getAdapter();
        // A list with no adapter yet counts as empty, so the waits can poll before the first load
        // ends.
        return adapter == null ? 0 : adapter.getCount();
    }

    /** The side menu's "Message": the inbox, waiting for that many rooms. */
    private void openInbox(int rooms) throws Exception {
        TestSupport.tapSideMenu(mActivity, mActivity.getString(R.string.message));
        TestSupport.waitForContent(mActivity, LanretraFragmentType.MESSAGE_PREVIEW);
        TestSupport.waitUntil(() -> count(android.R.id.list) == rooms);
    }

    /** The inbox's only room, opened and loaded: a date row, then that many messages. */
    private void openOnlyRoom(int messages) throws Exception {
        openInbox(1);
        ((ListView) view(android.R.id.list)).performItemClick(null, 0, 0);
        // A room's list starts with a date row, so one message makes 1 + 1 = 2 entries.
        TestSupport.waitUntil(() -> content() instanceof MessageFragment && count(android.R.id.list) == 1 + messages);
    }

    private void send(String text) {
        ((EditText) view(R.id.message_input)).setText(text);
        view(R.id.message_send).performClick();
    }

    /** Taps the entry with that text of the shown screen's user menu. */
    private void tapUserMenu(int text) {
        // The menu item opens a dropdown whose entries depend on the screen and its state (block
        // or unblock, delete, user list, send a message), and tapDropdown picks one by its text.
        shadowOf(mActivity).clickMenuItem(R.id.menu_message_about_user);
        TestSupport.tapDropdown(mActivity.getString(text));
    }

    @Test
    public void replyInAConversationOpenedFromTheInbox() throws Exception {
        startAsAlice();
        Store.Conversation room = conversation(mStore, mBob, mAlice, "Hi alice");
        openOnlyRoom(1);
        send("Hi bob");
        // The wait checks the server's store, since the room's messages are written when the app's
        // send request is handled.
        TestSupport.waitUntil(() -> {
            synchronized (mStore) {
                return room.messages.size() == 2;
            }
        });
        assertEquals("Hi bob", room.messages.get(1).content);
        assertEquals(mAlice.id, room.messages.get(1).userId);

        // Switching to the other member shows the reply from that side.
        startAs(mBob);
        openInbox(1);
        MessagePreviewJson preview = LanretraInstanceData.getMessagePreview(room.id);
        assertEquals("Hi bob", preview.latest_content);
        // The other member has not opened the room since the reply, so it counts as 1 unread.
        assertEquals(1, preview.unread_count);
    }

    @Test
    public void sideMenuCountsUnreadMessagesUntilTheRoomIsRead() throws Exception {
        startAsAlice();
        Store.Conversation room = conversation(mStore, mBob, mAlice, "one", "two");
        openInbox(1);
        // Both fixture messages are unread at first, so the side menu counts 2.
        TestSupport.waitUntil(() -> TestSupport.messageCounter(mActivity).getCount() == 2);

        ((ListView) view(android.R.id.list)).performItemClick(null, 0, 0);
        TestSupport.waitUntil(() -> TestSupport.messageCounter(mActivity).getCount() == 0);
        synchronized (mStore) {
            // Opening the room marks everything read, up to the id of the last message.
            assertEquals(room.messages.get(1).id, (int) room.readUpTo.get(mAlice.id));
        }
    }

    @Test
    public void blockFromTheConversationMenu() throws Exception {
        startAsAlice();
        conversation(mStore, mBob, mAlice, "spam");
        openOnlyRoom(1);

        tapUserMenu(R.string.block);
        TestSupport.waitUntil(() -> LanretraInstanceData.isUserBlocked(BlockTarget.message, mBob.id));
        synchronized (mStore) {
            // Blocking from the room stores a block record whose message flag is set.
            assertTrue(mAlice.blocks.get(mBob.id).message);
        }

        // The menu now offers unblock in its place.
        tapUserMenu(R.string.unblock);
        TestSupport.waitUntil(() -> !LanretraInstanceData.isUserBlocked(BlockTarget.message, mBob.id));
        synchronized (mStore) {
            // Unblocking removes the record entirely instead of clearing its flag.
            assertNull(mAlice.blocks.get(mBob.id));
        }
    }

    @Test
    public void blockedUserCannotWrite() throws Exception {
        startAsAlice();
        Store.Conversation room = conversation(mStore, mBob, mAlice, "hello");
        synchronized (mStore) {
            // The block is on the receiver's side and names the sender as its writer, with the
            // message flag set.
            Store.Block block = new Store.Block();
            block.writer_id = mAlice.id;
            block.message = true;
            mBob.blocks.put(mAlice.id, block);
        }
        openOnlyRoom(1);

        send("are you there?");
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The send fails with the app's own failure toast.
        assertEquals(mActivity.getString(R.string.message_send_failed), ShadowToast.getTextOfLatestToast());
        // The text stays for another try; nothing was stored.
        assertEquals("are you there?", ((EditText) view(R.id.message_input)).getText().toString());
        synchronized (mStore) {
            assertEquals(1, room.messages.size());
        }
    }

    @Test
    public void deleteFromTheConversationMenuGoesBackToTheInboxWithoutIt() throws Exception {
        startAsAlice();
        Store.Conversation room = conversation(mStore, mBob, mAlice, "bye");
        openOnlyRoom(1);

        tapUserMenu(R.string.delete);
        // Deleting the room returns to the inbox, which must then be empty.
        TestSupport.waitUntil(() -> content() instanceof MessagePreviewFragment && count(android.R.id.list) == 0);
        assertNull(LanretraInstanceData.getMessagePreview(room.id));
        synchronized (mStore) {
            // Deleting clears the room for this user up to its last message, here the only one, at
            // index 0.
            assertEquals(room.messages.get(0).id, (int) room.clearedUpTo.get(mAlice.id));
        }
    }

    @Test
    public void groupRoomMenuListsItsUsersAndOneOpensTheirOwnRoom() throws Exception {
        Store.User carol = addUser("carol");
        startAsAlice();
        Store.Conversation group = conversation(mStore, mBob, mAlice, "hi all");
        synchronized (mStore) {
            // A third member turns the room into a group; its user list shows the two members
            // other than the viewer.
            group.members.add(carol.id);
            group.everyone.add(carol.id);
        }
        openOnlyRoom(1);

        tapUserMenu(R.string.message_user_list);
        TestSupport.waitForContent(mActivity, LanretraFragmentType.MESSAGE_USER_LIST);
        assertEquals(2, count(android.R.id.list));
        ListView users = view(android.R.id.list);
        // The list order is not fixed, so the position of the wanted user is found by username.
        int bob = "bobby".equals(((MessageUserJson) users.getAdapter().getItem(0)).username) ? 0 : 1;
        users.performItemClick(null, bob, bob);
        TestSupport.waitForContent(mActivity, LanretraFragmentType.MESSAGE);
        // Opening a member from the list starts a message screen addressed to that user alone.
        assertEquals(Arrays.asList("bobby"), Arrays.asList(((BubbleEditText) view(R.id.search_from_top_input)).getBubbleList()));
    }

    @Test
    public void firstMessageFromAProfileOpensTheirRoom() throws Exception {
        startAsAlice();
        // As a tap on bobby's name does.
        LanretraEventBus.getInstance().post(new ShowUserEvent(mBob.username, ShowFragmentEvent.Type.ADD));
        TestSupport.waitForContent(mActivity, LanretraFragmentType.FEED_USER);
        // The profile has loaded.
        TestSupport.waitUntil(() -> view(R.id.user_header_name) != null
                && "bobby".equals(((TextView) view(R.id.user_header_name)).getText().toString()));
        tapUserMenu(R.string.send_a_message);
        TestSupport.waitForContent(mActivity, LanretraFragmentType.MESSAGE);
        assertEquals(Arrays.asList("bobby"), Arrays.asList(((BubbleEditText) view(R.id.search_from_top_input)).getBubbleList()));

        send("first");
        // After the first message the room exists: the list shows the date row and the message,
        // and the recipient search form is gone.
        TestSupport.waitUntil(() -> count(android.R.id.list) == 2 && view(R.id.message_search_form) == null);
        synchronized (mStore) {
            // The store holds only this one conversation, so its first value is the new room.
            Store.Conversation room = mStore.conversations.values().iterator().next();
            // The sender is the first member and the receiver the second.
            assertEquals(Arrays.asList(mAlice.id, mBob.id), room.members);
            assertEquals("first", room.messages.get(0).content);
        }
    }

    @Test
    public void receiverSearchLeavesOutSelfAndBlockedUsers() throws Exception {
        // The viewer, alvin and albert all match "al"; the viewer and the blocked albert must be
        // left out, which leaves alvin as the only result.
        addUser("alvin");
        Store.User albert = addUser("albert");
        startAsAlice();
        TestSupport.Answer<UserBlockJson[]> blocked = new TestSupport.Answer<UserBlockJson[]>();
        // The block is set through the app's own request before the inbox opens, so the search
        // runs with it already in place.
        LanretraService.getLanretraService().request(
                BlockUserRequest.newBlockRequest(mActivity, BlockTarget.message, albert.id, true, blocked));
        blocked.await();
        openInbox(0);
        // The inbox's "new message".
        shadowOf(mActivity).clickMenuItem(R.id.menu_new_message);
        TestSupport.waitForContent(mActivity, LanretraFragmentType.MESSAGE);

        ((EditText) view(R.id.search_from_top_input)).setText("al");
        // The search waits half a second after typing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        TestSupport.waitUntil(() -> count(R.id.search_form_result_list) == 1);
        ListView results = view(R.id.search_form_result_list);
        assertEquals("alvin", ((MessageUserJson) results.getAdapter().getItem(0)).username);

        results.performItemClick(null, 0, 0);
        // Tapping a result adds that user to the recipient bubbles.
        assertEquals(Arrays.asList("alvin"), Arrays.asList(((BubbleEditText) view(R.id.search_from_top_input)).getBubbleList()));
    }
}

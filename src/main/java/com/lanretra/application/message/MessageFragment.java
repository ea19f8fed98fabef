/*
 * Shows one message room and sends into it or, when there is no room yet, sends the first message
 * to the receivers picked in the search form and takes on the room the server creates.
 * mMessagePreviewId is the shared state: -1 means no room, and it decides whether the search form
 * exists, which send request is built, which pushes reload the list, the menu and the title. Loads
 * reply to mMessagesHandler, which re-queries the provider's cursor into MessageAdapter;
 * mSendHandler is built on mMessagesHandler and runs its base handling before clearing the input.
 * Event bus registration and the current-message marker both last from onStart to onStop.
 */
package com.lanretra.application.message;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.squareup.otto.Subscribe;
import com.lanretra.android.R;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.common.SearchFormHelper;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.activity_events.BackPressedWithoutPropagationToFragmentEvent;
import com.lanretra.application.events.message.MessageBlockEvent;
import com.lanretra.application.events.message.MessagePreviewDeleteEvent;
import com.lanretra.application.events.message.MessageUnblockEvent;
import com.lanretra.application.events.message.NewMessageEvent;
import com.lanretra.application.events.message.UpdateMessagePreviewEvent;
import com.lanretra.application.json.MessageJson;
import com.lanretra.application.json.MessagePreviewJson;
import com.lanretra.application.json.MessageUserJson;
import com.lanretra.application.user.BlockTarget;
import com.lanretra.application.user.BlockUserRequest;
import com.lanretra.custom_view.LanretraToast;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * One conversation, read from the "message_preview_id" argument. Without a room it starts with the
 * receiver search (MessageFirstRoomHelper), filled in from "message_user_name" and
 * "message_user_id" when given, and the first message sent opens the room. The option menu blocks,
 * unblocks or deletes through the events MessageOptionMenuHelper posts.
 */
public class MessageFragment extends LanretraFragment implements View.OnClickListener, View.OnLongClickListener, SearchFormHelper.Requester {

    /**
     * Room id, -1 while no room exists; it changes only in onCreate's lookup and in openRoom.
     */
    private int mMessagePreviewId;
    private String mReceiverName;
    /**
     * -1 when the arguments name no receiver.
     */
    private int mReceiverId;
    /**
     * Set only while there is no room and cleared in openRoom, so onClick's no-room branch can
     * rely on it.
     */
    private MessageFirstRoomHelper mFirstRoomHelper;
    private MessageOptionMenuHelper mOptionMenuHelper;
    /**
     * Built by the first showMessages after each view creation and dropped in onDestroyView, so it
     * never outlives its ListView.
     */
    private MessageAdapter mAdapter;
    private ListView mListView;
    private EditText mInputView;

    private final APIResponseHandler<MessageJson[]> mMessagesHandler = new APIResponseHandler<MessageJson[]>() {
        @Override
        public void onResponse(MessageJson[] response) {
            // Replies can arrive after the fragment is detached, when getActivity() in
            // showMessages would be null.
            if (!isAdded()) {
                return;
            }
            // The first message of a new room tells which room the server put it in.
            if (mMessagePreviewId == -1 && response.length > 0) {
                openRoom(response[0].message_id);
            }
            // Runs on every reply, so the list is re-read from the provider even when the reply is
            // empty.
            showMessages();
        }
    };

    /**
     * Null context and mMessagesHandler as the next handler, so a successful send is handled like
     * a load before the input is cleared.
     */
    private final APIResponseHandler<MessageJson[]> mSendHandler = new APIResponseHandler<MessageJson[]>(null, mMessagesHandler) {
        @Override
        public void onResponse(MessageJson[] response) {
            super.onResponse(response);
            if (isAdded()) {
                // Only a successful send clears the input.
                mInputView.setText("");
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            super.onErrorResponse(error);
            // The text stays in the input, so it can be sent again.
            if (isAdded()) {
                LanretraToast.show(getActivity(), getStringWithoutException(R.string.message_send_failed));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // -1 marks a missing room id; the same marker is tested everywhere below.
        mMessagePreviewId = args.getInt("message_preview_id", -1);
        mReceiverName = args.getString("message_user_name");
        mReceiverId = args.getInt("message_user_id", -1);

        // Writing to a user already in a one-to-one room continues that room.
        if (mMessagePreviewId == -1 && mReceiverId != -1) {
            MessagePreviewJson preview = LanretraInstanceData.getMessagePreviewByUserId(mReceiverId);
            // Only a preview with exactly one other user is reused; for example, a group with the
            // receiver and two others leaves the id at -1, so a new room is made.
            if (preview != null && preview.getCurrentOtherUsers().size() == 1) {
                mMessagePreviewId = preview.id;
            }
        }
        // Built with the id as it stands after the lookup; openRoom passes the new id on later.
        mOptionMenuHelper = new MessageOptionMenuHelper(mMessagePreviewId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message, container, false);
        mListView = (ListView) view.findViewById(android.R.id.list);
        mInputView = (EditText) view.findViewById(R.id.message_input);
        view.findViewById(R.id.message_send).setOnClickListener(this);

        View searchForm = view.findViewById(R.id.message_search_form);
        // The receiver search exists only without a room; otherwise its view is taken out of the
        // layout altogether.
        if (mMessagePreviewId == -1) {
            mFirstRoomHelper = new MessageFirstRoomHelper();
            mFirstRoomHelper.init(getActivity(), sHandler, searchForm);
            mFirstRoomHelper.setRequester(this);
            mFirstRoomHelper.setReceiver(mReceiverName, mReceiverId);
        } else {
            ((ViewGroup) searchForm.getParent()).removeView(searchForm);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the cursor; a new view gets a new adapter.
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
            mAdapter = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events reach this fragment only between onStart and onStop.
        LanretraEventBus.getInstance().register(this);
        // Pushes for the open room neither notify nor count as unread.
        LanretraInstanceData.setCurrentMessageId(mMessagePreviewId);
        // Without a room nothing is loaded; the list first appears after the first send.
        if (mMessagePreviewId != -1) {
            // Rooms opened from a notification may not be among the cached previews yet.
            if (LanretraInstanceData.getMessagePreview(mMessagePreviewId) == null) {
                // Its reply posts UpdateMessagePreviewEvent, which onMessagePreviewUpdated turns
                // into new users for the adapter and a new menu.
                getLanretraService().request(MessagePreviewRequest.newRequest(getActivity(), null));
            }
            loadMessages();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LanretraEventBus.getInstance().unregister(this);
        // Back to -1 so pushes for this room notify again once the screen is left.
        LanretraInstanceData.setCurrentMessageId(-1);
    }

    private void loadMessages() {
        getLanretraService().request(MessageRequest.newRequest(getActivity(), mMessagePreviewId, mMessagesHandler));
    }

    private void openRoom(int messagePreviewId) {
        // The id is set here, before the caller runs showMessages, so the cursor query already
        // uses the new room.
        mMessagePreviewId = messagePreviewId;
        mOptionMenuHelper.setMessagePreviewId(messagePreviewId);
        LanretraInstanceData.setCurrentMessageId(messagePreviewId);
        // After this, onClick takes the room branch and sends by room id.
        mFirstRoomHelper.removeFromParent();
        mFirstRoomHelper = null;
        // The new room's users come with the previews.
        getLanretraService().request(MessagePreviewRequest.newRequest(getActivity(), null));
    }

    private List<MessageUserJson> getUsers() {
        MessagePreviewJson preview = LanretraInstanceData.getMessagePreview(mMessagePreviewId);
        // Null until the room's preview is cached, for example just after openRoom;
        // onMessagePreviewUpdated supplies the users later.
        return preview == null ? null : preview.getAllUsers();
    }

    /**
     * Reads the room's cached messages back through LanretraProvider and shows the last one.
     */
    private void showMessages() {
        // The cursor is handed to the adapter, which closes it on the next changeCursor or in
        // onDestroyView.
        Cursor cursor = getActivity().getContentResolver().query(LanretraProvider.getMessageListUri(mMessagePreviewId), null, null, null, null);
        if (mAdapter == null) {
            mAdapter = new MessageAdapter(getActivity(), cursor, getUsers(), this);
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.changeCursor(cursor);
        }
        // Selects the last row: with 12 messages, index 11.
        mListView.setSelection(mAdapter.getCount() - 1);
        // The menu's visibility and type follow the room id, which openRoom may just have changed.
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onClick(View view) {
        // Trimmed, so input of only spaces sends nothing.
        String content = mInputView.getText().toString().trim();
        if (content.length() == 0) {
            return;
        }
        if (mMessagePreviewId != -1) {
            getLanretraService().request(MessageRequest.newSendRequest(getActivity(), mMessagePreviewId, content, mSendHandler));
        } else {
            // Receiver ids from the search form; with none selected nothing is sent and the text
            // stays in the input.
            List<Integer> receiverIds = new ArrayList<Integer>();
            for (MessageUserJson user : mFirstRoomHelper.getSelectedList()) {
                receiverIds.add(user.id);
            }
            if (!receiverIds.isEmpty()) {
                getLanretraService().request(MessageRequest.newSendRequest(getActivity(), receiverIds, content, mSendHandler));
            }
        }
    }

    /**
     * Copies the pressed message, which MessageAdapter keeps in the view's R.id.message tag.
     */
    @Override
    public boolean onLongClick(View view) {
        String content = (String) view.getTag(R.id.message);
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, content));
        LanretraToast.show(getActivity(), getStringWithoutException(R.string.message_copied));
        // True consumes the long press, so no click follows it.
        return true;
    }

    @Override
    public void onRequest(Request request) {
        getLanretraService().request(request);
    }

    /**
     * More than one other user gives the group menu; otherwise the room's user is looked up in the
     * cached message blocks, e.g. a blocked user gives unblockUser.
     */
    private MessageOptionMenuHelper.OptionMenuType getOptionMenuType() {
        MessagePreviewJson preview = LanretraInstanceData.getMessagePreview(mMessagePreviewId);
        if (preview != null && preview.getCurrentOtherUsers().size() > 1) {
            return MessageOptionMenuHelper.OptionMenuType.inGroup;
        }
        int userId = LanretraInstanceData.getUserIdWithMessageId(mMessagePreviewId);
        return LanretraInstanceData.isUserBlocked(BlockTarget.message, userId)
                ? MessageOptionMenuHelper.OptionMenuType.unblockUser : MessageOptionMenuHelper.OptionMenuType.blockUser;
    }

    @Override
    protected boolean onCreateOptionsMenuImpl(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.message_user_menu, menu);
        // The room menu needs a room.
        menu.findItem(R.id.menu_message_about_user).setVisible(mMessagePreviewId != -1);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_message_about_user) {
            // The dropdown is anchored to the menu item's own view in the activity.
            mOptionMenuHelper.showDropdownMenu(getActivity().findViewById(R.id.menu_message_about_user), getOptionMenuType());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onInitActionBar(ActionBar actionBar) {
        super.onInitActionBar(actionBar);
        showActionbarUpIcon();
        actionBar.setDisplayShowTitleEnabled(true);
        // Other users' names joined by ", ", e.g. "ann, bob"; with no cached preview, as for a new
        // room, the new-message string is the title.
        MessagePreviewJson preview = LanretraInstanceData.getMessagePreview(mMessagePreviewId);
        StringBuilder title = new StringBuilder();
        if (preview != null) {
            for (MessageUserJson user : preview.getCurrentOtherUsers()) {
                title.append(title.length() == 0 ? "" : ", ").append(user.username);
            }
        } else {
            title.append(getStringWithoutException(R.string.new_message));
        }
        actionBar.setTitle(title);
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onMessagePreviewUpdated(UpdateMessagePreviewEvent event) {
        // The adapter may not exist yet; the menu is refreshed either way so its type follows the
        // new previews.
        if (mAdapter != null) {
            mAdapter.setUsers(getUsers());
        }
        getActivity().supportInvalidateOptionsMenu();
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onNewMessage(NewMessageEvent event) {
        // Pushes for other rooms are ignored here.
        if (event.messagePreviewId == mMessagePreviewId) {
            loadMessages();
        }
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onMessageBlock(MessageBlockEvent event) {
        // Both block events go through requestBlock; true blocks and false unblocks.
        requestBlock(event.userId, true);
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onMessageUnblock(MessageUnblockEvent event) {
        requestBlock(event.userId, false);
    }

    private void requestBlock(int userId, boolean block) {
        // The answer replaces the cached blocks, which the next menu shows.
        getLanretraService().request(BlockUserRequest.newBlockRequest(getActivity(), BlockTarget.message, userId, block, null));
    }

    /**
     * Deleting the room (or leaving a group) goes back to the previous screen at once.
     */
    @Subscribe
    @SuppressWarnings("unused")
    public void onMessagePreviewDelete(MessagePreviewDeleteEvent event) {
        // Sent with a null handler, so the screen does not wait for the reply before going back.
        getLanretraService().request(MessagePreviewDeleteRequest.newRequest(getActivity(), event.messagePreviewId, null));
        LanretraEventBus.getInstance().post(new BackPressedWithoutPropagationToFragmentEvent());
    }
}

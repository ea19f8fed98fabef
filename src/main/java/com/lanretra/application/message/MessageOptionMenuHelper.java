/*
 * Shows a dropdown of actions for one message room, anchored to a view, and turns the chosen
 * action into an event on LanretraEventBus. The menu type sets the entries: block or unblock plus
 * delete, or user list plus leave group for inGroup. The dropdown and its adapter are built on the
 * first show and reused; the entries are rebuilt on each show. A click acts on whatever room id
 * the constructor or setMessagePreviewId last set.
 */
package com.lanretra.application.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanretra.android.R;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.events.activity_events.ShowMessageUserListEvent;
import com.lanretra.application.events.message.MessageBlockEvent;
import com.lanretra.application.events.message.MessagePreviewDeleteEvent;
import com.lanretra.application.events.message.MessageUnblockEvent;
import com.lanretra.custom_view.LanretraDropdownWindow;
import com.lanretra.framework.DipPixelHelper;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.LanretraViewTager;

import java.util.ArrayList;

public class MessageOptionMenuHelper {
    public enum OptionMenuType {
        blockUser,
        unblockUser,
        inGroup
    }

    /**
     * Starts at -1, and events are posted with this id as is, with no check.
     */
    protected int mMessagePreviewId = -1;
    private LanretraDropdownWindow mOptionMenuDropdown;
    private MessagePopupMenuAdapter mDropAdapter;

    public MessageOptionMenuHelper(int messagePreviewId) {
        mMessagePreviewId = messagePreviewId;
    }

    /**
     * Each entry carries the string resource id used for its label.
     */
    protected enum MenuItem {
        block(R.string.block),
        unblock(R.string.unblock),
        delete(R.string.delete),
        leaveGroup(R.string.message_leave_group),
        userList(R.string.message_user_list);

        protected final int mMenuStringId;

        private MenuItem(int mMenuStringId) {
            this.mMenuStringId = mMenuStringId;
        }
    }

    /**
     * Starts empty; initDropdownOptionMenu fills it before each show.
     */
    private class MessagePopupMenuAdapter extends ArrayAdapter<MenuItem> {
        public MessagePopupMenuAdapter(Context context) {
            super(context, 0, new ArrayList<MenuItem>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when there is one, and otherwise inflates one with no
            // parent.
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.collection_edit_item, null);
            }
            MenuItem item = getItem(position);

            TextView menuText = (TextView) LanretraViewTager.findViewByIdInTag(view, R.id.collection_edit_text);
            menuText.setText(view.getContext().getText(item.mMenuStringId));

            return view;
        }
    }

    /**
     * Clears, then adds in display order, so each type gives exactly two entries.
     */
    private void initDropdownOptionMenu(OptionMenuType type) {
        mDropAdapter.clear();

        switch (type) {
            case blockUser:
                mDropAdapter.add(MenuItem.block);
                mDropAdapter.add(MenuItem.delete);
                break;
            case unblockUser:
                mDropAdapter.add(MenuItem.unblock);
                mDropAdapter.add(MenuItem.delete);
                break;
            case inGroup:
                mDropAdapter.add(MenuItem.userList);
                mDropAdapter.add(MenuItem.leaveGroup);
                break;
        }
    }

    /**
     * The dropdown is dismissed first, then the entry at the clicked position is acted on.
     */
    private AdapterView.OnItemClickListener mOptionMenuClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mOptionMenuDropdown.dismiss();

            MenuItem item = mDropAdapter.getItem(position);

            switch (item) {
                case block: {
                    // A user id of -1 means none was found for this room, and then no block event
                    // is posted.
                    int userId = LanretraInstanceData.getUserIdWithMessageId(mMessagePreviewId);
                    if (userId != -1) {
                        LanretraEventBus.getInstance().post(new MessageBlockEvent(userId));
                    }
                    break;
                }
                case unblock: {
                    // Same lookup as block; nothing is posted when no user id is found.
                    int userId = LanretraInstanceData.getUserIdWithMessageId(mMessagePreviewId);
                    if (userId != -1) {
                        LanretraEventBus.getInstance().post(new MessageUnblockEvent(userId));
                    }
                    break;
                }
                // Delete and leave group post the same MessagePreviewDeleteEvent for the room.
                case delete:
                case leaveGroup:
                    LanretraEventBus.getInstance().post(new MessagePreviewDeleteEvent(mMessagePreviewId));
                    break;
                case userList:
                    LanretraEventBus.getInstance().post(new ShowMessageUserListEvent(mMessagePreviewId));
                    break;
            }
        }
    };

    public void setMessagePreviewId(int id) {
        mMessagePreviewId = id;
    }

    /**
     * The adapter is created in the lazy branch, so it exists before initDropdownOptionMenu uses
     * it. The first anchor's context builds the dropdown, and later calls reuse it.
     */
    public void showDropdownMenu(View anchorView, OptionMenuType type) {
        Context context = anchorView.getContext();

        if (mOptionMenuDropdown == null) {
            mDropAdapter = new MessagePopupMenuAdapter(context);

            // 등록한 어댑터 할당
            mOptionMenuDropdown = new LanretraDropdownWindow(context);
            mOptionMenuDropdown.setAdapter(mDropAdapter);
            mOptionMenuDropdown.setContentWidth((int) context.getResources().getDimension(R.dimen.message_menu_dropdown_width));
            // Modal, so the dropdown takes touches until it is dismissed.
            mOptionMenuDropdown.setModal(true);
            mOptionMenuDropdown.setBackgroundResource(R.drawable.ad_dropdown_menu_dropshadow);
            mOptionMenuDropdown.setAllowScrollingAnchorParent(true);

            mOptionMenuDropdown.setDivider(context.getResources().getColor(R.color.grey_hex_eb));
            // A 1dp divider, converted to pixels.
            mOptionMenuDropdown.setDividerHeight(DipPixelHelper.getPixel(context, 1.0F));
            mOptionMenuDropdown.setOnItemClickListener(mOptionMenuClickListener);
        }

        // The entries and anchor are set on every call, so one helper can show different menu
        // types at different anchors.
        initDropdownOptionMenu(type);
        mOptionMenuDropdown.setAnchorView(anchorView);
        mOptionMenuDropdown.show();
    }

}

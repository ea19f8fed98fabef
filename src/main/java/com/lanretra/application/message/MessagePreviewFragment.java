/*
 * Lists the signed-in user's message rooms straight from the preview list LanretraInstanceData
 * holds, one row each with picture, names, last text, age and unread badge. onStart asks for fresh
 * previews; MessagePreviewRequest replaces the cache and posts UpdateMessagePreviewEvent, which
 * makes the adapter redraw while the fragment is registered between onStart and onStop. A tapped
 * row and the new-message item both post ShowMessageEvent, with the room id or with none.
 */
package com.lanretra.application.message;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;
import com.lanretra.android.R;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.events.activity_events.ShowMessageEvent;
import com.lanretra.application.events.message.UpdateMessagePreviewEvent;
import com.lanretra.application.json.MessagePreviewJson;
import com.lanretra.application.json.MessageUserJson;
import com.lanretra.framework.CloudinaryUrl;
import com.lanretra.framework.FormatHelper;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.LanretraViewTager;
import com.lanretra.framework.picasso.LanretraPicasso;

import java.util.List;

/**
 * The signed-in user's conversations, newest first, reloaded from the server each time the screen
 * starts. A row opens its conversation; the menu item starts a new one.
 */
public class MessagePreviewFragment extends LanretraFragment implements AdapterView.OnItemClickListener {

    /**
     * Built per view; events only arrive after onStart, once the view and this adapter exist.
     */
    private MessagePreviewAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.collection_list, container, false);
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        mAdapter = new MessagePreviewAdapter(getActivity());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        LanretraEventBus.getInstance().register(this);
        // Null handler: the reply acts only through the cache and the update event.
        getLanretraService().request(MessagePreviewRequest.newRequest(getActivity(), null));
    }

    @Override
    public void onStop() {
        super.onStop();
        LanretraEventBus.getInstance().unregister(this);
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onMessagePreviewUpdated(UpdateMessagePreviewEvent event) {
        // Redraws from the shared list; there is no copy to refresh.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the cached list, so this is the preview drawn in that row.
        MessagePreviewJson preview = mAdapter.getItem(position);
        LanretraEventBus.getInstance().post(new ShowMessageEvent(preview.id));
    }

    @Override
    protected boolean onCreateOptionsMenuImpl(Menu menu, MenuInflater inflater) {
        // Added in code rather than inflated; SHOW_AS_ACTION_ALWAYS keeps it in the action bar.
        menu.add(0, R.id.menu_new_message, 0, R.string.new_message).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        inflateNotificationIcon(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_new_message) {
            // With no room and no receiver the conversation screen starts by asking whom to write.
            LanretraEventBus.getInstance().post(new ShowMessageEvent());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onInitActionBar(ActionBar actionBar) {
        super.onInitActionBar(actionBar);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getStringWithoutException(R.string.message));
    }

    /**
     * Shows the cached previews in place: the list is LanretraInstanceData's own, so a refresh
     * only needs notifyDataSetChanged.
     */
    private static class MessagePreviewAdapter extends ArrayAdapter<MessagePreviewJson> {

        public MessagePreviewAdapter(Context context) {
            // Resource 0 because getView inflates its own layout and never uses the default row
            // view.
            super(context, 0, LanretraInstanceData.getMessagePreviews());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Recycled rows are reused as they are; every field below is set again for each
                // row, so no values carry over.
                view = LayoutInflater.from(getContext()).inflate(R.layout.message_preview_item, parent, false);
            }
            MessagePreviewJson preview = getItem(position);
            // These leave out the signed-in user, whose id MessagePreviewRequest gave each
            // preview.
            List<MessageUserJson> others = preview.getCurrentOtherUsers();

            // The first other user's picture stands for the room; the names of all of them title it.
            StringBuilder names = new StringBuilder();
            for (MessageUserJson user : others) {
                names.append(names.length() == 0 ? "" : ", ").append(user.username);
            }
            ImageView profileImage = (ImageView) LanretraViewTager.findViewByIdInTag(view, R.id.profile_image);
            // The picture is asked for square at the view's layout width, e.g. 50 wide gives 50 by
            // 50.
            int size = profileImage.getLayoutParams().width;
            // A room with no other users passes a null url, with the default profile drawable
            // given alongside.
            String url = others.isEmpty() ? null : CloudinaryUrl.getMidQualityUrl(others.get(0).profile_image_url, size, size);
            LanretraPicasso.with(getContext()).load(url, R.drawable.user_profile_image_50x50).placeholder(R.color.grey_hex_f0).into(profileImage);

            ((TextView) LanretraViewTager.findViewByIdInTag(view, R.id.user_name)).setText(names);
            ((TextView) LanretraViewTager.findViewByIdInTag(view, R.id.message)).setText(preview.latest_content);
            ((TextView) LanretraViewTager.findViewByIdInTag(view, R.id.time)).setText(FormatHelper.getTimeAgoString(getContext(), preview.updated_at));

            TextView unread = (TextView) LanretraViewTager.findViewByIdInTag(view, R.id.message_unread_count);
            // The count is always written, but the badge shows only above zero: 3 shows "3", 0
            // hides it.
            unread.setText(String.valueOf(preview.unread_count));
            unread.setVisibility(preview.unread_count > 0 ? View.VISIBLE : View.GONE);
            return view;
        }
    }
}

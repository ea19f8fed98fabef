/*
 * Lists the other users of one cached message room and opens a one-to-one conversation with
 * whichever user is tapped. The user list comes from the preview held in LanretraInstanceData and
 * is shown through MessageUserSearchAdapter. A tap does not open anything directly; it posts a
 * ShowMessageEvent on the event bus with the user's name and id. The action bar shows the up icon
 * and a title.
 */
package com.lanretra.application.message;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.lanretra.android.R;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.events.activity_events.ShowMessageEvent;
import com.lanretra.application.json.MessagePreviewJson;
import com.lanretra.application.json.MessageUserJson;
import com.lanretra.framework.LanretraEventBus;

import java.util.ArrayList;

/**
 * The other users of the room in the "message_preview_id" argument; picking one opens a
 * conversation with that user alone.
 */
public class MessageUserListFragment extends LanretraFragment implements AdapterView.OnItemClickListener {

    private MessageUserSearchAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.collection_list, container, false);
        // getInt gives 0 when the argument is absent. If no preview is cached for that id, the
        // list below is simply empty.
        MessagePreviewJson preview = LanretraInstanceData.getMessagePreview(getArguments().getInt("message_preview_id"));
        // A copy, since the adapter would otherwise share the preview's live list.
        mAdapter = new MessageUserSearchAdapter(getActivity(), preview == null
                ? new ArrayList<MessageUserJson>() : new ArrayList<MessageUserJson>(preview.getCurrentOtherUsers()));
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter's own copy, since the list gets no header rows here.
        MessageUserJson user = mAdapter.getItem(position);
        LanretraEventBus.getInstance().post(new ShowMessageEvent(user.username, user.id));
    }

    @Override
    protected void onInitActionBar(ActionBar actionBar) {
        // The base set-up runs first, and the up icon and title are applied on top of it.
        super.onInitActionBar(actionBar);
        showActionbarUpIcon();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getStringWithoutException(R.string.message_user_list));
    }
}

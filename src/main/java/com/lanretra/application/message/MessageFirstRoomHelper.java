/*
 * Runs the recipient search for starting a message room: typed text becomes a user search request,
 * results fill a suggestion list, and chosen users become bubbles in the input view. It fills in
 * the SearchFormHelper hooks and works on its mAdapter, mInputView, mSelectedList and mSearchQuery
 * state.
 */
package com.lanretra.application.message;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.lanretra.android.R;
import com.lanretra.application.common.SearchFormHelper;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.json.MessageUserJson;
import com.lanretra.application.user.BlockTarget;
import com.lanretra.framework.network.APIResponseHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MessageFirstRoomHelper extends SearchFormHelper<MessageUserJson> {

    @Override
    protected String getInputHint(Context context) {
        return context.getString(R.string.message_who_do_you_want_to);
    }

    @Override
    protected String getStringFromItem(MessageUserJson item) {
        return item.username;
    }

    @Override
    protected ArrayAdapter makeAdapter(Context context) {
        return new MessageUserSearchAdapter(context, new ArrayList<MessageUserJson>());
    }

    @Override
    protected Request makeSearchRequest(Context context, final String query, boolean block) {
        return MessageUserSearchRequest.newRequest(context, query, new APIResponseHandler<MessageUserJson[]>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                // A failed search empties the suggestions instead of leaving stale results.
                clearAdapterData();
            }

            @Override
            public void onResponse(MessageUserJson[] result) {
                super.onResponse(result);
                // A response for an empty query clears the suggestions instead of listing results.
                if(query.length() == 0) {
                    clearAdapterData();
                    return;
                }

                // Change notifications are paused during the rebuild, so the list refreshes once,
                // at the explicit notifyDataSetChanged below.
                mAdapter.setNotifyOnChange(false);
                mAdapter.clear();

                List<String> bubbleList = Arrays.asList(mInputView.getBubbleList());

                for (MessageUserJson tag : result) {
                    // Skips users already chosen as bubbles and the current user, both matched by
                    // username, and users blocked for messaging, matched by id.
                    if(!bubbleList.contains(tag.username) && !(LanretraInstanceData.getCurrentUsername(getContext()).equals(tag.username))
                            && !LanretraInstanceData.isUserBlocked(BlockTarget.message, tag.id))
                        mAdapter.add(tag);
                }

                mAdapter.notifyDataSetChanged();
                raiseOnSearchResultVisibilityChanged(true);
            }
        });
    }

    /**
     * Does nothing when the name is null or empty or the id is -1; otherwise it adds the given
     * user as a chosen recipient and bubble, and clears the query.
     */
    public void setReceiver(String receiverName, int receiverID) {
        if(receiverName == null || receiverName.equals("") || receiverID == -1) return;

        MessageUserJson receiver = new MessageUserJson();
        receiver.id = receiverID;
        receiver.username = receiverName;

        mSelectedList.add(receiver);
        mInputView.makeBubble(receiverName, R.layout.message_search_user_tag);
        mSearchQuery = "";

        raiseOnBubbleListCountChanged(mInputView.getBubbleList());
    }
}

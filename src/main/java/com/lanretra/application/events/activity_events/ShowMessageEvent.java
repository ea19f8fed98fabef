/*
 * ADD-type fragment request opened either by a message preview id or by a user name and id; unset
 * values keep their -1 or empty defaults.
 */
package com.lanretra.application.events.activity_events;

import android.os.Bundle;

public class ShowMessageEvent extends ShowFragmentEvent {

    private int mMessagePreviewId = -1;

    private String mUserName = "";
    private int mUserId = -1;

    public ShowMessageEvent() {
        super(Type.ADD);
    }

    public ShowMessageEvent(int id) {
        super(Type.ADD);
        mMessagePreviewId = id;
    }

    public ShowMessageEvent(String userName, int userId) {
        super(Type.ADD);

        mUserName = userName;
        mUserId = userId;
    }

    @Override
    public Bundle getArgs() {
        Bundle b = new Bundle();

        // All three keys are always written, so a receiver sees -1 for whichever id the chosen
        // constructor skipped.
        b.putInt("message_preview_id", mMessagePreviewId);
        b.putString("message_user_name", mUserName);
        b.putInt("message_user_id", mUserId);

        return b;
    }
}

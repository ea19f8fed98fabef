/*
 * ADD-type fragment request passing one message preview id under message_preview_id, the key
 * ShowMessageEvent also uses.
 */
package com.lanretra.application.events.activity_events;

import android.os.Bundle;

public class ShowMessageUserListEvent extends ShowFragmentEvent {

    public int messagePreviewId;

    public ShowMessageUserListEvent(int messagePreviewId) {
        super(Type.ADD);
        this.messagePreviewId = messagePreviewId;
    }

    @Override
    public Bundle getArgs() {
        Bundle b = new Bundle();
        b.putInt("message_preview_id", messagePreviewId);

        return b;
    }
}

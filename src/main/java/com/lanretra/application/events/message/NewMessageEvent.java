package com.lanretra.application.events.message;

import android.os.Bundle;

import com.lanretra.application.events.common.IGetArgs;

/**
 * A pushed message for one room; the flag tells whether the unread count should grow (false when
 * the room is already open).
 */
public class NewMessageEvent implements IGetArgs {

    public final int messagePreviewId;
    public final boolean needToAddNotiCount;

    public NewMessageEvent(int messagePreviewId, boolean needToAddNotiCount) {
        this.messagePreviewId = messagePreviewId;
        this.needToAddNotiCount = needToAddNotiCount;
    }

    /**
     * Both values are always put, so a reader finds the room id and the flag under exactly these
     * keys.
     */
    @Override
    public Bundle getArgs() {
        Bundle b = new Bundle();
        b.putInt("message_preview_id", messagePreviewId);
        b.putBoolean("message_need_to_add_noti_count", needToAddNotiCount);
        return b;
    }
}

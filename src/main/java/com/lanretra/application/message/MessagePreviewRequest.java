package com.lanretra.application.message;

import android.content.Context;

import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.events.message.UpdateMessagePreviewEvent;
import com.lanretra.application.json.MessagePreviewJson;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

/**
 * GET of the signed-in user's conversations. The answer replaces the cached previews, newest
 * first, and UpdateMessagePreviewEvent is posted before the caller's handler runs.
 */
public class MessagePreviewRequest extends DefaultAPIRequest<MessagePreviewJson[]> {

    /**
     * Private; instances come only from newRequest, which always wraps the handler in
     * newPreviewsHandler.
     */
    private MessagePreviewRequest(String url, APIResponseHandler<MessagePreviewJson[]> handler) {
        super(Method.GET, url, MessagePreviewJson[].class, handler);
    }

    public static MessagePreviewRequest newRequest(Context context, APIResponseHandler<MessagePreviewJson[]> handler) {
        APIURLBuilder builder = new APIURLBuilder(context);
        builder.path("/api/messages");
        // The handler may be null; the wrapping handler still caches the answer and posts the
        // event.
        return new MessagePreviewRequest(builder.toString(), newPreviewsHandler(context, handler));
    }

    /**
     * Stores a full preview list. Each preview learns the signed-in user's id, so its other users
     * leave that user out.
     */
    static APIResponseHandler<MessagePreviewJson[]> newPreviewsHandler(Context context, APIResponseHandler<MessagePreviewJson[]> handler) {
        return new APIResponseHandler<MessagePreviewJson[]>(context, handler) {
            @Override
            public void onResponse(MessagePreviewJson[] response) {
                // A null answer leaves the cache alone and posts nothing, but the caller's handler
                // still gets the null.
                if (response != null) {
                    int myId = LanretraInstanceData.getCurrentUserID(getContext());
                    for (MessagePreviewJson preview : response) {
                        // The id must be set before the previews are stored, or
                        // getCurrentOtherUsers would still include the signed-in user.
                        preview.setMyId(myId);
                    }
                    LanretraInstanceData.setMessagePreview(response);
                    // Sorted after storing, so the cache is newest first before anyone is told.
                    LanretraInstanceData.sortMessagePreview();
                    // Posted only after sorting, so listeners redraw the final order.
                    LanretraEventBus.getInstance().post(new UpdateMessagePreviewEvent());
                }
                // The caller's handler runs last and sees the updated cache.
                super.onResponse(response);
            }
        };
    }
}

/*
 * Loads or posts to one conversation and replaces that room's cached messages with whatever the
 * server returns. Each factory builds the URL and wraps the caller's handler in
 * newMessagesHandler. On a non-empty answer, that handler rebuilds the room in LanretraProvider,
 * refreshes the preview's latest content and unread count, and posts an UpdateMessagePreviewEvent.
 * Only after those steps does the caller's handler run, so the caller reads an up-to-date cache. A
 * POST carries the message text as a URL parameter and uses PostRetryPolicy.
 */
package com.lanretra.application.message;

import android.content.Context;

import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.message.UpdateMessagePreviewEvent;
import com.lanretra.application.json.MessageJson;
import com.lanretra.application.json.MessagePreviewJson;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;
import com.lanretra.framework.network.PostRetryPolicy;

import java.util.List;

/**
 * Reads one conversation (GET) or sends a message to it (POST); both answer with the whole
 * conversation, which the server then counts as read. The messages replace the room's cached ones
 * in LanretraProvider, keyed by the preview id they carry.
 */
public class MessageRequest extends DefaultAPIRequest<MessageJson[]> {

    private MessageRequest(int method, String url, APIResponseHandler<MessageJson[]> handler) {
        super(method, url, MessageJson[].class, handler);
        if (method == Method.POST) {
            // A slow answer must not send the message twice.
            setRetryPolicy(new PostRetryPolicy());
        }
    }

    /**
     * The GET and the POST to a known room share the path /api/messages/{id}; only the method
     * differs.
     */
    public static MessageRequest newRequest(Context context, int messagePreviewId, APIResponseHandler<MessageJson[]> handler) {
        APIURLBuilder builder = new APIURLBuilder(context);
        builder.path("/api/messages/" + messagePreviewId);
        return new MessageRequest(Method.GET, builder.toString(), newMessagesHandler(context, handler));
    }

    public static MessageRequest newSendRequest(Context context, int messagePreviewId, String content, APIResponseHandler<MessageJson[]> handler) {
        APIURLBuilder builder = new APIURLBuilder(context);
        builder.path("/api/messages/" + messagePreviewId);
        builder.appendParam("content", content);
        return new MessageRequest(Method.POST, builder.toString(), newMessagesHandler(context, handler));
    }

    /**
     * Starts a room with the receivers, or writes in the one the server already holds for exactly
     * these users.
     */
    public static MessageRequest newSendRequest(Context context, List<Integer> receiverIds, String content, APIResponseHandler<MessageJson[]> handler) {
        APIURLBuilder builder = new APIURLBuilder(context);
        builder.path("/api/messages");
        // The ids go through the array overload of appendParam, the same one CollectionsRequest
        // uses for its parties.
        builder.appendParam("receiver_ids", receiverIds.toArray(new Integer[receiverIds.size()]));
        builder.appendParam("content", content);
        return new MessageRequest(Method.POST, builder.toString(), newMessagesHandler(context, handler));
    }

    /**
     * The wrapper is built fresh for each request and gets both the context and the caller's
     * handler, so the base handler can pass the response on.
     */
    private static APIResponseHandler<MessageJson[]> newMessagesHandler(Context context, APIResponseHandler<MessageJson[]> handler) {
        return new APIResponseHandler<MessageJson[]>(context, handler) {
            @Override
            public void onResponse(MessageJson[] response) {
                // A null or empty answer leaves the cache untouched and posts no event, but it
                // still reaches the caller below.
                if (response != null && response.length > 0) {
                    // The room id comes from the first message's message_id, and every message in
                    // the answer is stored under it. For example, three messages with message_id
                    // 12 clear room 12, insert all three, sort, and then set the preview's latest
                    // content and unread count.
                    int previewId = response[0].message_id;
                    // The answer replaces the room rather than merging into it, so messages the
                    // server no longer returns do not linger.
                    LanretraProvider.clearMessages(previewId);
                    for (MessageJson message : response) {
                        LanretraProvider.insertMessage(previewId, message);
                    }
                    // The sort runs after all inserts, so the stored order does not depend on the
                    // order of the response.
                    LanretraProvider.sortMessage(previewId);
                    LanretraProvider.updateMessagePreviewLatestContent(previewId);

                    // A room started through receiver ids may have no cached preview yet, so this
                    // can be null.
                    MessagePreviewJson preview = LanretraInstanceData.getMessagePreview(previewId);
                    if (preview != null) {
                        preview.unread_count = 0;
                    }
                    LanretraEventBus.getInstance().post(new UpdateMessagePreviewEvent());
                }
                // The caller's handler always runs last, whether or not the cache was touched.
                super.onResponse(response);
            }
        };
    }
}

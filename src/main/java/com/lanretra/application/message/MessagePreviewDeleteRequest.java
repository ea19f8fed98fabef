package com.lanretra.application.message;

import android.content.Context;

import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.json.MessagePreviewJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

/**
 * DELETE of one conversation from the signed-in user's list (leaving it, for a group). The server
 * answers with the remaining previews, which replace the cached ones; the room's cached messages
 * are dropped.
 */
public class MessagePreviewDeleteRequest extends DefaultAPIRequest<MessagePreviewJson[]> {

    private MessagePreviewDeleteRequest(String url, APIResponseHandler<MessagePreviewJson[]> handler) {
        super(Method.DELETE, url, MessagePreviewJson[].class, handler);
    }

    public static MessagePreviewDeleteRequest newRequest(Context context, final int messagePreviewId, APIResponseHandler<MessagePreviewJson[]> handler) {
        APIURLBuilder builder = new APIURLBuilder(context);
        builder.path("/api/messages/" + messagePreviewId);
        APIResponseHandler<MessagePreviewJson[]> responseHandler = new APIResponseHandler<MessagePreviewJson[]>(context, handler) {
            @Override
            public void onResponse(MessagePreviewJson[] response) {
                LanretraProvider.clearMessages(messagePreviewId);
                super.onResponse(response);
            }
        };
        return new MessagePreviewDeleteRequest(builder.toString(), MessagePreviewRequest.newPreviewsHandler(context, responseHandler));
    }
}

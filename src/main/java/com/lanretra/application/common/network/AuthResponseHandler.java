/*
 * Handles a successful auth response by saving the returned account data to preferences, the
 * in-memory instance data and the provider. It then posts events that carry the auth update and
 * the unread notification count.
 */
package com.lanretra.application.common.network;

import android.content.Context;

import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.notification.UpdateNotificationCountEvent;
import com.lanretra.application.events.user.UpdateAuthEvent;
import com.lanretra.application.json.AuthJson;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

public class AuthResponseHandler extends APIResponseHandler<AuthJson> {

    public AuthResponseHandler(Context context, APIResponseHandler<AuthJson> handler) {
        super(context, handler);
    }

    @Override
    public void onResponse(AuthJson authJson) {

        Context context = getContext();
        // With no context or a null body, nothing is stored or posted, but super.onResponse below
        // still runs in every case.
        if (context != null && authJson != null) {

            LanretraPreference.setUserName(context, authJson.username);
            LanretraPreference.setAuthJson(context, authJson);
            LanretraInstanceData.setAuth(authJson);

            // All storing finishes before either event is posted.
            LanretraProvider.insertUser(authJson);

            LanretraEventBus.getInstance().post(new UpdateAuthEvent());
            LanretraEventBus.getInstance().post(new UpdateNotificationCountEvent(authJson.unread_notifications_count));
        }
        super.onResponse(authJson);
    }
}

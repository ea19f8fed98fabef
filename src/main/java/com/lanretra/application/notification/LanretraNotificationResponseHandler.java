/*
 * Wraps another handler for notification responses: each received array is saved in the shared
 * instance data, then handed to the base class, which was given the wrapped handler in the
 * constructor.
 */
package com.lanretra.application.notification;

import android.content.Context;

import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.json.NotificationJson;
import com.lanretra.framework.network.APIResponseHandler;

/**
 * Caches each notification response in LanretraInstanceData before delegating.
 */
public class LanretraNotificationResponseHandler extends APIResponseHandler<NotificationJson[]> {
	public LanretraNotificationResponseHandler(Context context, APIResponseHandler<NotificationJson[]> handler) {
		super(context, handler);
	}

	@Override
	public void onResponse(NotificationJson[] response) {
		// The array is cached before super.onResponse, so by the time the wrapped handler runs it
		// can already read the stored notifications.
		LanretraInstanceData.setNotification(response);
		super.onResponse(response);
	}
}

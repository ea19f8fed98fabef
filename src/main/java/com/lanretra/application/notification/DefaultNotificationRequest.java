/*
 * Builds a GET request for the current user's notification list, with the user name in the path
 * and the preferred language added. The body is parsed into a NotificationJson array. The caller's
 * handler is wrapped in a LanretraNotificationResponseHandler, and cache entries get a
 * time-to-live of Long.MAX_VALUE.
 */
package com.lanretra.application.notification;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.json.NotificationJson;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

public class DefaultNotificationRequest extends DefaultAPIRequest<NotificationJson[]>{

	private DefaultNotificationRequest(String url, APIResponseHandler<NotificationJson[]> listener) {
		super(Request.Method.GET, url, NotificationJson[].class, listener);
	}

	public static DefaultNotificationRequest newRequest(Context context, APIResponseHandler<NotificationJson[]> listener) {
		String username = LanretraInstanceData.getCurrentUsername(context);
		APIURLBuilder urlBuilder = new APIURLBuilder(context);
		// The user name is inserted into the path exactly as stored.
		urlBuilder.path(String.format("/api/users/%s/notifications", username));
		urlBuilder.language(LanretraPreference.getDefaultLanguageCode(context));
		return new DefaultNotificationRequest(urlBuilder.toString(), new LanretraNotificationResponseHandler(context, listener));
	}

	@Override
	protected Cache.Entry getCacheEntry(NetworkResponse response) {
		Cache.Entry entry = super.getCacheEntry(response);
		// Volley counts an entry as expired once its ttl is earlier than the current time, so this
		// one never expires. The fragment's pull-to-refresh turns caching off for its request.
		entry.ttl = Long.MAX_VALUE;
		return entry;
	}
}

/*
 * Builds requests against the mobile notification-preferences endpoint. Both carry the user's
 * default language code and decode the response as an array of preferences. The read request adds
 * no other parameter. The update request adds a "preferences" parameter, built by
 * getPreferencesParam, that maps each changed key to its new value.
 */
package com.lanretra.application.setting.notification;

import android.content.Context;

import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.DefaultAPIRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationPreferencesRequest extends DefaultAPIRequest<NotificationPreferenceJson[]> {

    private NotificationPreferencesRequest(int method, String url, APIResponseHandler<NotificationPreferenceJson[]> listener) {
        super(method, url, NotificationPreferenceJson[].class, listener);
    }

    /**
     * Callers may pass a null listener, as the settings screen does when it is destroyed; a fresh
     * default handler is put in its place so the superclass gets one.
     */
    public static NotificationPreferencesRequest newUpdateRequest(Context context, List<NotificationPreferenceJson> changedPreferences,
                                                                 APIResponseHandler<NotificationPreferenceJson[]> listener) {
        String languageCode = LanretraPreference.getDefaultLanguageCode(context);

        APIURLBuilder urlBuilder = new APIURLBuilder(context);
        urlBuilder.path("/api/me/notifications/preferences/mobile");
        urlBuilder.language(languageCode);
        urlBuilder.appendParam("preferences", getPreferencesParam(changedPreferences));
        if(null == listener) {
            listener = new APIResponseHandler<NotificationPreferenceJson[]>();
        }
        return new NotificationPreferencesRequest(2, urlBuilder.toString(), listener);
    }

    public static NotificationPreferencesRequest newGetRequest(Context context, APIResponseHandler<NotificationPreferenceJson[]> listener) {
        String languageCode = LanretraPreference.getDefaultLanguageCode(context);

        APIURLBuilder urlBuilder = new APIURLBuilder(context);
        urlBuilder.path("/api/me/notifications/preferences/mobile");
        urlBuilder.language(languageCode);
        return new NotificationPreferencesRequest(0, urlBuilder.toString(), listener);
    }

    /**
     * A later entry overwrites an earlier one with the same key, so a list holding key "a" true
     * then "a" false yields {a=false}. An empty list gives an empty map.
     */
    private static Map<String, Boolean> getPreferencesParam(List<NotificationPreferenceJson> changedPreferences) {
        Map<String, Boolean> map = new HashMap<String, Boolean>();
        for(NotificationPreferenceJson json : changedPreferences) {
            map.put(json.key, json.value);
        }
        return map;
    }

}

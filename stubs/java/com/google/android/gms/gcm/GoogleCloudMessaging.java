// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (not served by any registry).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

/**
 * Push registration made on this machine: the registration id for a set of senders is a random
 * id made on first register and kept in this app's preferences until unregister.
 */
public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String PREFERENCES_NAME = "google_cloud_messaging";
    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static GoogleCloudMessaging sInstance;

    private final SharedPreferences mPreferences;

    private GoogleCloudMessaging(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return sInstance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        final String key = "registration_id:" + TextUtils.join(",", senderIds);
        String registrationId = mPreferences.getString(key, null);
        if (registrationId == null) {
            // Made locally, unlike GCM, which gets the id from Google's servers.
            registrationId = UUID.randomUUID().toString();
            mPreferences.edit().putString(key, registrationId).commit();
        }
        return registrationId;
    }

    public synchronized void unregister() throws IOException {
        // Clears ids for every sender set at once.
        mPreferences.edit().clear().commit();
    }

    /**
     * The type a push intent names in its "message_type" extra; a plain data message names none.
     */
    public String getMessageType(Intent intent) {
        final String messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return messageType == null ? MESSAGE_TYPE_MESSAGE : messageType;
    }
}

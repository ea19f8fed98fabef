package com.lanretra.application.common.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM pushes and hands them to GcmIntentService while holding a wake lock, which the
 * service releases through completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName service = new ComponentName(context, GcmIntentService.class);
        // The explicit component sends the push to GcmIntentService and takes the wake lock until
        // that service completes.
        startWakefulService(context, intent.setComponent(service));
        // Marks the ordered broadcast as handled.
        setResultCode(Activity.RESULT_OK);
    }
}

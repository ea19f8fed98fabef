/*
 * Handles incoming cloud messages delivered through a wakeful broadcast. Each data message may
 * raise a status-bar notification, built from its string extras, that opens the screen for its
 * source; the unread count and, for message or reply types, a new-message event are then updated.
 * A notification is skipped when it has neither title nor content or when it concerns the message
 * currently open.
 */
package com.lanretra.application.common.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lanretra.android.R;
import com.lanretra.application.common.LanretraUrl;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.events.message.NewMessageEvent;
import com.lanretra.application.events.notification.UpdateNotificationCountEvent;
import com.lanretra.framework.LanretraEventBus;

import java.util.Map;

public class GcmIntentService extends IntentService {
	private final static String TAG = "GcmIntentService";

    /**
     * Shared code for the message and reply types, used as the value in the type map.
     */
    public static final int MESSAGE_RECEIVED = 1000;

	public GcmIntentService() {
		super(GcmIntentService.class.getSimpleName());
        // Only message_received and reply_received map to a code, so any other type takes the
        // default paths in both lookups.
        mNotiTypeMathcer = new ArrayMap<String, Integer>();
        mNotiTypeMathcer.put("message_received",MESSAGE_RECEIVED);
        mNotiTypeMathcer.put("reply_received",MESSAGE_RECEIVED);
	}

    private static class LanretraNotification{
        String notification_count;
        String title;
        String content;
        String notification_type;
        String source_type;
        String source_id;
        String vibrate;
    }

    private final Map<String,Integer> mNotiTypeMathcer;

    private void handleBackgroundNotification(Intent msg) {

        String notificationCount =  msg.getStringExtra("notification_count");
        String title = msg.getStringExtra("title");
        String content = msg.getStringExtra("content");
        String type = msg.getStringExtra("notification_type");
        String sourceType = msg.getStringExtra("source_type");
        String sourceId = msg.getStringExtra("source_id");
        String vibrate = msg.getStringExtra("vibrate");

        // The source type and ID pick the target screen's intent; the source ID number is also the
        // request code, so different sources get separate pending intents.
        final LanretraUrl url = new LanretraUrl(LanretraUrl.Type.getLanretraType(sourceType),sourceId);
        Intent intent = url.getIntent();
        intent.putExtra("notification_type",type);
        // Limiting the intent to this package keeps it from resolving to another app.
        intent.setPackage(getPackageName());

        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing pending intent, and
        // FLAG_ONE_SHOT lets it fire only once.
        pushNotification(
                notificationCount,
                title,
                content,
                PendingIntent.getActivity(this, url.getSourceIdNum(), intent,
                         PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_ONE_SHOT),vibrate);
    }

    private void handleBackgroundUpdate(Intent msg) {
        String type = msg.getStringExtra("notification_type");
        String countStr = msg.getStringExtra("notification_count");
        // A missing or non-numeric count throws and is ignored, leaving the stored unread number
        // and skipping the count event; the type handling below still runs.
        try {
            int count = Integer.parseInt(countStr);
            LanretraInstanceData.setUnreadNotificationNumber(count);
            LanretraEventBus.getInstance().postAsync(
                    new UpdateNotificationCountEvent(count));
        } catch (Exception e) {
        }
        Integer notiType = mNotiTypeMathcer.get(type);

        if(notiType == null) {
            return;
        }

        switch (notiType) {
            case MESSAGE_RECEIVED:
                // The event's flag is false when this message is the open one, e.g. open ID 42 and
                // source 42 gives false.
                int msgId = Integer.parseInt(msg.getStringExtra("source_id"));
                boolean increamentUnreadMsgcnt = LanretraInstanceData.getCurrentMessageId() != msgId;
                LanretraEventBus.getInstance().postAsync(new NewMessageEvent(msgId,increamentUnreadMsgcnt));
                break;
            default:
                break;
        }
    }

    private void parseGCMMessage(Intent intent) {
        // Notification comes first; the count and event update run whether or not a notification
        // was shown.
        if (shouldNotify(intent)) {
            handleBackgroundNotification(intent);
        }
        handleBackgroundUpdate(intent);
    }

	@SuppressWarnings("deprecation")
	private void pushNotification(String count, String title, String content,
			PendingIntent contentIntent, String vibrate) {
		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this);

        // A missing or malformed count is treated as 0.
        int notificationCount;
        try {
            notificationCount = Integer.parseInt(count);
        } catch (NumberFormatException e) {
            notificationCount = 0;
        }

        // With count 0 the payload's own title and content are shown and vibration follows the
        // vibrate flag; otherwise the title becomes a count line, e.g. count "3" gives "3 new
        // notifications", and the old title is prefixed to the content.
        switch (notificationCount) {
            case 0:
                if (Boolean.parseBoolean(vibrate)) {
                    // Pattern is wait 0 ms, vibrate 200, pause 200, vibrate 200.
                    builder.setVibrate(new long[] { 0, 200, 200, 200 });
                }
                break;
            case 1:
                content = title + " " + content;
                title = count + " new notification";
                break;
            default:
                content = title + " " + content;
                title = count + " new notifications";
                break;
        }

        // Honeycomb and later get the large app icon beside one small icon; older versions use a
        // different small icon alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.lanretra_app_icon));
            builder.setSmallIcon(R.drawable.ad_status_bar_icon);
        } else {
            builder.setSmallIcon(R.drawable.ad_status_bar_ver2);
        }
		builder.setStyle(new NotificationCompat.BigTextStyle()
				.setBigContentTitle(title).bigText(content));
		builder.setContentTitle(title);
		builder.setContentText(content);
		builder.setTicker(content);
		// Shows the parsed count, which is 0 when the payload's own title is used.
		builder.setNumber(notificationCount);
        // Updates to a notification already showing do not sound or vibrate again.
        builder.setOnlyAlertOnce(true);
		builder.setAutoCancel(true);
		builder.setContentIntent(contentIntent);
		// A fixed ID is used, so each new notification replaces the previous one instead of
		// stacking.
		notificationManager.notify(R.id.notification, builder.build());
	}

    private boolean shouldNotify(Intent intent) {
        final String title =  intent.getStringExtra("title");
        final String content =  intent.getStringExtra("content");

        // Skipped only when both are empty; either one alone is enough to notify.
        if(TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) {
            return false;
        }

        String type = intent.getStringExtra("notification_type");
        Integer notiType = mNotiTypeMathcer.get(type);

        // Types not in the map always notify.
        if(notiType == null) {
            return true;
        }

        switch (notiType) {
            case MESSAGE_RECEIVED:
                // no notification for the message that is currently open
                int msgId = Integer.parseInt(intent.getStringExtra("source_id"));
                return LanretraInstanceData.getCurrentMessageId() != msgId;
            default:
                return true;
        }
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		Bundle extras = intent.getExtras();
		// Only non-empty extras of a regular data message are parsed; other message types are just
		// completed.
		if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			parseGCMMessage(intent);
		}
		// Completing the wakeful intent releases the wake lock held since the broadcast started
		// this service.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}

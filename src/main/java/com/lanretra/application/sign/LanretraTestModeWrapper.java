/*
 * Debug panel for the sign screen, inflated from a ViewStub. Its buttons toggle the analytics
 * toast and switch the stored server mode between 0 and 3, reloading the connected-server
 * preference after each switch. Three more buttons post a local notification whose tap opens a
 * fixed interest, collection or card link. All notification building goes through
 * pushNotification.
 */
package com.lanretra.application.sign;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;

import com.lanretra.android.R;
import com.lanretra.application.common.LanretraUrl;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.custom_view.LanretraToast;

public class LanretraTestModeWrapper {
    /**
     * The argument must be a ViewStub that is still in its parent. A different view type fails the
     * cast, and a stub that was already inflated has been removed from its parent, so a second
     * call with it fails.
     */
    public static void initTestLayout(View viewStub) {
        View testLayoutParent = ((ViewStub)viewStub).inflate();
        testLayoutParent.findViewById(R.id.test_layout).setVisibility(View.VISIBLE);

        Button analyticsToast = (Button)testLayoutParent.findViewById(R.id.test_analytics_toast);

        analyticsToast.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // toggleAnalyticsToast returns the new state, which the toast then shows.
                boolean flag = LanretraPreference.toggleAnalyticsToast(v.getContext());

                LanretraToast.show(v.getContext(), "Show Analytics Toast : " + flag);
            }
        });

        Button balmbees = (Button)testLayoutParent.findViewById(R.id.test_balmbees);

        balmbees.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 0 is stored first, so the reload that follows reads the mode just written.
                LanretraPreference.setMode(v.getContext(), 0);
                LanretraInstanceData.loadCurrentConnectedServerPreference(v.getContext());

                LanretraToast.show(v.getContext(), "Balmbees");
            }
        });

        Button lanretra = (Button)testLayoutParent.findViewById(R.id.test_lanretra);

        lanretra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the button above, with mode 1.
                LanretraPreference.setMode(v.getContext(), 1);
                LanretraInstanceData.loadCurrentConnectedServerPreference(v.getContext());

                LanretraToast.show(v.getContext(), "Lanretra");
            }
        });

        Button fantagram = (Button)testLayoutParent.findViewById(R.id.test_fantagram);

        fantagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow, with mode 2.
                LanretraPreference.setMode(v.getContext(), 2);
                LanretraInstanceData.loadCurrentConnectedServerPreference(v.getContext());

                LanretraToast.show(v.getContext(), "Fantagram");
            }
        });

        Button local = (Button)testLayoutParent.findViewById(R.id.test_local);

        local.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow, with mode 3.
                LanretraPreference.setMode(v.getContext(), 3);
                LanretraInstanceData.loadCurrentConnectedServerPreference(v.getContext());

                LanretraToast.show(v.getContext(), "Local");
            }
        });
        
        // Push Notification Test
        Button pushInterestNotification = (Button)testLayoutParent.findViewById(R.id.test_interest_notification);
        
        pushInterestNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanretraUrl lanretraUrl = new LanretraUrl(LanretraUrl.Type.INTEREST, 545);
                // FLAG_ONE_SHOT lets the pending intent fire only once. FLAG_UPDATE_CURRENT
                // replaces the extras of a matching pending intent that already exists with
                // request code 0.
                PendingIntent pendingIntent = PendingIntent.getActivity(v.getContext(), 0, lanretraUrl.getIntent(),
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                
                // The count "1" selects the single-notification branch, so the title becomes "1
                // new notification" and the message becomes "Jump to Interest Test Notificatiion".
                pushNotification(v.getContext(), "1", "Jump to Interest", "Test Notificatiion", pendingIntent);
            }
        });
        
        Button pushCollectionNotification = (Button)testLayoutParent.findViewById(R.id.test_collection_notification);
        
        pushCollectionNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanretraUrl lanretraUrl = new LanretraUrl(LanretraUrl.Type.COLLECTION, 393966);
                PendingIntent pendingIntent = PendingIntent.getActivity(v.getContext(), 0, lanretraUrl.getIntent(),
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                
                pushNotification(v.getContext(), "1", "Jump to Collection", "Test Notificatiion", pendingIntent);
            }
        });

        Button pushCardNotification = (Button) testLayoutParent.findViewById(R.id.test_card_notification);

        pushCardNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanretraUrl lanretraUrl = new LanretraUrl(LanretraUrl.Type.CARD, 278900);
                PendingIntent pendingIntent = PendingIntent.getActivity(v.getContext(), 0, lanretraUrl.getIntent(),
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                pushNotification(v.getContext(), "1", "Jump to CARD", "Test Notificatiion", pendingIntent);
            }
        });
    }
    /**
     * Posts a notification whose badge number is appCount. Every call uses the fixed id
     * R.id.notification, so each new test notification replaces the one before it.
     */
    private static void pushNotification(Context context, String appCount, String title, String message, PendingIntent pendingIntent) {
        // Notification
        NotificationManager systemManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The application context is used, so the builder does not hold onto the clicked view's
        // activity.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());

        int count;

        // A null or non-numeric appCount counts as 0 instead of throwing.
        try {
            count = Integer.parseInt(appCount);
        } catch(Exception e) {
            count = 0;
        }

        // With count 0, only vibration is added and the title and message are left as they are.
        // With 1 or any other value, including negatives, the title is prepended to the message
        // and the title becomes a count label; for example, "3" gives "3 new notifications".
        switch(count)
        {
        case 0:
            // The pattern waits 0 ms, vibrates 200 ms, pauses 200 ms, then vibrates another 200
            // ms.
            builder.setVibrate(new long[] { 0, 200, 200, 200 });
            break;
        case 1:
            message = title + " " + message;
            title = appCount + " new notification";
            break;
        default:
            message = title + " " + message;
            title = appCount + " new notifications";
            break;
        }

        builder.setTicker(message);
        builder.setContentText(message);
        builder.setContentTitle(title);
        builder.setNumber(count);
        // false lets every repost alert again, even though the same id is replaced.
        builder.setOnlyAlertOnce(false);
        // Tapping the notification both opens the pending intent and dismisses it.
        builder.setAutoCancel(true);

        // Icons are set only on API level 11 and above.
        if (Build.VERSION.SDK_INT >= 11) {
            builder.setSmallIcon(R.drawable.ad_status_bar_icon);

            Drawable draw = context.getResources().getDrawable(R.drawable.lanretra_app_icon);

            // The large icon is added only when the app icon resolves to a BitmapDrawable; any
            // other drawable type is skipped.
            if(draw instanceof BitmapDrawable)
                builder.setLargeIcon(((BitmapDrawable)draw).getBitmap());
        }
        
        builder.setContentIntent(pendingIntent);

        // Send notification to status bar
        systemManager.notify(R.id.notification, builder.build());
    }
}

/*
 * Starts a stub API server and a signed-in main activity for each test, taps account rows in the
 * side menu and checks what each row starts. The results are a chooser holding a support e-mail,
 * notifications posted to the notification manager's shadow, or, for an admin, a sign-out followed
 * by the start screen with its server switch. The static state the tests change, the debug flag
 * and the start activity, is undone in tearDown.
 */
package com.lanretra.application.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.lanretra.android.R;
import com.lanretra.application.common.network.APIURLBuilder;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.sign.LanretraSignStartActivity;
import com.lanretra.framework.LanretraLog;
import com.lanretra.stub.api.ApiServer;
import com.lanretra.test.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


/**
 * The side menu's account rows besides Settings: feedback by e-mail, the debug features and the
 * admins' server switch.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountMenuTest {
    /**
     * Started activities and posted notifications are read from the application's shadow and its
     * services.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ApiServer mServer;
    /**
     * Only the admin test sets this; tearDown takes it through pause, stop and destroy when it
     * exists.
     */
    private ActivityController<LanretraSignStartActivity> mSignStart;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        // LanretraLog.DEBUG is static, so it is reset here; otherwise later tests would see the
        // debug row.
        LanretraLog.DEBUG = false;
        if (mSignStart != null) {
            mSignStart.pause().stop().destroy();
        }
        TestSupport.finishMain();
        TestSupport.stopServer();
    }

    @Test
    public void feedbackWritesAnEmailToSupportNamingTheUserAndDevice() throws Exception {
        LanretraMainActivity activity = TestSupport.startSignedIn("nora");
        // Neither debug features nor the server switch for a user in a release build.
        assertFalse(TestSupport.sideMenuTitles(activity).contains(activity.getString(R.string.debug_features)));
        assertFalse(TestSupport.sideMenuTitles(activity).contains("LOCAL"));

        TestSupport.tapSideMenu(activity, activity.getString(R.string.feedback));
        Intent chooser = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail is the intent wrapped inside the chooser.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"support.android@nimbo.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body names the user, the device model and the app version.
        assertTrue(body.contains("nora"));
        assertTrue(body.contains(Build.MODEL));
        assertTrue(body.contains(activity.getString(R.string.app_version)));
    }

    @Test
    public void debugFeaturesPostASampleNotification() throws Exception {
        // Set before the app starts so that the side menu includes the debug row.
        LanretraLog.DEBUG = true;
        LanretraMainActivity activity = TestSupport.startSignedIn("olga");
        TestSupport.tapSideMenu(activity, activity.getString(R.string.debug_features));

        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted after the tap returns, so the test polls for it.
        TestSupport.waitUntil(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The sample notification reports five new notifications and opens a collection through an
        // app link with the custom notification type.
        assertEquals("5 new notifications", shadowOf(notification).getContentTitle().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("lanretra://collections/393966", open.getDataString());
        assertEquals("custom", open.getStringExtra("notification_type"));
    }

    @Test
    public void adminSignsOutToSwitchTheServer() throws Exception {
        TestSupport.signUp("paul");
        synchronized (mServer.store()) {
            // The admin flag is set on the server before the app starts and loads the user.
            mServer.store().userByName("paul").admin = true;
        }
        LanretraMainActivity activity = TestSupport.startApp();
        // Waits until the server's record holds a mobile key, which the sign-out below clears
        // again.
        TestSupport.waitUntil(() -> {
            synchronized (mServer.store()) {
                return mServer.store().userByName("paul").mobileKey != null;
            }
        });

        // The admins' row names the server in use.
        TestSupport.tapSideMenu(activity, "LOCAL");
        // Tapping the row signs out: the main activity finishes and the start screen is launched
        // with is_admin set.
        TestSupport.waitUntil(() -> activity.isFinishing());
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertEquals(LanretraSignStartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("is_admin", false));
        TestSupport.waitUntil(() -> {
            synchronized (mServer.store()) {
                return mServer.store().userByName("paul").mobileKey == null;
            }
        });

        // The start screen shows the test panel, whose buttons pick the server.
        mSignStart = Robolectric.buildActivity(LanretraSignStartActivity.class, next).setup();
        LanretraSignStartActivity signStart = mSignStart.get();
        assertEquals(View.VISIBLE, signStart.findViewById(R.id.test_layout).getVisibility());
        signStart.findViewById(R.id.test_lanretra).performClick();
        // Each test button switches the connected server mode at once, and the API url builder
        // follows the choice.
        assertEquals(LanretraPreference.MODE_LANRETRA, LanretraInstanceData.getConnectedServer());
        signStart.findViewById(R.id.test_local).performClick();
        assertEquals(LanretraPreference.MODE_LOCAL, LanretraInstanceData.getConnectedServer());
        assertTrue(new APIURLBuilder(signStart).toString().startsWith(APIURLBuilder.LOCAL_API_PATH));

        // A test notification that opens a collection.
        signStart.findViewById(R.id.test_collection_notification).performClick();
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The title here is singular, unlike the debug sample's five.
        assertEquals("1 new notification", shadowOf(notification).getContentTitle().toString());
        assertEquals("lanretra://collections/393966", shadowOf(notification.contentIntent).getSavedIntent().getDataString());
    }
}

/*
 * Simulates going offline by clearing the active network info that ConnectivityManager reports. A
 * request from the notification settings screen then shows a dialog fragment tagged "network
 * error", and the list stays hidden. Restoring the network lets the waiting request complete and
 * fill the list. The finally block restores the saved network even when an assertion fails.
 */
package com.lanretra.application.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.lanretra.android.R;
import com.lanretra.application.fragment_manager.LanretraFragmentType;
import com.lanretra.application.main.LanretraMainActivity;
import com.lanretra.test.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Requests made while the device is offline wait in the app's pending queue behind a network
 * error, and go out once the network is back.
 */
@RunWith(RobolectricTestRunner.class)
public class LanretraServiceTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.finishMain();
        TestSupport.stopServer();
    }

    @Test
    public void screenOpenedOfflineFillsOnceTheNetworkIsBack() throws Exception {
        LanretraMainActivity activity = TestSupport.startSignedIn("quinn");
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so the network can be restored later and in the finally block.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        try {
            shadowOf(connectivity).setActiveNetworkInfo(null);
            TestSupport.tapSideMenu(activity, activity.getString(R.string.setting));
            TestSupport.waitForContent(activity, LanretraFragmentType.SETTINGS);
            activity.findViewById(R.id.setting_notification).performClick();
            TestSupport.waitForContent(activity, LanretraFragmentType.SETTINGS_NOTI);

            // The error fragment is found by its tag, and its message argument must be the app's
            // network-error string.
            TestSupport.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("network error") != null);
            Fragment error = activity.getSupportFragmentManager().findFragmentByTag("network error");
            assertEquals(activity.getString(R.string.uh_oh_network_error_has_occured_nplease_check_your_connection_),
                    error.getArguments().getString("message"));
            ListView list = (ListView) activity.findViewById(R.id.setting_notification_listview);
            // Real time passes, then one more loop pass, so any delayed retry could run. The list
            // must still be invisible while offline.
            Thread.sleep(1200);
            TestSupport.waitUntil(() -> true);
            assertEquals(View.INVISIBLE, list.getVisibility());

            // Restoring the network releases the waiting request. The wait requires the list to
            // become visible and the error fragment to be gone.
            shadowOf(connectivity).setActiveNetworkInfo(online);
            TestSupport.waitUntil(() -> list.getVisibility() == View.VISIBLE
                    && activity.getSupportFragmentManager().findFragmentByTag("network error") == null);
            // Counts only the adapter's settings rows, excluding header and footer views. Six are
            // expected.
            assertEquals(6, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

            // Offline again, the next screen's request shows the error again.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            activity.onBackPressed();
            TestSupport.waitForContent(activity, LanretraFragmentType.SETTINGS);
            activity.findViewById(R.id.setting_notification).performClick();
            // isAdded is also required, so the error must actually be shown again for the new
            // request.
            TestSupport.waitUntil(() -> {
                Fragment shown = activity.getSupportFragmentManager().findFragmentByTag("network error");
                return shown != null && shown.isAdded();
            });
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(online);
        }
    }
}

package com.lanretra.test;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.framework.network.LanretraVolley;
import com.lanretra.stub.api.ApiServer;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * What the tests share: the API stand-in on this machine with the app's own server setting
 * pointed at it, and waiting for the app's background work to come back to the main thread.
 */
public final class TestSupport {
    private static ApiServer sServer;

    private TestSupport() {
    }

    /** Starts a fresh API stand-in and sets the app to its local server, as the test layout's "local" button does. */
    public static ApiServer startServer() throws Exception {
        stopServer();
        sServer = ApiServer.start();
        Context context = RuntimeEnvironment.getApplication();
        LanretraPreference.setMode(context, LanretraPreference.MODE_LOCAL);
        LanretraInstanceData.loadCurrentConnectedServerPreference(context);
        return sServer;
    }

    /** Stops the stand-in and the app's request queues of this test. */
    public static void stopServer() {
        if (LanretraVolley.getQueue() != null) {
            LanretraVolley.getQueue().stop();
            LanretraVolley.getHomeQueue().stop();
        }
        if (sServer != null) {
            sServer.stop();
            sServer = null;
        }
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 10 s");
            }
            Thread.sleep(20);
        }
    }
}

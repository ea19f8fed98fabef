package com.lanretra.test;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.json.AuthJson;
import com.lanretra.application.service.LanretraService;
import com.lanretra.application.sign.up.SignUpParam;
import com.lanretra.application.sign.up.SignUpRequest;
import com.lanretra.framework.network.APIResponseHandler;
import com.lanretra.framework.network.LanretraVolley;
import com.lanretra.stub.api.ApiServer;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * What the tests share: the API stand-in on this machine with the app's own server setting
 * pointed at it, and waiting for the app's background work to come back to the main thread.
 */
public final class TestSupport {
    /** The password of the users that {@link #signUp} makes. */
    public static final String PASSWORD = "secret1";
    private static ApiServer sServer;

    private TestSupport() {
    }

    /** Starts a fresh API stand-in and sets the app to its local server, as the test layout's "local" button does. */
    public static ApiServer startServer() throws Exception {
        // Only a server left by an earlier test goes: the queues are this test's application's own.
        if (sServer != null) {
            sServer.stop();
        }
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

    /**
     * Signs a new user up by e-mail through the app's own SignUpRequest; the app then holds them
     * as its current user.
     */
    public static AuthJson signUp(String username) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LanretraInstanceData.clearInstanceData();
        SignUpParam param = new SignUpParam.EmailBuilder(context, username, username + "@example.com", PASSWORD).create();
        Answer<AuthJson> answer = new Answer<AuthJson>();
        LanretraService.getLanretraService().request(SignUpRequest.newRequest(context, param, answer));
        return answer.await().response;
    }

    /** The handler a test gives a request: keeps the answer or the error the app hands on. */
    public static class Answer<T> extends APIResponseHandler<T> {
        public T response;
        public VolleyError error;
        private boolean mDone;

        @Override
        public void onResponse(T response) {
            this.response = response;
            mDone = true;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            this.error = error;
            mDone = true;
        }

        /** Runs the main looper until the answer or the error is in. */
        public Answer<T> await() throws Exception {
            waitUntil(() -> mDone);
            return this;
        }
    }
}

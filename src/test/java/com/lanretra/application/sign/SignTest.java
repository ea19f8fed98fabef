package com.lanretra.application.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.lanretra.application.common.LanretraInitializer;
import com.lanretra.application.common.LanretraInitializer.InitFailType;
import com.lanretra.application.common.network.LanretraErrorResponse;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.json.AuthJson;
import com.lanretra.application.service.LanretraService;
import com.lanretra.application.sign.in.SignInRequest;
import com.lanretra.application.sign.up.SignUpParam;
import com.lanretra.application.sign.up.SignUpRequest;
import com.lanretra.test.TestSupport;
import com.lanretra.test.TestSupport.Answer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Signing up, signing in and starting signed in, through the app's own requests against the API
 * stand-in, and the errors the sign screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class SignTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    private static Answer<AuthJson> request(com.android.volley.Request<AuthJson> request, Answer<AuthJson> answer)
            throws Exception {
        LanretraService.getLanretraService().request(request);
        return answer.await();
    }

    /** Starts the app as LanretraInitializer does, with the user it holds; null when that worked. */
    private InitFailType start() throws Exception {
        final Object[] result = new Object[1];
        LanretraInitializer.releaseLanretra();
        LanretraInitializer.initLanretra(mContext, LanretraService.getLanretraService(),
                new LanretraInitializer.OnLanretraInitializedListener() {
                    public void onLanretraStartInitializing() {
                    }

                    public void onLanretraInitialized() {
                        result[0] = "initialized";
                    }

                    public void onLanretraFailToInitialized(InitFailType failType) {
                        result[0] = failType;
                    }
                });
        TestSupport.waitUntil(() -> result[0] != null);
        return result[0] instanceof InitFailType ? (InitFailType) result[0] : null;
    }

    @Test
    public void signInGivesTheSignUpTokenWhichTheAppStartsWith() throws Exception {
        AuthJson signedUp = TestSupport.signUp("alice");
        assertNotNull(signedUp.token);
        // Signed out, as the app's sign-out leaves it.
        LanretraPreference.clearAuth(mContext);
        LanretraInstanceData.clearInstanceData();

        Answer<AuthJson> signIn = new Answer<AuthJson>();
        request(SignInRequest.newRequest(mContext, "alice", TestSupport.PASSWORD, signIn), signIn);
        assertEquals(signedUp.token, signIn.response.token);
        assertEquals(signedUp.token, LanretraInstanceData.getCurrentUserAuthToken(mContext));

        // The start's AuthRequest carries authentication_token and gets the user back.
        assertNull(start());
        assertEquals("alice@example.com", LanretraInstanceData.getCurrentUserEmail(mContext));
    }

    @Test
    public void wrongCredentialsGetTheErrorsTheAppActsOn() throws Exception {
        TestSupport.signUp("alice");

        Answer<AuthJson> wrongPassword = new Answer<AuthJson>();
        request(SignInRequest.newRequest(mContext, "alice", "secret2", wrongPassword), wrongPassword);
        LanretraErrorResponse shown = LanretraErrorResponse.parse(wrongPassword.error.networkResponse);
        assertEquals("Sign in failed", shown.getTitle());
        assertEquals("The username or password is incorrect.", shown.getMessage());

        Answer<AuthJson> takenName = new Answer<AuthJson>();
        request(SignUpRequest.newRequest(mContext,
                new SignUpParam.EmailBuilder(mContext, "alice", "other@example.com", TestSupport.PASSWORD).create(),
                takenName), takenName);
        assertEquals("Username has already been taken",
                SignValidator.parseAuthError(mContext, takenName.error.networkResponse).getMessage());

        // A token the server no longer knows makes the start ask for a sign-in.
        LanretraInstanceData.getCurrentUser(mContext).token = "stale";
        assertEquals(InitFailType.NOT_SIGNED, start());
    }
}

/*
 * Drives the sign-in and sign-up screens under Robolectric against a local API server that setUp
 * starts and tearDown stops for each test, seeding users and linked accounts in the server's Store
 * and reading them back after the app acts. Screens are reached by clicks and TestSupport.next,
 * and results are checked through the stored auth token, started intents, the error dialog's text
 * or the Store. Social sign-ins stop where Facebook, Google or Twitter would need their own
 * servers: facebookSignedIn plants a profile by reflection and calls the helper's callback, a
 * device Google account is added, and the Twitter page's finish callback is invoked by hand.
 */
package com.lanretra.application.sign;

import static com.lanretra.test.StoreFixtures.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.Session;
import com.lanretra.android.R;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.fragment_manager.LanretraFragmentType;
import com.lanretra.application.helper.sns.LanretraFacebookHelper;
import com.lanretra.application.main.LanretraMainActivity;
import com.lanretra.application.sign.in.LanretraSignInActivity;
import com.lanretra.application.sign.in.SignInFragment;
import com.lanretra.application.sign.up.LanretraSignUpActivity;
import com.lanretra.application.sign.up.SignUpParam;
import com.lanretra.application.sign.up.SignUpRequest;
import com.lanretra.application.sign.up.process.LanretraSignUpProcessActivity;
import com.lanretra.custom_view.FloatLabeledEditText;
import com.lanretra.framework.FacebookWrapper;
import com.lanretra.stub.api.ApiServer;
import com.lanretra.stub.api.Store;
import com.lanretra.test.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Signing in from the start screen with a password, with Facebook, Google+ or Twitter, and making
 * the account a social sign-in asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class SignTest {
    /**
     * The application from Robolectric's runtime, used to read the stored auth token and, through
     * its shadow, the queue of started activities.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Replaced in each setUp; some tests stop it themselves to see how the screens handle a lost
     * connection.
     */
    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.finishMain();
        TestSupport.stopServer();
    }

    /**
     * Only uid and name are set and other fields keep their defaults; tests put the result into a
     * user's auths under a provider key or into twitterSignIns.
     */
    private static Store.Auth account(String uid, String name) {
        Store.Auth account = new Store.Auth();
        account.uid = uid;
        account.name = name;
        return account;
    }

    /** The sign-in screen, reached from the start screen of a signed-out launch. */
    private LanretraSignInActivity signInScreen() throws Exception {
        // The sign_in button of the start screen starts the sign-in screen, which TestSupport.next
        // hands back.
        TestSupport.startSignedOut().findViewById(R.id.sign_in).performClick();
        return TestSupport.next(LanretraSignInActivity.class);
    }

    /**
     * Fills both fields and then clicks signin; the caller checks what follows, whether the main
     * screen or an error dialog.
     */
    private static void signIn(LanretraSignInActivity activity, String name, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(name);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.signin).performClick();
    }

    /**
     * What FacebookWrapper.requestUserData does once the SDK has read the signed-in user's profile,
     * which needs Facebook's servers: the wrapper of the sign-in screen's Facebook helper keeps the
     * profile and hands it, with the session (opened here with the SDK's own calls), to the helper.
     */
    private static void facebookSignedIn(LanretraSignInActivity activity, String uid, String name, String email)
            throws Exception {
        // The uid goes into the token, so each Facebook user in a test gets its own session with
        // the two read permissions.
        Session session = TestSupport.openFacebookSession("fb-token-" + uid, "email", "user_friends");
        FacebookWrapper.FacebookAuth profile = new FacebookWrapper.FacebookAuth();
        profile.id = uid;
        profile.original_name = name;
        profile.email = email;
        // The Facebook button sits in a child fragment of the sign-in fragment, placed in
        // sns_sign_up_layout, and its private mFacebookHelper is read by reflection.
        SignInFragment signIn = (SignInFragment) activity.getSupportFragmentManager().findFragmentByTag(LanretraSignInActivity.SIGNIN);
        Fragment buttons = signIn.getChildFragmentManager().findFragmentById(R.id.sns_sign_up_layout);
        LanretraFacebookHelper helper = (LanretraFacebookHelper) field(SNSButtonsFragment.class, "mFacebookHelper").get(buttons);
        // The profile is written into the wrapper's private mFacebookAuth before the callback, so
        // the wrapper holds the same profile that the helper is handed.
        field(FacebookWrapper.class, "mFacebookAuth").set(field(LanretraFacebookHelper.class, "mFacebookWrapper").get(helper), profile);
        // SIGN is the connect type for a sign-in; the helper then either signs in the user linked
        // to the uid or opens the sign-up form, as the tests below expect.
        helper.onUserDataReceived(signIn, FacebookWrapper.ConnectType.SIGN, session, profile);
    }

    /**
     * getDeclaredField sees only fields declared on that exact class, not inherited ones, and
     * throws NoSuchFieldException on a name it lacks; setAccessible lets private fields be read
     * and set.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * An overload of field chosen by parameter types: it finds a labeled field of the sign-up form
     * by view id.
     */
    private static FloatLabeledEditText field(LanretraSignUpActivity activity, int id) {
        return (FloatLabeledEditText) activity.findViewById(id);
    }

    @Test
    public void signInWithUsernameAndPassword() throws Exception {
        Store.User annie = user(mServer.store(), "annie");
        LanretraSignInActivity signIn = signInScreen();
        signIn(signIn, "annie", TestSupport.PASSWORD);

        LanretraMainActivity main = TestSupport.next(LanretraMainActivity.class);
        TestSupport.waitForContent(main, LanretraFragmentType.HOME);
        // Success is read from the token the app stored, which must equal the seeded user's token
        // on the server.
        assertEquals(annie.token, LanretraInstanceData.getCurrentUserAuthToken(mApp));
        // The sign-in broadcast closes the sign screens behind the main screen.
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void signInRefusesShortOrWrongEntriesAndALostConnection() throws Exception {
        user(mServer.store(), "annie");
        LanretraSignInActivity signIn = signInScreen();
        ((EditText) signIn.findViewById(R.id.username)).setText("annie");
        ((EditText) signIn.findViewById(R.id.password)).setText("12345");
        // A five-character password keeps the sign-in button disabled.
        assertFalse(signIn.findViewById(R.id.signin).isEnabled());

        // A three-character name fails the four-character minimum, even with a six-character
        // password.
        signIn(signIn, "ann", "123456");
        assertEquals(signIn.getString(R.string.please_use_at_least_4_characters), TestSupport.shownError(signIn));
        ((DialogFragment) signIn.getSupportFragmentManager().findFragmentByTag("error dialog")).dismiss();

        // A well-formed but wrong password gets this fixed text, not a string resource, in the
        // same error dialog.
        signIn(signIn, "annie", "secret2");
        assertEquals("The username or password is incorrect.", TestSupport.shownError(signIn));
        ((DialogFragment) signIn.getSupportFragmentManager().findFragmentByTag("error dialog")).dismiss();

        // With the server stopped, correct credentials now give the retry-connecting error
        // instead.
        mServer.stop();
        signIn(signIn, "annie", TestSupport.PASSWORD);
        assertEquals(signIn.getString(R.string.please_retry_connecting), TestSupport.shownError(signIn));
    }

    @Test
    public void forgotPasswordOpensTheResetPage() throws Exception {
        LanretraSignInActivity signIn = signInScreen();
        signIn.findViewById(R.id.forget_pwd).performClick();

        // The reset page opens through ACTION_VIEW and is seen as the next activity started on the
        // application's shadow.
        Intent browser = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.cardsite.example/users/password/new", browser.getDataString());
    }

    @Test
    public void signInWithFacebook() throws Exception {
        Store.User fiona = user(mServer.store(), "fiona");
        // Facebook uid 1001 is linked to the seeded user; the test holds the store's lock around
        // its direct changes to it.
        synchronized (mServer.store()) {
            fiona.auths.put("facebook", account("1001", "Fiona Fb"));
        }
        LanretraSignInActivity signIn = signInScreen();
        signIn.findViewById(R.id.signin_fb).performClick();
        // The SDK's own sign-in screen takes over; it stops here, as it needs Facebook's servers.
        assertEquals("com.facebook.LoginActivity", shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        // This is the same uid as the one linked above, so the main screen opens with that user's
        // token.
        facebookSignedIn(signIn, "1001", "Fiona Fb", "fiona@fb.example");
        LanretraMainActivity main = TestSupport.next(LanretraMainActivity.class);
        TestSupport.waitForContent(main, LanretraFragmentType.HOME);
        assertEquals(fiona.token, LanretraInstanceData.getCurrentUserAuthToken(mApp));
    }

    @Test
    public void facebookSignInOfATakenEmailOrUnderMaintenance() throws Exception {
        user(mServer.store(), "fiona");
        LanretraSignInActivity signIn = signInScreen();
        // No account has this Facebook account, but one has its e-mail: the form to make an account.
        facebookSignedIn(signIn, "1002", "Fiona Fb", "fiona@mail.example");
        LanretraSignUpActivity signUp = TestSupport.next(LanretraSignUpActivity.class);
        // The type extra tells the form which provider filled it, and the proposed name is the
        // Facebook name with its space removed.
        assertEquals("facebook", signUp.getIntent().getStringExtra("type"));
        assertEquals("FionaFb", field(signUp, R.id.create_account_username).getText().toString());

        synchronized (mServer.store()) {
            // Maintenance is switched on under the lock, and the same Facebook sign-in then shows
            // the maintenance message on the sign-in screen.
            mServer.store().maintenance = true;
        }
        facebookSignedIn(signIn, "1002", "Fiona Fb", "fiona@mail.example");
        assertEquals(signIn.getString(R.string.system_maintenance_message), TestSupport.shownError(signIn));
    }

    @Test
    public void createAccountAfterFacebookPostsToFacebookWhenAsked() throws Exception {
        LanretraSignInActivity signIn = signInScreen();
        // An unknown uid with an unused e-mail opens the sign-up form with the Facebook e-mail
        // filled in.
        facebookSignedIn(signIn, "1003", "Gus Fb", "gus@fb.example");
        LanretraSignUpActivity signUp = TestSupport.next(LanretraSignUpActivity.class);
        assertEquals("gus@fb.example", field(signUp, R.id.create_account_email).getText().toString());
        signUp.findViewById(R.id.facebook_post_checkbox).performClick();
        // Posting needs Facebook's publish permission, which the SDK's sign-in screen asks for.
        assertEquals("com.facebook.LoginActivity", shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        // Only the password is typed; the name and the e-mail come from the Facebook profile.
        field(signUp, R.id.create_account_password).getEditText().setText(TestSupport.PASSWORD);
        signUp.findViewById(R.id.signup).performClick();

        TestSupport.next(LanretraSignUpProcessActivity.class);
        // Polled because the account and its Open Graph flag reach the store after the process
        // screen opens; the name looked up is the Facebook name without its space.
        TestSupport.waitUntil(() -> {
            synchronized (mServer.store()) {
                Store.User gus = mServer.store().userByName("GusFb");
                return gus != null && gus.facebookOpenGraph;
            }
        });
        synchronized (mServer.store()) {
            // The new account carries the Facebook uid it was made from.
            assertEquals("1003", mServer.store().userByName("GusFb").auths.get("facebook").uid);
        }
    }

    @Test
    public void signInWithGooglePlusOfALinkedAccount() throws Exception {
        Store.User gina = user(mServer.store(), "gina");
        synchronized (mServer.store()) {
            // A Google+ link is stored under the google_oauth2 key, with the Google e-mail as its
            // uid.
            gina.auths.put("google_oauth2", account("gina@gmail.example", "gina"));
        }
        // The matching account must be on the device for the Google+ button to connect at all, as
        // the next test shows.
        TestSupport.addGoogleAccount("gina@gmail.example");
        LanretraSignInActivity signIn = signInScreen();
        signIn.findViewById(R.id.signin_gp).performClick();

        LanretraMainActivity main = TestSupport.next(LanretraMainActivity.class);
        TestSupport.waitForContent(main, LanretraFragmentType.HOME);
        assertEquals(gina.token, LanretraInstanceData.getCurrentUserAuthToken(mApp));
    }

    @Test
    public void signInWithGooglePlusOfANewAccountOrWithoutOne() throws Exception {
        LanretraSignInActivity signIn = signInScreen();
        signIn.findViewById(R.id.signin_gp).performClick();
        // With no Google account on the device, connecting fails.
        assertEquals(signIn.getString(R.string.please_retry_connecting), TestSupport.shownError(signIn));
        ((DialogFragment) signIn.getSupportFragmentManager().findFragmentByTag("error dialog")).dismiss();

        // An account the server has no user for: the form to make one, filled in from it.
        TestSupport.addGoogleAccount("hugo@gmail.example");
        // After the account is added, the same sign-in screen retries the Google+ connection.
        signIn.findViewById(R.id.signin_gp).performClick();
        LanretraSignUpActivity signUp = TestSupport.next(LanretraSignUpActivity.class);
        // The form's type is google_plus, and its proposed name is the part of the e-mail before
        // the @.
        assertEquals("google_plus", signUp.getIntent().getStringExtra("type"));
        assertEquals("hugo", field(signUp, R.id.create_account_username).getText().toString());
        assertEquals("hugo@gmail.example", field(signUp, R.id.create_account_email).getText().toString());
    }

    @Test
    public void signInWithTwitterOfANewAccountMakesTheAccount() throws Exception {
        synchronized (mServer.store()) {
            // Ties the verifier the test sends later to Twitter account 777.
            mServer.store().twitterSignIns.put("verifier-777", account("777", "tweety"));
        }
        LanretraSignInActivity signIn = signInScreen();
        signIn.findViewById(R.id.signin_twt).performClick();

        // Twitter's sign-in page opens in the dialog with the request token twitter4j fetched.
        WebView[] page = new WebView[1];
        // The one-element array lets the lambda hand the WebView out, since a lambda can capture
        // only effectively final locals; the fragment, its dialog and the page's first load may
        // each still be missing, so each is checked for null on every poll.
        TestSupport.waitUntil(() -> {
            DialogFragment dialog = (DialogFragment) signIn.getSupportFragmentManager().findFragmentByTag("TwitterSignDialogFragment");
            Dialog shown = dialog == null ? null : dialog.getDialog();
            page[0] = shown == null ? null : (WebView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
            return page[0] != null && shadowOf(page[0]).getLastLoadedUrl() != null;
        });
        // The request token is read from the page's oauth_token parameter, so the callback below
        // carries the token the app asked for.
        String token = android.net.Uri.parse(shadowOf(page[0]).getLastLoadedUrl()).getQueryParameter("oauth_token");
        // The user signs in there, and Twitter sends the page to the app's callback address.
        shadowOf(page[0]).getWebViewClient().onPageFinished(page[0],
                "https://api.twitter.com/oauth/request_token?oauth_token=" + token + "&oauth_verifier=verifier-777");

        // The verifier leads to an account no user has, so the sign-up form opens with the Twitter
        // name, and the test types the e-mail and password.
        LanretraSignUpActivity signUp = TestSupport.next(LanretraSignUpActivity.class);
        assertEquals("tweety", field(signUp, R.id.create_account_username).getText().toString());
        field(signUp, R.id.create_account_email).getEditText().setText("tweety@mail.example");
        field(signUp, R.id.create_account_password).getEditText().setText(TestSupport.PASSWORD);
        signUp.findViewById(R.id.signup).performClick();

        // A new account has joined no interests yet: the guided sign-up follows.
        TestSupport.next(LanretraSignUpProcessActivity.class);
        synchronized (mServer.store()) {
            Store.User tweety = mServer.store().userByName("tweety");
            // The stored link keeps both the Twitter id and the request token from the sign-in
            // page.
            assertEquals("777", tweety.auths.get("twitter").uid);
            assertEquals(token, tweety.auths.get("twitter").token);
        }
    }

    /** The sign-up's password and linked account's token go in the form body, out of the URL that logs keep. */
    @Test
    public void signUpSendsPasswordAndTokenInTheBody() throws Exception {
        // No server is involved: the request is only built and then inspected.
        SignUpParam param = new SignUpParam();
        param.username = "ivy";
        param.password = TestSupport.PASSWORD;
        param.provider = "facebook";
        param.uid = "1005";
        param.token = "fb-token";
        SignUpRequest request = SignUpRequest.newRequest(mApp, param, null);
        // The URL is the assertion message, shown if either secret appears in it.
        assertFalse(request.getUrl(), request.getUrl().contains(TestSupport.PASSWORD) || request.getUrl().contains("fb-token"));
        // new String uses the platform default charset, which is enough for this ASCII body;
        // %5Btoken%5D is the percent-encoded form of [token], the key for the linked account's
        // token.
        String body = new String(request.getBody());
        assertTrue(body, body.contains("password=" + TestSupport.PASSWORD) && body.contains("%5Btoken%5D=fb-token"));
    }

    @Test
    public void createAccountChecksNameAndEmailAndRefusesTakenOnes() throws Exception {
        user(mServer.store(), "annie");
        // The start button leads into the guided sign-up, and two taps on next reach the account
        // form.
        TestSupport.startSignedOut().findViewById(R.id.start).performClick();
        LanretraSignUpProcessActivity process = TestSupport.next(LanretraSignUpProcessActivity.class);
        process.findViewById(R.id.sign_up_process_next).performClick();
        process.findViewById(R.id.sign_up_process_next).performClick();
        LanretraSignUpActivity signUp = TestSupport.next(LanretraSignUpActivity.class);

        // The form taps its fields to open the keyboard, which leaves the name field focused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        FloatLabeledEditText name = field(signUp, R.id.create_account_username);
        FloatLabeledEditText email = field(signUp, R.id.create_account_email);
        name.getEditText().setText("annie");
        // Moving focus off the name field has the form check the name with the server; a taken
        // name turns the field NEGATIVE and shows the server's message.
        email.getEditText().requestFocus();
        TestSupport.waitUntil(() -> name.getState() == FloatLabeledEditText.State.NEGATIVE);
        assertEquals("Username has already been taken", name.getNegativeText());
        email.getEditText().setText("newbie@mail.example");
        // Moving focus back checks the e-mail, which no user has, so that field turns POSITIVE.
        name.getEditText().requestFocus();
        TestSupport.waitUntil(() -> email.getState() == FloatLabeledEditText.State.POSITIVE);

        // As on the sign-in screen, a five-character password keeps the button disabled.
        field(signUp, R.id.create_account_password).getEditText().setText("12345");
        assertFalse(signUp.findViewById(R.id.signup).isEnabled());
        field(signUp, R.id.create_account_password).getEditText().setText(TestSupport.PASSWORD);
        // The form can be sent while the name is marked taken; the server refuses it, and its
        // message appears in the error dialog.
        signUp.findViewById(R.id.signup).performClick();
        assertEquals("Username has already been taken", TestSupport.shownError(signUp));
    }
}

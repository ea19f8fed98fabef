/*
 * Drives the main activity through the side menu against a stub API server started for each test,
 * then checks both the screens and the server's store. Facebook's sign-in is not run: the session,
 * the profile, the dialogs and the installed KakaoTalk come from TestSupport, and accounts already
 * linked on the server are made with StoreFixtures. Each read of the server's store holds its
 * monitor, and waits poll with waitUntil, since the app's requests finish later than the clicks.
 */
package com.lanretra.application.friends;

import static com.lanretra.test.StoreFixtures.collection;
import static com.lanretra.test.StoreFixtures.linkFacebook;
import static com.lanretra.test.StoreFixtures.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.facebook.Session;
import com.lanretra.android.R;
import com.lanretra.application.fragment_manager.LanretraFragmentType;
import com.lanretra.application.helper.sns.LanretraFacebookHelper;
import com.lanretra.application.json.UserJson;
import com.lanretra.application.main.LanretraMainActivity;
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
import org.robolectric.shadows.ShadowActivity;

/**
 * Finding Facebook friends who use the app, and inviting friends over Facebook and KakaoTalk, from
 * the side menu.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        // Kept in a field so that fixtures and assertions reach the same store the app is talking
        // to.
        mServer = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        // The main activity is finished before the server it talks to is stopped.
        TestSupport.finishMain();
        TestSupport.stopServer();
    }

    /** A user of the app whose Facebook account is linked, with one collection. */
    private Store.User facebookUser(String username) {
        // The token is "fb-token-" plus the username, the same form the tests pass to
        // openFacebookSession.
        Store.User user = user(mServer.store(), username);
        linkFacebook(mServer.store(), user, "fb-token-" + username);
        collection(mServer.store(), user, "Knitting");
        return user;
    }

    @Test
    public void connectingFacebookFindsFriendsWhoUseTheApp() throws Exception {
        Store.User friend = facebookUser("gina");
        LanretraMainActivity activity = TestSupport.startSignedIn("fiona");
        TestSupport.tapSideMenu(activity, activity.getString(R.string.find_friends));
        TestSupport.waitForContent(activity, LanretraFragmentType.FIND_FRIENDS);
        ConnectToFacebookFragment connect = (ConnectToFacebookFragment) activity.getLanretraFragmentManager().getContentFragment();

        activity.findViewById(R.id.signin_fb).performClick();
        // The sign-in button only starts Facebook's LoginActivity for a result. The test checks
        // that much and then supplies the outcome itself below.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.facebook.LoginActivity", login.intent.getComponent().getClassName());

        // Facebook's sign-in and its profile answer can't be had here: the test gives the app the
        // session and the profile Facebook would.
        Session session = TestSupport.openFacebookSession("fb-token-fiona", "email", "user_friends", "publish_actions");
        FacebookWrapper.FacebookAuth profile = new FacebookWrapper.FacebookAuth();
        profile.id = "fb-fiona";
        profile.original_name = "Fiona Facebook";
        profile.email = "fiona@example.com";
        // Handing the session and profile to the helper makes the app link the account on the
        // server. The assertions below check the uid taken from the profile id and the token taken
        // from the session.
        new LanretraFacebookHelper(activity).onUserDataReceived(connect, FacebookWrapper.ConnectType.CONNECT, session, profile);

        // Linked on the server, the connect screen gives way to the friends who use the app.
        TestSupport.waitUntil(() -> activity.getLanretraFragmentManager().getContentFragment() instanceof FindFriendsFragment);
        // The store is read while holding its monitor, as every store read in these tests does.
        synchronized (mServer.store()) {
            Store.Auth auth = mServer.store().userByName("fiona").auths.get("facebook");
            assertEquals("fb-fiona", auth.uid);
            assertEquals("fb-token-fiona", auth.token);
        }
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The list has two entries: a header string at position 0 giving the count of friends
        // found, then one UserJson for each friend.
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("1 Facebook friends on Lanretra", list.getItemAtPosition(0));
        assertEquals("gina", ((UserJson) list.getItemAtPosition(1)).username);

        // Clicking the friend's row view opens that user's feed, whose user_id argument is the
        // friend's store id.
        list.getAdapter().getView(1, null, list).performClick();
        TestSupport.waitForContent(activity, LanretraFragmentType.FEED_USER);
        assertEquals(friend.id, activity.getLanretraFragmentManager().getContentFragment().getArguments().getInt("user_id"));
    }

    @Test
    public void facebookAccountLinkedToSomeoneElseIsRefused() throws Exception {
        facebookUser("hank");
        LanretraMainActivity activity = TestSupport.startSignedIn("ivan");
        TestSupport.tapSideMenu(activity, activity.getString(R.string.find_friends));
        TestSupport.waitForContent(activity, LanretraFragmentType.FIND_FRIENDS);
        ConnectToFacebookFragment connect = (ConnectToFacebookFragment) activity.getLanretraFragmentManager().getContentFragment();

        // The session carries a token already linked to another user, so the server refuses the
        // link. An error is shown, the connect screen stays, and the signed-in user's auths stay
        // empty.
        Session session = TestSupport.openFacebookSession("fb-token-hank", "email", "user_friends");
        FacebookWrapper.FacebookAuth profile = new FacebookWrapper.FacebookAuth();
        profile.id = "fb-hank";
        profile.original_name = "Hank Facebook";
        new LanretraFacebookHelper(activity).onUserDataReceived(connect, FacebookWrapper.ConnectType.CONNECT, session, profile);

        assertEquals(activity.getString(R.string.facebook_connect_error_message), TestSupport.shownError(activity));
        assertTrue(activity.getLanretraFragmentManager().getContentFragment() instanceof ConnectToFacebookFragment);
        synchronized (mServer.store()) {
            assertTrue(mServer.store().userByName("ivan").auths.isEmpty());
        }
    }

    @Test
    public void withoutFriendsOnTheAppTheirInviteGoesToFacebook() throws Exception {
        // The user is signed up and linked before the app starts, so startApp opens into a session
        // with Facebook already linked and no friends on the app.
        TestSupport.signUp("jane");
        linkFacebook(mServer.store(), mServer.store().userByName("jane"), "fb-token-jane");
        LanretraMainActivity activity = TestSupport.startApp();
        TestSupport.tapSideMenu(activity, activity.getString(R.string.find_friends));
        TestSupport.waitForContent(activity, LanretraFragmentType.FIND_FRIENDS);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // With no friends found, the list still has two entries; the second holds the Facebook
        // invite button.
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 2);

        View invite = list.getAdapter().getView(1, null, list);
        invite.findViewById(R.id.facebook_bt).performClick();
        Uri request = TestSupport.shownFacebookDialog();
        // Inviting opens Facebook's app-request dialog with the app's invite message.
        assertTrue(request.getPath().endsWith("/dialog/apprequests"));
        assertEquals(activity.getString(R.string.facebook_invite_friend_message), request.getQueryParameter("message"));
    }

    @Test
    public void invitingFriendsByFacebookAndKakaoTalk() throws Exception {
        // KakaoTalk is installed before the app starts so that the invite screen shows its row;
        // without it the row is GONE, as the last test checks.
        TestSupport.installKakaoTalk();
        TestSupport.signUp("kyle");
        linkFacebook(mServer.store(), mServer.store().userByName("kyle"), "fb-token-kyle");
        LanretraMainActivity activity = TestSupport.startApp();
        TestSupport.tapSideMenu(activity, activity.getString(R.string.invite_friends));
        TestSupport.waitForContent(activity, LanretraFragmentType.INVITE_FRIENDS);

        activity.findViewById(R.id.invite_fb).performClick();
        assertEquals(activity.getString(R.string.facebook_invite_friend_message),
                TestSupport.shownFacebookDialog().getQueryParameter("message"));

        View kakao = activity.findViewById(R.id.invite_ka);
        assertEquals(View.VISIBLE, kakao.getVisibility());
        kakao.performClick();
        // The KakaoTalk intent is found among the application's started activities rather than the
        // activity's.
        Intent sent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Uri link = sent.getData();
        assertEquals("kakaolink", link.getScheme());
        assertEquals(activity.getString(R.string.do_you_want_to_know_what_i_like_find_out_on_lanretra), link.getQueryParameter("msg"));
        // The store link KakaoTalk offers carries the referrer, encoded twice (InviteFriendsFragment.inviteKa).
        assertTrue(link.getQueryParameter("metainfo").contains("referrer=utm_source%253Dkakao%2526utm_medium%253Dinvite"));
    }

    @Test
    public void withoutKakaoTalkOrFacebookInvitesAskForFacebookFirst() throws Exception {
        LanretraMainActivity activity = TestSupport.startSignedIn("lily");
        TestSupport.tapSideMenu(activity, activity.getString(R.string.invite_friends));
        TestSupport.waitForContent(activity, LanretraFragmentType.INVITE_FRIENDS);
        // Without KakaoTalk the row is hidden, and with no Facebook link the Facebook invite first
        // asks the user to sign in.
        assertEquals(View.GONE, activity.findViewById(R.id.invite_ka).getVisibility());

        activity.findViewById(R.id.invite_fb).performClick();
        assertEquals("com.facebook.LoginActivity",
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}

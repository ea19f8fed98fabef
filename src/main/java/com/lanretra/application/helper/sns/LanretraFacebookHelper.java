/*
 * Facebook flow in order: signIn or connect clears the stored token and asks for read permission,
 * and linking then also asks for publish permission. The wrapper then fetches the user and calls
 * onUserDataReceived, which saves the token, its expiry, the id and the name to preferences. It
 * then branches on the connect type, either signing in through the base class or posting
 * ConnectToFacebookRequest, which reads those same preferences. Progress and results reach the
 * listener set by setSnsConnectListener through the base class raise methods. Static methods
 * forward to FacebookWrapper for sharing, tokens, permissions and activity results.
 */
package com.lanretra.application.helper.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.volley.VolleyError;
import com.facebook.Session;
import com.facebook.widget.FacebookDialog;
import com.google.tagmanager.Container;
import com.lanretra.android.R;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.events.activity_events.HideLoadingEvent;
import com.lanretra.application.events.activity_events.ShowErrorDialogEvent;
import com.lanretra.application.events.activity_events.ShowLoadingEvent;
import com.lanretra.application.helper.TagManagerContainer;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.json.AuthJson;
import com.lanretra.application.service.ILanretraService;
import com.lanretra.application.service.LanretraService;
import com.lanretra.framework.FacebookWrapper;
import com.lanretra.framework.FacebookWrapper.ConnectType;
import com.lanretra.framework.FacebookWrapper.FacebookAuth;
import com.lanretra.framework.FacebookWrapper.OnNotificationSendListener;
import com.lanretra.framework.FacebookWrapper.OnRequestAPIListener;
import com.lanretra.framework.FacebookWrapper.OnUserDataReceiveListener;
import com.lanretra.framework.FacebookWrapper.PermissionType;
import com.lanretra.framework.SnsConnectListener;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

/**
 * Drives Facebook sign-in and account linking. It receives user data through the wrapper callback,
 * stores it in preferences, then calls the Lanretra API.
 */
public class LanretraFacebookHelper extends LanretraSNSHelper implements OnUserDataReceiveListener {
    protected static final String TAG = "LanretraFacebookHelper";

    /**
     * Created in the constructor with this helper as its user-data listener, so the data it
     * fetches comes back through onUserDataReceived.
     */
    private FacebookWrapper mFacebookWrapper;
    /**
     * The activity given to the constructor, used for preferences, string resources and the
     * wrapper's permission and notification calls.
     */
    private Activity mActivity;

    public LanretraFacebookHelper(Activity activity) {
        super(activity);
        mActivity = activity;
        mFacebookWrapper = new FacebookWrapper(activity);
        mFacebookWrapper.setOnUserDataReceiveListener(this);
    }

    public static void clearToken(Context context) {
        FacebookWrapper.clearToken(context);
    }

    /**
     * Shared by signIn (SIGN) and connect (CONNECT). The listener is set first so every raise
     * method called during the flow reaches it.
     */
    private void connect(final SnsConnectListener facebookListener, final ConnectType type) {
        setSnsConnectListener(facebookListener);

        clearToken(mActivity);

        reqPermission(mActivity, new OnRequestAPIListener() {
            @Override
            public void onRequestAPIStart() {
                raiseOnConnectStart();
            }

            @Override
            public void onRequestAPIProcess() {
                raiseOnConnectProcess();
            }

            @Override
            public void onRequestAPIFinish(Object result) {
                // Sign-in needs only read permission, so user data is fetched at once. Linking
                // goes on to ask for publish permission on the session returned as the read step's
                // result.
                if (ConnectType.SIGN.equals(type)) {
                    mFacebookWrapper.requestUserData(facebookListener, type);
                } else {
                    // The read step's result is cast to Session; any other type would throw
                    // ClassCastException here.
                    final Session session = (Session) result;
                    FacebookWrapper.reqPermissionWithSession(session, mActivity, new OnRequestAPIListener() {
                        @Override
                        public void onRequestAPIStart() {
                            // Start was already raised by the read step, so both progress
                            // callbacks of the publish step raise process only.
                            raiseOnConnectProcess();
                        }

                        @Override
                        public void onRequestAPIProcess() {
                            raiseOnConnectProcess();
                        }

                        @Override
                        public void onRequestAPIFinish(Object result) {
                            mFacebookWrapper.requestUserData(facebookListener, type);
                            // The accepted publish permission is logged to analytics only on this
                            // success path, after the user data request has been started.
                            LanretraGoogleAnalyticsHelper.sendEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidUserAction,
                                    LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                                    LanretraGoogleAnalyticsHelper.EventName.AcceptFacebookPublishPermission);
                        }

                        @Override
                        public void onRequestAPIError(String errorTitle, String errorMessage) {
                            // A publish permission error does not stop linking: user data is still
                            // fetched and the flow continues with read access alone.
                            mFacebookWrapper.requestUserData(facebookListener, type);
                        }
                    }, PermissionType.PUBLISH);
                }
            }

            @Override
            public void onRequestAPIError(String errorTitle, String errorMessage) {
                // A read permission error is logged as a denial and ends the flow with the
                // wrapper's title and message; no user data is requested.
                LanretraGoogleAnalyticsHelper.sendEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidUserAction,
                        LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime,
                        LanretraGoogleAnalyticsHelper.EventName.DenyFacebookReadPermission);
                raiseOnConnectError(errorTitle, errorMessage);
            }
        }, PermissionType.READ);
    }

    /**
     * Must run after onUserDataReceived has stored the uid, token and name, because
     * ConnectToFacebookRequest reads them from preferences.
     */
    private void connectWithFacebook(SnsConnectListener listener) {
        setSnsConnectListener(listener);

        ILanretraService service = LanretraService.getLanretraService();
        // With no service the method returns and no callback is raised on the listener.
        if (service == null)
            return;

        service.request(ConnectToFacebookRequest.newRequest(mActivity, new APIResponseHandler() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A 409 status becomes an email conflict carrying the Facebook name, email and id.
                // Any other failure, including one without a network response, raises the generic
                // retry error.
                if (error.networkResponse != null && error.networkResponse.statusCode == 409) {
                    raiseOnConnectEmailConflict(getUserName(), getUserEmail(), getUserId());
                } else {
                    raiseOnConnectError(mActivity.getString(R.string.login_server_connection_failed), mActivity.getString(R.string.please_retry_connecting));
                }
            }

            @Override
            public void onResponse(Object response) {
                // On success, the token of Session.getActiveSession() and the wrapper's original
                // name go into instance data before the listener is told.
                LanretraInstanceData.setFacebookToken(Session.getActiveSession().getAccessToken());
                LanretraInstanceData.setFacebookUserName(mFacebookWrapper.getUserOriginalName());
                raiseOnConnectFinish(getUserName(), getUserEmail());
            }
        }));
    }

    /**
     * Both overloads pass the app name from getAppName to the wrapper's share dialog.
     */
    public static FacebookDialog createShareDialog(Activity activity, String initialText) {
        return FacebookWrapper.createShareDialog(activity, initialText, getAppName(activity));
    }

    public static FacebookDialog createShareDialog(Activity activity, String initialText,
                                                   String title, String url, String description) {

        return FacebookWrapper.createShareDialog(activity, initialText, getAppName(activity), title, url, description);
    }

    /**
     * The app name comes from the Tag Manager key "facebook_app_name". If the container is missing
     * or the key is absent, it falls back to the R.string.lanretra resource.
     */
    private static String getAppName(Context context) {
        final Container container = TagManagerContainer.open(context);
        String app_name = null;
        if (container != null) {
            app_name = container.getString("facebook_app_name");
        }
        if (app_name == null) {
            app_name = context.getString(R.string.lanretra);
        }
        return app_name;
    }

    public static String getToken(Activity activity) {
        return FacebookWrapper.getToken(activity);
    }

    public static boolean hasPublishPermission(Activity activity) {
        return FacebookWrapper.hasPublishPermission(activity);
    }

    /**
     * Reads the access token stored in preferences and lets the wrapper decide whether the user
     * counts as connected.
     */
    public static boolean isUserConnectedToFacebook(Context context) {
        String accessToken = LanretraPreference.getFbAccessToken(context);
        return FacebookWrapper.isUserConnectedToFacebook(context, accessToken);
    }

    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Returns the wrapper's answer unchanged.
        return FacebookWrapper.onActivityResult(activity, requestCode, resultCode, data);
    }

    public static void publishInstallAsync(Context context) {
        // The Facebook app ID comes from preferences.
        FacebookWrapper.publishInstallAsync(context, LanretraPreference.getFacebookAppID(context));
    }

    public static void reqPermission(Activity activity, OnRequestAPIListener onRequestAPIListener, PermissionType type) {
        FacebookWrapper.reqPermission(activity, onRequestAPIListener, type);
    }

    /**
     * Sign-in path once user data is stored; it hands off to the base class's signInToAPIServer.
     */
    private void signInWithFacebook(SnsConnectListener listener) {
        setSnsConnectListener(listener);
        signInToAPIServer();
    }

    @Override
    protected String getOriginalUserName() {
        return mFacebookWrapper.getUserOriginalName();
    }

    @Override
    protected String getSnsType() {
        // Same string as the path segment and provider value in ConnectToFacebookRequest.
        return "facebook";
    }

    public void getFriends(OnRequestAPIListener listener) {
        // Uses the access token stored in preferences, so it reflects the last onUserDataReceived.
        String accessToken = LanretraPreference.getFbAccessToken(mActivity);
        mFacebookWrapper.getFriends(listener, accessToken);
    }

    @Override
    public void connect(SnsConnectListener listener) {
        connect(listener, ConnectType.CONNECT);
    }

    @Override
    protected String getUserEmail() {
        return mFacebookWrapper.getUserEmail();
    }

    @Override
    protected String getUserId() {
        return mFacebookWrapper.getUserId();
    }

    @Override
    protected String getUserName() {
        return mFacebookWrapper.getUserName();
    }

    /**
     * Instance form of the static check, using this helper's activity and wrapper.
     */
    public boolean isUserConnectedToFacebook() {
        String accessToken = LanretraPreference.getFbAccessToken(mActivity);
        return mFacebookWrapper.isUserConnectedToFacebook(accessToken);
    }

    @Override
    public void onUserDataReceived(SnsConnectListener snsConnectListener, ConnectType type,
                                   Session session, FacebookAuth facebookAuth) {
        // The token, its expiry in epoch milliseconds from Date.getTime, the Facebook id and the
        // original name are saved before branching, because the CONNECT branch's request reads
        // them from preferences.
        LanretraPreference.setFbAccessToken(mActivity, session.getAccessToken(),
                session.getExpirationDate().getTime());
        LanretraPreference.setFbUID(mActivity, facebookAuth.id);
        LanretraPreference.setFbUserName(mActivity, facebookAuth.original_name);

        // The type is the one connect passed to requestUserData: SIGN leads to the API sign-in and
        // CONNECT to account linking. Any other value stores the data and does nothing more.
        switch (type) {
            case SIGN:
                signInWithFacebook(snsConnectListener);
                break;

            case CONNECT:
                connectWithFacebook(snsConnectListener);
                break;

            default: break;
        }
    }

    public void sendNoti(String text, OnNotificationSendListener listener) {
        // Passes a null uid to the three-argument form.
        sendNoti(null, text, listener);
    }

    public void sendNoti(final String uid, final String text, final OnNotificationSendListener listener) {
        final AuthJson user = LanretraInstanceData.getCurrentUser(mActivity);

        // With a token on the current user, the notification goes out at once. Otherwise the
        // account is linked first and the send is made from onConnectFinish.
        if (user != null && user.facebook_token != null) {
            mFacebookWrapper.sendNoti(mActivity, uid, text, user.facebook_token, listener);
        } else {
            connect(new SnsConnectListener() {
                @Override
                public void onConnectStart() {
                    // Start and process both show the same connecting message.
                    LanretraEventBus.getInstance().post(new ShowLoadingEvent(mActivity.getString(R.string.connecting)));
                }

                @Override
                public void onConnectProcess() {
                    LanretraEventBus.getInstance().post(new ShowLoadingEvent(mActivity.getString(R.string.connecting)));
                }

                @Override
                public void onConnectFinish(String userName, String userEmail, String userId) {
                    LanretraEventBus.getInstance().post(new HideLoadingEvent());
                    // This uses the token stored in preferences by the connect that just finished.
                    mFacebookWrapper.sendNoti(mActivity, uid, text, LanretraPreference.getFbAccessToken(mActivity), listener);
                }

                @Override
                public void onConnectError(String errorTitle, String errorMessage) {
                    // Error, cancel and sign-up request only hide the loading indicator, so the
                    // notification is not sent and the caller's listener is not called.
                    LanretraEventBus.getInstance().post(new HideLoadingEvent());
                }

                @Override
                public void onConnectCancel() {
                    LanretraEventBus.getInstance().post(new HideLoadingEvent());
                }

                @Override
                public void onConnectEmailConflict(String userName, String userEmail, String userId, String toastMsg) {
                    LanretraEventBus.getInstance().post(new HideLoadingEvent());
                    // An email conflict also shows a dialog with the Facebook connect error
                    // message.
                    LanretraEventBus.getInstance().post(new ShowErrorDialogEvent(null, mActivity.getString(R.string.facebook_connect_error_message)));
                }

                @Override
                public void onSignUpRequest(String userName, String userEmail, String userId) {
                    LanretraEventBus.getInstance().post(new HideLoadingEvent());
                }
            });
        }
    }

    @Override
    public void signIn(SnsConnectListener listener) {
        // Same permission flow as connect, but the publish permission step is skipped.
        connect(listener, ConnectType.SIGN);
    }
}

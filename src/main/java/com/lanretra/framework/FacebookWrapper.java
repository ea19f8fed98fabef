/*
 * Wraps the Facebook SDK's Session. Static helpers find the active or cached session through
 * getSession, open one from a stored access token through getOpenedSession when a Graph call needs
 * it, and check or clear sign-in. reqPermission and reqPermissionWithSession either open a new
 * session or ask the open one for more permissions, and a PermissionCallback reports the single
 * outcome to an OnRequestAPIListener. The activity must pass its results to onActivityResult, or
 * those login dialogs never finish. An instance keeps the profile from the last successful
 * requestUserData, which the getUser methods read; before that they give null.
 */
package com.lanretra.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.lanretra.application.sign.SignValidator;

import java.util.Arrays;
import java.util.List;

/**
 * Facebook sign-in, permissions, the user's profile and friends, share dialogs and app requests,
 * over the Facebook SDK's Session. The SDK finds the app id in the manifest meta-data
 * com.facebook.sdk.ApplicationId. Callbacks arrive on the main thread.
 */
public class FacebookWrapper {

    private static final String TITLE = "Facebook";
    /**
     * Read and publish permissions are kept apart because each request opens or extends the
     * session for one kind only.
     */
    private static final List<String> READ_PERMISSIONS = Arrays.asList("email", "user_friends");
    private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");

    /**
     * Only passed through requestUserData to the user data listener; nothing here branches on it.
     */
    public static enum ConnectType {
        SIGN, CONNECT
    }

    public static enum PermissionType {
        READ, PUBLISH
    }

    /**
     * The signed-in user's account as Facebook reports it; original_name is the display name.
     */
    public static class FacebookAuth {
        public String id;
        public String email;
        public String original_name;
    }

    public static interface OnRequestAPIListener {
        public void onRequestAPIStart();

        public void onRequestAPIProcess();

        /**
         * The result is the Session for permission requests and the List of GraphUser for
         * friends.
         */
        public void onRequestAPIFinish(Object result);

        public void onRequestAPIError(String errorTitle, String errorMessage);
    }

    public static interface OnNotificationSendListener {
        public void onSendCancelled();

        public void onSendError(String title, String message);

        public void onSendSuccess();
    }

    public static interface OnUserDataReceiveListener {
        public void onUserDataReceived(SnsConnectListener snsConnectListener, ConnectType type, Session session,
                FacebookAuth facebookAuth);
    }

    private final Activity mActivity;
    /**
     * Starts with all fields null and is replaced whole when requestUserData succeeds, so the
     * getters see one user's data at a time.
     */
    private FacebookAuth mFacebookAuth = new FacebookAuth();
    private OnUserDataReceiveListener mOnUserDataReceiveListener;

    public FacebookWrapper(Activity activity) {
        mActivity = activity;
    }

    /**
     * The active session, else the one saved from an earlier sign-in, opened; null when there is
     * none.
     */
    private static Session getSession(Context context) {
        Session session = Session.getActiveSession();
        // A closed session cannot be reopened, so the token cache from an earlier sign-in is tried
        // instead.
        if (session == null || session.isClosed()) {
            session = Session.openActiveSessionFromCache(context);
        }
        return session;
    }

    /**
     * An opened session, opened from the access token when no session is.
     */
    private static Session getOpenedSession(Context context, String accessToken) {
        Session session = getSession(context);
        // With an empty token and no open session the result may be null or not opened, and the
        // caller gets it as is.
        if ((session == null || !session.isOpened()) && !TextUtils.isEmpty(accessToken)) {
            session = Session.openActiveSessionWithAccessToken(context,
                    AccessToken.createFromExistingAccessToken(accessToken, null, null, null, null), null);
        }
        return session;
    }

    private static List<String> getPermissions(PermissionType type) {
        return type == PermissionType.PUBLISH ? PUBLISH_PERMISSIONS : READ_PERMISSIONS;
    }

    public static void clearToken(Context context) {
        Session session = getSession(context);
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
        // Clears the active session even when none was found, so the next getSession goes to the
        // cache, which closeAndClearTokenInformation has emptied.
        Session.setActiveSession(null);
    }

    public static FacebookDialog createShareDialog(Activity activity, String initialText, String appName) {
        return new FacebookDialog.ShareDialogBuilder(activity).setApplicationName(appName)
                .setDescription(initialText).build();
    }

    /**
     * Built but not shown; the caller presents the dialog. Here initialText becomes the caption,
     * unlike the shorter form where it is the description.
     */
    public static FacebookDialog createShareDialog(Activity activity, String initialText, String appName,
            String title, String url, String description) {
        return new FacebookDialog.ShareDialogBuilder(activity).setApplicationName(appName).setCaption(initialText)
                .setName(title).setLink(url).setDescription(description).build();
    }

    /**
     * Opens Facebook's feed dialog with a link post to share; it works with or without a session.
     */
    public static void share(Activity activity, String link, String name, String description, String pictureUrl) {
        // Built and shown at once; the dialog's outcome is not reported to the caller.
        new WebDialog.FeedDialogBuilder(activity).setLink(link).setName(name).setDescription(description)
                .setPicture(pictureUrl).build().show();
    }

    /**
     * Null when the user is not signed in to Facebook.
     */
    public static String getToken(Activity activity) {
        Session session = getSession(activity);
        return session != null && session.isOpened() ? session.getAccessToken() : null;
    }

    public static boolean hasPublishPermission(Activity activity) {
        Session session = getSession(activity);
        // Needs every publish permission, so a session with only email and user_friends gives
        // false.
        return session != null && session.isOpened() && session.getPermissions().containsAll(PUBLISH_PERMISSIONS);
    }

    /**
     * True when the Facebook session is open with this access token.
     */
    public static boolean isUserConnectedToFacebook(Context context, String accessToken) {
        Session session = getSession(context);
        // An exact string match: a session reopened with a newer token does not count as connected
        // for the old one.
        return !TextUtils.isEmpty(accessToken) && session != null && session.isOpened()
                && accessToken.equals(session.getAccessToken());
    }

    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        // False when no session is active or the session does not take the result.
        return session != null && session.onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * Tells Facebook the app was installed and opened, for install ads.
     */
    public static void publishInstallAsync(Context context, String appId) {
        // Passes the app id explicitly instead of leaving it to the manifest.
        AppEventsLogger.activateApp(context, appId);
    }

    /**
     * Signs in with the permissions of the type when no session is open; otherwise asks the open
     * session for them.
     */
    public static void reqPermission(Activity activity, OnRequestAPIListener listener, PermissionType type) {
        Session session = getSession(activity);
        if (session != null && session.isOpened()) {
            reqPermissionWithSession(session, activity, listener, type);
            return;
        }

        // Start is reported here only on the path that opens a session; the open-session path
        // reports it in reqPermissionWithSession, so it fires once either way.
        listener.onRequestAPIStart();
        session = new Session(activity);
        // Made active before opening so that onActivityResult, which looks up the active session,
        // delivers the login result to it.
        Session.setActiveSession(session);
        Session.OpenRequest request = new Session.OpenRequest(activity).setPermissions(getPermissions(type))
                .setCallback(new PermissionCallback(listener, getPermissions(type)));
        if (type == PermissionType.PUBLISH) {
            session.openForPublish(request);
        } else {
            session.openForRead(request);
        }
    }

    /**
     * Finishes at once when the session has the permissions already.
     */
    public static void reqPermissionWithSession(Session session, Activity activity, OnRequestAPIListener listener,
            PermissionType type) {
        listener.onRequestAPIStart();
        List<String> permissions = getPermissions(type);
        // E.g. an open session with email and user_friends asked for READ finishes here with no
        // dialog; asked for PUBLISH it goes on to request publish_actions.
        if (session.getPermissions().containsAll(permissions)) {
            listener.onRequestAPIFinish(session);
            return;
        }

        listener.onRequestAPIProcess();
        Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(activity, permissions)
                .setCallback(new PermissionCallback(listener, permissions));
        if (type == PermissionType.PUBLISH) {
            session.requestNewPublishPermissions(request);
        } else {
            session.requestNewReadPermissions(request);
        }
    }

    public void getFriends(final OnRequestAPIListener listener, String accessToken) {
        listener.onRequestAPIStart();
        // Uses a session opened from the token if none is open; on error the listener gets the
        // error text instead of the list.
        Request.newMyFriendsRequest(getOpenedSession(mActivity, accessToken), new Request.GraphUserListCallback() {
            @Override
            public void onCompleted(List<GraphUser> users, Response response) {
                if (response.getError() != null) {
                    listener.onRequestAPIError(TITLE, response.getError().getErrorMessage());
                } else {
                    listener.onRequestAPIFinish(users);
                }
            }
        }).executeAsync();
    }

    public String getUserEmail() {
        return mFacebookAuth.email;
    }

    public String getUserId() {
        return mFacebookAuth.id;
    }

    /**
     * The display name reduced to a name the server takes for sign-up.
     */
    public String getUserName() {
        // Null when no profile has been read or it had no name, without calling the validator.
        return mFacebookAuth.original_name != null ? SignValidator.getValidUserName(mFacebookAuth.original_name) : null;
    }

    public String getUserOriginalName() {
        return mFacebookAuth.original_name;
    }

    public boolean isUserConnectedToFacebook(String accessToken) {
        return isUserConnectedToFacebook(mActivity, accessToken);
    }

    /**
     * Reads the signed-in user's profile and hands it to the user data listener; a failure goes to
     * the connect listener.
     */
    public void requestUserData(final SnsConnectListener snsConnectListener, final ConnectType type) {
        // Takes the active session as it is, without the cache or a token, so it belongs after a
        // successful sign-in.
        final Session session = Session.getActiveSession();
        Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                if (user == null) {
                    // The message is null when the response carries no error object.
                    snsConnectListener.onConnectError(TITLE, response.getError() != null
                            ? response.getError().getErrorMessage() : null);
                    return;
                }
                FacebookAuth auth = new FacebookAuth();
                auth.id = user.getId();
                auth.original_name = user.getName();
                // Null when the email permission was not granted or the account has no email.
                auth.email = (String) user.getProperty("email");
                // Stored before the listener runs, so the listener can already read it through the
                // getters.
                mFacebookAuth = auth;
                if (mOnUserDataReceiveListener != null) {
                    mOnUserDataReceiveListener.onUserDataReceived(snsConnectListener, type, session, auth);
                }
            }
        }).executeAsync();
    }

    /**
     * Opens Facebook's app request dialog with the text, addressed to uid or, when uid is null,
     * to friends the user picks.
     */
    public void sendNoti(Activity activity, String uid, String text, String token,
            final OnNotificationSendListener listener) {
        WebDialog.RequestsDialogBuilder builder =
                new WebDialog.RequestsDialogBuilder(activity, getOpenedSession(activity, token), new Bundle());
        builder.setMessage(text);
        if (uid != null) {
            builder.setTo(uid);
        }
        builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
            @Override
            public void onComplete(Bundle values, FacebookException error) {
                // Closing the dialog gives a cancel exception, and finishing it with no request id
                // in the values is also a cancel, so only a returned request id counts as sent.
                if (error instanceof FacebookOperationCanceledException
                        || (error == null && values.getString("request") == null)) {
                    listener.onSendCancelled();
                } else if (error != null) {
                    listener.onSendError(TITLE, error.getMessage());
                } else {
                    listener.onSendSuccess();
                }
            }
        });
        builder.build().show();
    }

    public void setOnUserDataReceiveListener(OnUserDataReceiveListener listener) {
        mOnUserDataReceiveListener = listener;
    }

    /**
     * Reports the outcome of one sign-in or permission request once, then stops listening.
     */
    private static class PermissionCallback implements Session.StatusCallback {
        private final OnRequestAPIListener mListener;
        private final List<String> mPermissions;

        PermissionCallback(OnRequestAPIListener listener, List<String> permissions) {
            mListener = listener;
            mPermissions = permissions;
        }

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // OPENING is intermediate: the callback stays registered for the final state.
            if (state == SessionState.OPENING) {
                mListener.onRequestAPIProcess();
                return;
            }
            // Removed before reporting, so later changes of the same session, such as closing it,
            // no longer reach this listener.
            session.removeCallback(this);
            // An opened session that lacks a requested permission is an error too, e.g.
            // "Permission not granted: [publish_actions]" when the user declines publishing.
            if (exception == null && state.isOpened() && session.getPermissions().containsAll(mPermissions)) {
                mListener.onRequestAPIFinish(session);
            } else {
                mListener.onRequestAPIError(TITLE, exception != null ? exception.getMessage()
                        : "Permission not granted: " + mPermissions);
            }
        }
    }
}

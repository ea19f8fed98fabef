/*
 * Runs the linked-accounts settings screen, where the user connects or disconnects Facebook,
 * Google Plus and Twitter and turns posting activity to the Facebook timeline on or off. One click
 * listener sends each tap to a connect, disconnect or toggle method. Connecting goes through an
 * SNSConnector subclass, which either runs the network's sign-in flow or, if a token is already
 * held, just sends the link request. Every action edits the shared current-user record, and the
 * view updaters read its tokens and usernames back to show either the connected label or the
 * connect button. onResume redraws from that record, then refreshes it from the server.
 */
package com.lanretra.application.setting.social;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.lanretra.android.R;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.common.dialog.ConfirmCancelDialogFragment;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.activity_events.HideLoadingEvent;
import com.lanretra.application.events.activity_events.ShowErrorDialogEvent;
import com.lanretra.application.events.activity_events.ShowLoadingEvent;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.helper.sns.ConnectToFacebookRequest;
import com.lanretra.application.helper.sns.ConnectToGooglePlusRequest;
import com.lanretra.application.helper.sns.ConnectToTwitterRequest;
import com.lanretra.application.helper.sns.LanretraFacebookHelper;
import com.lanretra.application.helper.sns.LanretraGooglePlusHelper;
import com.lanretra.application.helper.sns.LanretraSNSHelper;
import com.lanretra.application.helper.sns.LanretraTwitterHelper;
import com.lanretra.application.json.AuthJson;
import com.lanretra.application.json.AuthenticationsJson;
import com.lanretra.framework.FacebookWrapper;
import com.lanretra.framework.SnsConnectListener;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

@SuppressLint("InlinedApi")
public class SettingSocialFragment extends LanretraFragment {
    /**
     * Kept for Google Plus only, because onActivityResult forwards results to it. It is null until
     * a Google Plus connect runs the sign-in flow, and it is set back to null when connect() takes
     * the token-already-held path.
     */
    private LanretraSNSHelper mGooglePlusHelper;
    /**
     * Main-looper handler created in onCreateView and used to post the 300 ms delayed UI updates,
     * so it must exist before any click is handled.
     */
    private Handler mHandler;

    /**
     * Dispatches by view id: tapping a "connected" label asks to disconnect, tapping a "connect
     * with" button connects, and tapping the timeline row toggles open-graph posting. Any other id
     * is ignored.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.setting_link_accounts_facebook_connect:
                    disconnectFacebook();
                    break;
                case R.id.setting_link_accounts_facebook_activity:
                    toggleFacebookOpengraphAction();
                    break;
                case R.id.setting_link_accounts_connect_with_Facebook:
                    connectFacebook();
                    break;
                case R.id.setting_link_accounts_google_plus_connect:
                    disconnectGooglePlus();
                    break;
                case R.id.setting_link_accounts_connect_with_google_plus:
                    connectGooglePlus();
                    break;
                case R.id.setting_link_accounts_twitter_connect:
                    disconnectTwitter();
                    break;
                case R.id.setting_link_accounts_connect_with_twitter:
                    connectTwitter();
                    break;
            }
        }
    };

    /**
     * Labels shown while a network is linked. In each connected/connect pair only one view is
     * visible at a time, as set by updateSnsView.
     */
    private TextView mConnectedToFacebook;
    private TextView mConnectedToGooglePlus;
    private TextView mConnectedToTwitter;
    /**
     * Facebook-only row whose selected state mirrors use_facebook_og_actions. It is hidden while
     * Facebook is not linked.
     */
    private TextView mPostMyActivityToTimeLine;

    /**
     * Buttons shown while a network is not linked; tapping one starts that network's connect flow.
     */
    private TextView mConnectWithFacebook;
    private TextView mConnectWithGooglePlus;
    private TextView mConnectWithTwitter;

    /**
     * Styles the username line appended under a connected label: 0.85 of the normal text size,
     * grey and fake-bold.
     */
    private class SmallAndGreyTextSpan extends RelativeSizeSpan {

        public SmallAndGreyTextSpan() {
            super(0.85f);
        }

        /**
         * The color is read through the outer fragment's resources each time the text is drawn, so
         * this relies on the fragment being attached at draw time.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(getResources().getColor(R.color.grey_hex_99));
            ds.setFakeBoldText(true);
        }
    }

    /**
     * Template for linking one network. Subclasses supply the request, the token check, the
     * sign-in helper, the error text and the view update, and connect() drives the flow. A new
     * instance is made for each click.
     */
    private abstract class SNSConnector {
        protected FragmentActivity mFragmentActivity;

        public SNSConnector(FragmentActivity activity) {
            mFragmentActivity = activity;
        }

        /**
         * Returns the helper that ran a sign-in flow, or null when only the server request was
         * sent. Example: with twitter_token already set, loading shows, the connect request goes
         * out with no response handler, and after 300 ms the Twitter row switches to connected
         * whatever the server answers.
         */
        public LanretraSNSHelper connect() {
            if (!hasSNSToken()) {
                LanretraSNSHelper snsHelper = createSnsHelper();
                // Sign-in callbacks: start and progress both show loading, cancel only hides it,
                // and an error hides it and posts a dialog unless both texts are null.
                snsHelper.connect(new SnsConnectListener() {
                    @Override
                    public void onConnectStart() {
                        showLoading();
                    }

                    @Override
                    public void onConnectProcess() {
                        showLoading();
                    }

                    @Override
                    public void onConnectError(String message, String description) {
                        hideLoadingAndShowConnectErrorDialog(message, description);
                    }

                    @Override
                    public void onConnectCancel() {
                        hideLoading();
                    }

                    @Override
                    public void onConnectFinish(final String token, final String id, final String role) {
                        // The connect flow finishes asynchronously, so the fragment may already be
                        // detached; getString and getLanretraService need an attached activity.
                        if (!isAdded() || getActivity() == null) {
                            return;
                        }
                        // The server link request reports back here. Success hides loading and
                        // marks the network connected; a failure picks its dialog by HTTP status.
                        getLanretraService().request(newRequest(new APIResponseHandler() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A VolleyError with no network response, such as a timeout or no
                                // connection, gets status 0 and falls through to the generic retry
                                // message.
                                int statusCode = error.networkResponse != null ? error.networkResponse.statusCode : 0;
                                // 409 Conflict shows the network-specific connect error with no
                                // title; 503 Service Unavailable shows the maintenance title and
                                // message.
                                if (statusCode == 409) {
                                    hideLoadingAndShowConnectErrorDialog(null, getConnectErrorMessage());
                                } else if (statusCode == 503) {
                                    hideLoadingAndShowConnectErrorDialog(
                                            getStringWithoutException(R.string.system_maintenance_title),
                                            getStringWithoutException(R.string.system_maintenance_message));
                                } else {
                                    hideLoadingAndShowConnectErrorDialog(
                                            getStringWithoutException(R.string.login_server_connection_failed),
                                            getStringWithoutException(R.string.please_retry_connecting));
                                }
                            }

                            @Override
                            public void onResponse(Object response) {
                                hideLoading();
                                updateSNSView(true);
                            }
                        }));
                        // Runs as soon as the request is queued, before its response arrives. Only
                        // the Facebook connector overrides this hook.
                        onAfterConnectFinish();
                    }

                    @Override
                    public void onConnectEmailConflict(String provider, String email,
                            String token, String id) {
                        // Shows the same message as a 409 from the server; the provider, email,
                        // token and id are not used.
                        hideLoadingAndShowConnectErrorDialog(null, getConnectErrorMessage());
                    }

                    @Override
                    public void onSignUpRequest(String provider, String token, String uid) {
                        // Cannot do sign-up with this
                    }

                });

                return snsHelper;
            } else {
                showLoading();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        updateSNSView(true);
                    }
                }, 300);
                getLanretraService().request(newRequest(null));
                return null;
            }
        }

        /**
         * Hook run after a fresh sign-in finishes and the link request is queued; it does nothing
         * by default.
         */
        protected void onAfterConnectFinish() {
        }

        /**
         * Builds this network's link request. It receives a null handler on the token-already-held
         * path.
         */
        protected abstract Request newRequest(
                APIResponseHandler responseHandler);

        /**
         * True when the current user record holds this network's token. connect() uses it to
         * choose between running the sign-in flow and sending the request directly.
         */
        protected abstract boolean hasSNSToken();

        protected abstract LanretraSNSHelper createSnsHelper();

        protected abstract String getConnectErrorMessage();

        protected abstract void updateSNSView(boolean enabled);
    }

    /**
     * Facebook linking. After sign-in it also stores the new token and sets open-graph posting
     * according to whether publish permission was granted.
     */
    private class FacebookConnector extends SNSConnector {
        public FacebookConnector(FragmentActivity activity) {
            super(activity);
        }
        protected Request newRequest(APIResponseHandler responseHandler) {
            return ConnectToFacebookRequest.newRequest(mFragmentActivity, responseHandler);
        }

        /**
         * Also false when no current user is loaded, which sends connect() down the sign-in path.
         */
        protected boolean hasSNSToken() {
            AuthJson authJson = LanretraInstanceData.getCurrentUser(getActivity());
            return (authJson != null && authJson.facebook_token != null);
        }

        protected LanretraSNSHelper createSnsHelper() {
            return new LanretraFacebookHelper(mFragmentActivity);
        }

        protected String getConnectErrorMessage() {
            return getStringWithoutException(R.string.facebook_connect_error_message);
        }

        protected void updateSNSView(boolean enabled) {
            updateFacebookView(enabled);
        }

        /**
         * Copies the helper's token into the current user record. It then sends the open-graph
         * setting and updates the timeline row: on only if publish permission is already granted,
         * otherwise explicitly off.
         */
        protected void onAfterConnectFinish() {
            super.onAfterConnectFinish();
            AuthJson authJson = LanretraInstanceData.getCurrentUser(getActivity());
            authJson.facebook_token = LanretraFacebookHelper.getToken(getActivity());
            if (LanretraFacebookHelper.hasPublishPermission(getActivity())) {
                getLanretraService()
                        .request(UpdateFacebookOpenGraphRequest.newRequest(getActivity(), true, null));
                setPostMyActivityToTimeLineEnability(true);
            } else {
                getLanretraService()
                        .request(UpdateFacebookOpenGraphRequest.newRequest(getActivity(), false, null));
                setPostMyActivityToTimeLineEnability(false);
            }
        }
    }

    /**
     * Google Plus linking. connectGooglePlus keeps the helper this creates so that activity
     * results reach it.
     */
    private class GooglePlusConnector extends SNSConnector {
        public GooglePlusConnector(FragmentActivity activity) {
            super(activity);
        }
        protected Request newRequest(APIResponseHandler responseHandler) {
            return ConnectToGooglePlusRequest.newRequest(mFragmentActivity, responseHandler);
        }

        protected boolean hasSNSToken() {
            AuthJson authJson = LanretraInstanceData.getCurrentUser(getActivity());
            return (authJson != null && authJson.google_plus_token != null);
        }

        protected LanretraSNSHelper createSnsHelper() {
            return new LanretraGooglePlusHelper(mFragmentActivity);
        }

        protected String getConnectErrorMessage() {
            return getStringWithoutException(R.string.google_plus_connect_error_message);
        }

        protected void updateSNSView(boolean enabled) {
            updateGooglePlusView(enabled);
        }
    }

    /**
     * Twitter linking, with no extra step after sign-in.
     */
    private class TwitterConnector extends SNSConnector {
        public TwitterConnector(FragmentActivity activity) {
            super(activity);
        }
        protected Request newRequest(APIResponseHandler responseHandler) {
            return ConnectToTwitterRequest.newRequest(mFragmentActivity, responseHandler);
        }

        protected boolean hasSNSToken() {
            AuthJson authJson = LanretraInstanceData.getCurrentUser(getActivity());
            return (authJson != null && authJson.twitter_token != null);
        }

        protected LanretraSNSHelper createSnsHelper() {
            return new LanretraTwitterHelper(mFragmentActivity);
        }

        protected String getConnectErrorMessage() {
            return getStringWithoutException(R.string.twitter_connect_error_message);
        }

        protected void updateSNSView(boolean enabled) {
            updateTwitterView(enabled);
        }
    }

    /**
     * Keeps the record's flag and the row's selected state in step. Nothing is sent to the server
     * here.
     */
    private void setPostMyActivityToTimeLineEnability(boolean enabled) {
        LanretraInstanceData.getCurrentUser(getActivity()).use_facebook_og_actions = enabled;
        mPostMyActivityToTimeLine.setSelected(enabled);
    }

    /**
     * Flips timeline posting based on the row's current selected state. Turning on with publish
     * permission already granted, or turning off, sends the setting and writes the flag at once,
     * then updates the row after 300 ms of loading. Turning on without permission marks it on
     * first, then asks Facebook for publish permission; success sends "on" again, and an error
     * reverts to off and shows a dialog.
     */
    private void toggleFacebookOpengraphAction() {
        boolean activation = !mPostMyActivityToTimeLine.isSelected();
        if (activation) {
            if (LanretraFacebookHelper.hasPublishPermission(getActivity())) {
                showLoading();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPostMyActivityToTimeLine.setSelected(true);
                        hideLoading();
                    }
                }, 300);
                getLanretraService()
                        .request(UpdateFacebookOpenGraphRequest.newRequest(getActivity(), true, null));
                LanretraInstanceData.getCurrentUser(getActivity()).use_facebook_og_actions = true;
            } else {
                setPostMyActivityToTimeLineEnability(true);
                LanretraFacebookHelper.reqPermission(getActivity(), new FacebookWrapper.OnRequestAPIListener() {
                    @Override
                    public void onRequestAPIStart() {
                        showLoading();
                    }

                    @Override
                    public void onRequestAPIProcess() {
                        showLoading();
                    }

                    @Override
                    public void onRequestAPIFinish(Object result) {
                        setPostMyActivityToTimeLineEnability(true);
                        getLanretraService()
                                .request(UpdateFacebookOpenGraphRequest.newRequest(
                                        getActivity(), true, null));
                        hideLoading();
                        // The analytics event is sent only on this path, where the permission was
                        // granted.
                        sendGAEvent(LanretraGoogleAnalyticsHelper.EventName.AcceptFacebookPublishPermission);
                    }

                    @Override
                    public void onRequestAPIError(String message, String description) {
                        setPostMyActivityToTimeLineEnability(false);
                        hideLoadingAndShowConnectErrorDialog(message, description);
                    }

                }, FacebookWrapper.PermissionType.PUBLISH);
            }
        } else {
            // Turning off: the server and the record change immediately, while the row changes
            // only after the 300 ms delay.
            showLoading();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                    mPostMyActivityToTimeLine.setSelected(false);
                }
            }, 300);
            getLanretraService()
                    .request(UpdateFacebookOpenGraphRequest.newRequest(getActivity(), false, null));
            LanretraInstanceData.getCurrentUser(getActivity()).use_facebook_og_actions = false;
        }
    }

    /**
     * The returned helper is discarded; only Google Plus needs its helper after the flow.
     */
    private void connectFacebook() {
        new FacebookConnector(getActivity()).connect();
    }

    /**
     * Asks for confirmation first. On confirm, the unlink request is sent with no response
     * handler. The local token, username and open-graph flag are cleared at once, so the row
     * changes without waiting for the server.
     */
    private void disconnectFacebook() {
        showConfirmDialog(new ConfirmCancelDialogFragment.OnConfirmListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getLanretraService().request(DisconnectSNSRequest.newRequest(getActivity(), "facebook", null));
                AuthJson authJson = LanretraInstanceData.getCurrentUser(getActivity());
                authJson.facebook_token = null;
                authJson.facebook_username = null;
                authJson.use_facebook_og_actions = false;
                updateFacebookView(false);
            }
        }, R.string.sign_in_with_Facebook_title, R.string.sign_in_with_Facebook_message);
    }

    /**
     * Keeps the helper for onActivityResult. A null return, on the token-already-held path,
     * replaces any earlier helper.
     */
    private void connectGooglePlus() {
        mGooglePlusHelper = new GooglePlusConnector(getActivity()).connect();
    }

    /**
     * Same confirm-then-clear steps as disconnectFacebook, but Google Plus has no open-graph flag
     * to reset.
     */
    private void disconnectGooglePlus() {
        showConfirmDialog(new ConfirmCancelDialogFragment.OnConfirmListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getLanretraService().request(DisconnectSNSRequest.newRequest(getActivity(), "google_plus", null));
                AuthJson authJson = LanretraInstanceData.getCurrentUser(getActivity());
                authJson.google_plus_token = null;
                authJson.google_plus_username = null;
                updateGooglePlusView(false);
            }
        }, R.string.sign_in_with_google_plus_title, R.string.sign_in_with_google_plus_message);
    }

    private void connectTwitter() {
        new TwitterConnector(getActivity()).connect();
    }

    /**
     * Same confirm-then-clear steps as disconnectFacebook, but Twitter has no open-graph flag to
     * reset.
     */
    private void disconnectTwitter() {
        showConfirmDialog(new ConfirmCancelDialogFragment.OnConfirmListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getLanretraService().request(DisconnectSNSRequest.newRequest(getActivity(), "twitter", null));
                AuthJson authJson = LanretraInstanceData.getCurrentUser(getActivity());
                authJson.twitter_token = null;
                authJson.twitter_username = null;
                updateTwitterView(false);
            }
        }, R.string.sign_in_with_twitter_title, R.string.sign_in_with_twitter_message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the container's layout params are not applied to the root.
        View root = inflater.inflate(R.layout.setting_link_accounts, null);
        mHandler = new Handler(Looper.getMainLooper());

        mConnectedToFacebook = (TextView) root.findViewById(R.id.setting_link_accounts_facebook_connect);
        mPostMyActivityToTimeLine = (TextView) root.findViewById(R.id.setting_link_accounts_facebook_activity);
        mConnectWithFacebook = (TextView) root.findViewById(R.id.setting_link_accounts_connect_with_Facebook);
        mConnectedToGooglePlus = (TextView) root.findViewById(R.id.setting_link_accounts_google_plus_connect);
        mConnectWithGooglePlus = (TextView) root.findViewById(R.id.setting_link_accounts_connect_with_google_plus);
        mConnectedToTwitter = (TextView) root.findViewById(R.id.setting_link_accounts_twitter_connect);
        mConnectWithTwitter = (TextView) root.findViewById(R.id.setting_link_accounts_connect_with_twitter);

        // All seven connect, disconnect and timeline views share the one listener, which
        // dispatches by id.
        mConnectWithFacebook.setOnClickListener(mClickListener);
        mPostMyActivityToTimeLine.setOnClickListener(mClickListener);
        mConnectedToFacebook.setOnClickListener(mClickListener);
        mConnectedToGooglePlus.setOnClickListener(mClickListener);
        mConnectWithGooglePlus.setOnClickListener(mClickListener);
        mConnectedToTwitter.setOnClickListener(mClickListener);
        mConnectWithTwitter.setOnClickListener(mClickListener);

        return root;
    }

    @Override
    protected void onInitActionBar(ActionBar actionbar) {
        super.onInitActionBar(actionbar);
        showActionbarUpIcon();
    }

    /**
     * Expects a loaded current user record, which supplies the username shown under the label.
     */
    private void updateTwitterView(boolean enabled) {
        updateSnsView(enabled, mConnectedToTwitter, mConnectWithTwitter, R.string.connected_to_twitter,
                LanretraInstanceData.getCurrentUser(getActivity()).twitter_username);
    }

    private void updateGooglePlusView(boolean enabled) {
        updateSnsView(enabled, mConnectedToGooglePlus, mConnectWithGooglePlus,
                R.string.connected_to_google_plus, LanretraInstanceData.getCurrentUser(getActivity()).google_plus_username);
    }

    /**
     * Besides the shared row update, this shows the timeline row only while connected and sets its
     * selected state from the stored flag.
     */
    private void updateFacebookView(boolean enabled) {
        TextView connectedText = mConnectedToFacebook;
        TextView toConnectText = mConnectWithFacebook;
        AuthJson authJson = LanretraInstanceData.getCurrentUser(getActivity());
        updateSnsView(enabled, connectedText, toConnectText, R.string.connected_to_facebook,
                authJson.facebook_username);
        if (enabled) {
            mPostMyActivityToTimeLine.setVisibility(View.VISIBLE);
            mPostMyActivityToTimeLine.setSelected(authJson.use_facebook_og_actions);
        } else {
            mPostMyActivityToTimeLine.setVisibility(View.GONE);
        }
    }

    /**
     * setText resets the label before anything is appended, so repeated calls never stack
     * usernames. Example: label "Connected" with userName "user1" becomes "Connected\nuser1";
     * textLength is 9 and the span covers 9 to 15, the newline and name, drawn smaller and grey.
     */
    private void updateSnsView(boolean enabled, TextView connectedText, TextView toConnectText,
            int connectedTextId, String userName) {
        if (enabled) {
            toConnectText.setVisibility(View.GONE);
            connectedText.setVisibility(View.VISIBLE);
            connectedText.setSelected(true);
            connectedText.setText(getStringWithoutException(connectedTextId));
            // A null or empty username leaves just the label, and the line spacing is left
            // unchanged.
            if (userName != null && userName.length() > 0) {
                int textLength = connectedText.getText().length();
                connectedText.setLineSpacing(0, 1.2f);
                connectedText.append("\n" + userName);
                // The cast holds because TextView.append switches the view to editable text, which
                // is Spannable.
                Spannable spannable = (Spannable) connectedText.getText();
                spannable.setSpan(new SmallAndGreyTextSpan(), textLength, spannable.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
        } else {
            toConnectText.setVisibility(View.VISIBLE);
            connectedText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Google Plus helper gets the first chance to consume the result. Anything it does not
        // claim, or any result arriving while no helper is kept, goes to the default handling.
        if (mGooglePlusHelper != null && mGooglePlusHelper.onActivityResult(requestCode, resultCode, data)) {
            // Do nothing
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Always hides loading. The dialog is skipped only when both title and description are null,
     * so an error with no text just clears the loading indicator.
     */
    private void hideLoadingAndShowConnectErrorDialog(String title, String description) {
        hideLoading();
        if (title == null && description == null) {
            return;
        }
        LanretraEventBus.getInstance().post(new ShowErrorDialogEvent(title, description));
    }

    /**
     * Loading indicators and dialogs are posted as event-bus events for the host to display.
     */
    private void showLoading() {
        LanretraEventBus.getInstance().post(new ShowLoadingEvent(getStringWithoutException(R.string.loading)));
    }

    private void hideLoading() {
        LanretraEventBus.getInstance().post(new HideLoadingEvent());
    }

    /**
     * The listener runs only on confirm. The dialog is shown through the activity's support
     * fragment manager under a fixed tag.
     */
    private void showConfirmDialog(ConfirmCancelDialogFragment.OnConfirmListener onConfirmListener, int titleId, int descriptionId) {
        ConfirmCancelDialogFragment dialogFragment = new ConfirmCancelDialogFragment(onConfirmListener, true);
        dialogFragment.setTitle(getStringWithoutException(titleId));
        dialogFragment.setMessage(getStringWithoutException(descriptionId));
        dialogFragment.show(getActivity().getSupportFragmentManager(), "confirm dialog");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Draws at once from the cached record, so the screen is filled in before the server
        // answers. This step is skipped when no user is loaded.
        AuthJson authJson = LanretraInstanceData.getCurrentUser(getActivity());
        if (authJson != null) {
            updateFacebookView(authJson.facebook_token != null);
            updateGooglePlusView(authJson.google_plus_token != null);
            updateTwitterView(authJson.twitter_token != null);
        }

        // Refreshes links from the server. A network present in the response sets its name and
        // token, and an absent one clears them; for Facebook, absence also turns off open-graph
        // posting. The record is then saved to preferences, instance data and provider before the
        // rows are redrawn.
        getLanretraService().request(AuthenticationsRequest.newInstance(getActivity(), new APIResponseHandler<AuthenticationsJson>() {
            @Override
            public void onResponse(AuthenticationsJson response) {
                super.onResponse(response);
                AuthJson authJson = LanretraInstanceData.getCurrentUser(getActivity());
                updateFacebookUserInfo(response, authJson);
                updateGooglePlusUserInfo(response, authJson);
                updateTwitterUserInfo(response, authJson);

                // Writing all three stores means later reads from any of them, including the next
                // onResume's cached draw, see the refreshed links.
                LanretraPreference.setAuthJson(getActivity(), authJson);
                LanretraInstanceData.setAuth(authJson);
                LanretraProvider.insertUser(authJson);

                updateFacebookView(authJson.facebook_token != null);
                updateGooglePlusView(authJson.google_plus_token != null);
                updateTwitterView(authJson.twitter_token != null);
            }

            private void updateFacebookUserInfo(
                    AuthenticationsJson response, AuthJson authJson) {
                if (response.facebook != null) {
                    authJson.facebook_username = response.facebook.name;
                    authJson.facebook_token = response.facebook.token;
                } else {
                    authJson.facebook_username = null;
                    authJson.facebook_token = null;
                    authJson.use_facebook_og_actions = false;
                }
            }

            private void updateGooglePlusUserInfo(
                    AuthenticationsJson response, AuthJson authJson) {
                if (response.google_oauth2 != null) {
                    authJson.google_plus_username = response.google_oauth2.name;
                    authJson.google_plus_token = response.google_oauth2.token;
                } else {
                    authJson.google_plus_username = null;
                    authJson.google_plus_token = null;
                }
            }

            private void updateTwitterUserInfo(
                    AuthenticationsJson response, AuthJson authJson) {
                if (response.twitter != null) {
                    authJson.twitter_username = response.twitter.name;
                    authJson.twitter_token = response.twitter.token;
                } else {
                    authJson.twitter_username = null;
                    authJson.twitter_token = null;
                }
            }
        }));
    }

    /**
     * Sends the screen view labelled "Settings" and "Social", then returns true.
     */
    @Override
    public boolean sendGAView() {
        sendGAView("Settings", "Social");
        return true;
    }
}

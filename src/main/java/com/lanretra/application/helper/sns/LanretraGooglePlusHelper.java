/*
 * Runs Google+ sign-in and account linking on top of the wrapper, whose callbacks report each
 * outcome back to this helper. connect and signIn both start the wrapper's sign-in and differ only
 * in the mSigning flag. When onConnected fires, the user data is saved to preferences and the flag
 * chooses between signing in to the API and sending ConnectToGooglePlusRequest. Results reach the
 * listener set by the last connect or signIn through the base class raise methods.
 */
package com.lanretra.application.helper.sns;

import android.app.Activity;
import android.content.Intent;

import com.android.volley.VolleyError;
import com.lanretra.android.R;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.service.ILanretraService;
import com.lanretra.application.service.LanretraService;
import com.lanretra.framework.GooglePlusWrapper;
import com.lanretra.framework.GooglePlusWrapper.OnGooglePlusConnectionListener;
import com.lanretra.framework.GooglePlusWrapper.UserInfo;
import com.lanretra.framework.SnsConnectListener;
import com.lanretra.framework.network.APIResponseHandler;

public class LanretraGooglePlusHelper extends LanretraSNSHelper implements OnGooglePlusConnectionListener {
    private GooglePlusWrapper mGooglePlusWrapper;
    /**
     * True only between signIn and the next onConnected. connect clears it, so a later onConnected
     * links the account instead of signing in.
     */
    private boolean mSigning = false;

    public LanretraGooglePlusHelper(Activity activity) {
        super(activity);

        mGooglePlusWrapper = new GooglePlusWrapper(activity);
        mGooglePlusWrapper.setOnGooglePlusConnectionListener(this);
    }

    private void connectToGooglePlus() {
        ILanretraService service = LanretraService.getLanretraService();
        // With no service the method returns and no callback is raised on the listener.
        if (service == null)
            return;

        service.request(ConnectToGooglePlusRequest.newRequest(mActivity, new APIResponseHandler() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A 409 status is reported as an email conflict with the Google+ name, email and
                // id. Any other failure, including one with no network response, becomes the
                // generic retry error.
                if (error.networkResponse != null && error.networkResponse.statusCode == 409) {
                    raiseOnConnectEmailConflict(getUserName(), getUserEmail(), getUserId());
                } else {
                    raiseOnConnectError(mActivity.getString(R.string.login_server_connection_failed), mActivity.getString(R.string.please_retry_connecting));
                }
            }

            @Override
            public void onResponse(Object response) {
                // On success, the token and original name are kept in instance data before the
                // listener is told.
                LanretraInstanceData.setGooglePlusToken(mGooglePlusWrapper.getToken());
                LanretraInstanceData.setGooglePlusUserName(mGooglePlusWrapper.getOriginalName());
                raiseOnConnectFinish(getUserName(), getUserEmail());
            }
        }));
    }

    private void signInToGooglePlus() {
        signInToAPIServer();
    }

    @Override
    protected String getOriginalUserName() {
        return mGooglePlusWrapper.getOriginalName();
    }

    @Override
    protected String getSnsType() {
        return "google_plus";
    }

    @Override
    public void connect(SnsConnectListener listener) {
        setSnsConnectListener(listener);
        mSigning = false;
        mGooglePlusWrapper.signIn();
        raiseOnConnectStart();
    }

    @Override
    protected String getUserEmail() {
        return mGooglePlusWrapper.getUserEmail();
    }

    @Override
    protected String getUserId() {
        return mGooglePlusWrapper.getUserId();
    }

    @Override
    protected String getUserName() {
        return mGooglePlusWrapper.getUserName();
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return mGooglePlusWrapper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCanceled() {
        raiseOnConnectCancel();
    }

    @Override
    public void onConnectFailed() {
        raiseOnConnectError(mActivity.getString(R.string.login_server_connection_failed), mActivity.getString(R.string.please_retry_connecting));
    }

    @Override
    public void onConnected(UserInfo userInfo) {
        LanretraPreference.setGpUID(mActivity, userInfo.uid);
        LanretraPreference.setGpName(mActivity, userInfo.userName);
        LanretraPreference.setGpEmail(mActivity, userInfo.userEmail);
        LanretraPreference.setGpToken(mActivity, userInfo.token);

        // Preferences are written before either path because ConnectToGooglePlusRequest reads the
        // uid, token and name from them. The flag is then reset, so the next callback defaults to
        // linking.
        if (mSigning) {
            signInToGooglePlus();
        } else {
            connectToGooglePlus();
        }

        mSigning = false;
    }

    @Override
    public void onDisconnected() {
        // A disconnect is reported as an error with a null title and message.
        raiseOnConnectError(null, null);
    }

    @Override
    public void signIn(SnsConnectListener listener) {
        setSnsConnectListener(listener);
        mSigning = true;
        mGooglePlusWrapper.signIn();
        raiseOnConnectStart();
    }

}

/*
 * Twitter version of the SNS helper: signIn and connect both start the Twitter OAuth flow through
 * TwitterWrapper and differ only in the mSignIn flag. When the wrapper reports success through
 * onConnected, the token, user id and name are saved to preferences, and the flag chooses the
 * server step. That step is either the base class sign-in or linking the account to the current
 * user. Failure and cancel from the wrapper are passed on to the listener.
 */
package com.lanretra.application.helper.sns;

import android.support.v4.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.lanretra.android.R;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.service.ILanretraService;
import com.lanretra.application.service.LanretraService;
import com.lanretra.framework.SnsConnectListener;
import com.lanretra.framework.TwitterWrapper;
import com.lanretra.framework.network.APIResponseHandler;

import twitter4j.auth.AccessToken;

public class LanretraTwitterHelper extends LanretraSNSHelper implements
		TwitterWrapper.OnTwitterConnectionListener {
	private TwitterWrapper mTwitterWrapper;

	/**
	 * True for signIn and false for connect; onConnected is the only reader, so it is set before
	 * the wrapper's flow starts.
	 */
	private boolean mSignIn;

	public LanretraTwitterHelper(final FragmentActivity activity) {
		super(activity);
		mTwitterWrapper = new TwitterWrapper(activity);
		// Registers this helper for the wrapper's onConnected, onConnectFailed and onCanceled
		// callbacks.
		mTwitterWrapper.setOnTwitterConnectionListener(this);
	}

	@Override
	public void signIn(SnsConnectListener listener) {
		setSnsConnectListener(listener);
		mSignIn = true;
		// Start is raised after the listener is stored, otherwise the event would go to the
		// previous listener or nowhere.
		raiseOnConnectStart();
		mTwitterWrapper.connect(mActivity.getString(R.string.twitter_api_comsumer_key), mActivity.getString(R.string.twitter_api_comsumer_secret));
	}

	@Override
	public void connect(SnsConnectListener listener) {
		setSnsConnectListener(listener);
		mSignIn = false;
		raiseOnConnectStart();
		mTwitterWrapper.connect(mActivity.getString(R.string.twitter_api_comsumer_key), mActivity.getString(R.string.twitter_api_comsumer_secret));
	}

	@Override
	public void onConnected(AccessToken token) {
		// Values are read from the wrapper rather than from the token argument, and are stored
		// before either server call, whatever that call returns.
		LanretraPreference.setTwitterToken(mActivity, mTwitterWrapper.getToken());
		LanretraPreference.setTwitterUid(mActivity, mTwitterWrapper.getUserId());
		LanretraPreference.setTwitterUsername(mActivity, mTwitterWrapper.getUsername());
		if (mSignIn) {
			signInToAPIServer();
		} else {
			connectToAPIServer();
		}
	}

	@Override
	public void onConnectFailed() {
		raiseOnConnectError(mActivity.getString(R.string.login_server_connection_failed), mActivity.getString(R.string.please_retry_connecting));
	}

	@Override
	public void onCanceled() {
		raiseOnConnectCancel();
	}

	@Override
	protected String getSnsType() {
		return "twitter";
	}

	@Override
	protected String getUserId() {
		return mTwitterWrapper.getUserId();
	}

	@Override
	protected String getUserName() {
		return mTwitterWrapper.getUsername();
	}
	
	@Override
	protected String getOriginalUserName() {
		return mTwitterWrapper.getUsername();
	}

	@Override
	protected String getUserEmail() {
		// No e-mail comes from Twitter here; this empty string is sent in the sign-in request and
		// in every callback.
		return "";
	}
	
	/**
	 * Links the Twitter account to the current user; on success the token and name are also kept
	 * in LanretraInstanceData.
	 */
	private void connectToAPIServer() {
		ILanretraService service = LanretraService.getLanretraService();
		if (service == null) {
			return;
		}
		service.request(ConnectToTwitterRequest.newRequest(mActivity, new APIResponseHandler() {
			@Override
			public void onResponse(Object result) {
				LanretraInstanceData.setTwitterToken(mTwitterWrapper.getToken());
				LanretraInstanceData.setTwitterUserName(mTwitterWrapper.getUsername());
				raiseOnConnectFinish(getUserName(), getUserEmail());
			}
			
			@Override
			public void onErrorResponse(VolleyError error) {
				// Only 409 is singled out: a missing response or any other status, e.g. 404 or
				// 500, gives the generic retry error, while the base sign-in path maps other 4xx
				// codes to a sign-up request.
				if (error.networkResponse != null && error.networkResponse.statusCode == 409) {
					raiseOnConnectEmailConflict(getUserName(), getUserEmail(), getUserId());
				} else {
					raiseOnConnectError(mActivity.getString(R.string.login_server_connection_failed), mActivity.getString(R.string.please_retry_connecting));
				}
			}
		}));
	}
}

/*
 * Signs a user in with Google+ through a PlusClient built on the given activity, and reports the
 * outcome to one listener. signIn starts a connection through signOutAndConnect, or replays a
 * stored resolvable failure; resolution screens return through onActivityResult, which the host
 * activity must forward. On connect, the profile id, display name and account name go into a
 * UserInfo, an OAuth token is fetched on a worker thread, and the listener is told on the main
 * thread. The flags mConnecting and mNeedToSignOutAfterConnected are shared across these callbacks
 * and decide whether a failure is reported and whether a connect is followed by a sign-out and
 * reconnect.
 */
package com.lanretra.framework;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;
import com.lanretra.application.sign.SignValidator;

import java.io.IOException;

public class GooglePlusWrapper implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	public static interface OnGooglePlusConnectionListener {
		public void onCanceled();
		public void onConnectFailed();
		public void onConnected(UserInfo userInfo);
		public void onDisconnected();
	}

	public static class UserInfo {
		public String uid;
		public String userName;
		public String token;
		public String userEmail;
	}
	
	/**
	 * Used both as the client scope and, prefixed with "oauth2:", as the scope string for the
	 * token request.
	 */
	public static final String SCOPE = "https://www.googleapis.com/auth/plus.me";
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	
	private Activity mActivity;
	private PlusClient mPlusClient;
	private OnGooglePlusConnectionListener mOnGooglePlusConnectionListener;
	private UserInfo mUserInfo;
	private ConnectionResult mConnectionResult;
	/**
	 * True from signIn until the flow is reported as connected, failed or canceled;
	 * onConnectionFailed reports nothing while it is false.
	 */
	private boolean mConnecting = false;
	private Handler mHandler;
	/**
	 * When true, the next connected callback calls signOutAndConnect again instead of notifying
	 * the listener.
	 */
	private boolean mNeedToSignOutAfterConnected = false;
	
	public GooglePlusWrapper(Activity activity) {
		mActivity = activity;
		// Bound to the main looper so that results from the token thread reach the listener on the
		// UI thread.
		mHandler = new Handler(Looper.getMainLooper());
		mPlusClient = new PlusClient.Builder(activity, this, this).setScopes(SCOPE).build();
	}
	
	private void raiseOnCanceled() {
		if (mOnGooglePlusConnectionListener != null) {
			mOnGooglePlusConnectionListener.onCanceled();
		}
	}
	
	private void raiseOnConnectFailed() {
		if (mOnGooglePlusConnectionListener != null) {
			mOnGooglePlusConnectionListener.onConnectFailed();
		}
	}
	
	private void raiseOnConnected() {
		if (mOnGooglePlusConnectionListener != null) {
			mOnGooglePlusConnectionListener.onConnected(mUserInfo);
		}
	}
	
	private void raiseOnConnectedOnUIThread() {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (mNeedToSignOutAfterConnected) {
					signOutAndConnect();
				} else {
					raiseOnConnected();
					mConnecting = false;
				}
			}
		});
	}
	
	private void raiseOnDisconnected() {
		if (mOnGooglePlusConnectionListener != null) {
			mOnGooglePlusConnectionListener.onDisconnected();
		}
	}
	
	/**
	 * These getters read mUserInfo, which stays null until the first successful onConnected, so
	 * they are only usable after onConnected has been reported.
	 */
	public String getOriginalName() {
		return mUserInfo.userName;
	}

	public String getToken() {
		return mUserInfo.token;
	}

	public String getUserEmail() {
		return mUserInfo.userEmail;
	}

	public String getUserId() {
		return mUserInfo.uid;
	}

	public String getUserName() {
		return SignValidator.getValidUserName(mUserInfo.userName);
	}

	/**
	 * Returns true only for a successful resolution, which clears the stored failure and
	 * reconnects; a canceled resolution raises onCanceled but still returns false.
	 */
	public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		
		boolean processed = false;
		
		if (requestCode == REQUEST_CODE_RESOLVE_ERR) {
			
			if (resultCode == Activity.RESULT_OK) {
				mConnectionResult = null;
				mPlusClient.connect();
				processed = true;
				
			} else {
				// Fail
				mConnecting = false;
				raiseOnCanceled();
			}
		}
		
		return processed;
	}

	@Override
	public void onConnected(final Bundle arg0) {

		// A null profile raises onConnectFailed and leaves mConnecting unchanged.
		final Person plusUser = mPlusClient.getCurrentPerson();
		if (plusUser == null) {
			raiseOnConnectFailed();
			return;
		}

		mUserInfo = new UserInfo();
		mUserInfo.uid = plusUser.getId();
		mUserInfo.userName = plusUser.getDisplayName();
		mUserInfo.userEmail = mPlusClient.getAccountName();

		// GoogleAuthUtil.getToken blocks on the network, so it runs off the main thread; if it
		// throws, token stays null and the finally block still reports the connection.
		new Thread() {
			@Override
			public void run() {
				try {
					mUserInfo.token = GoogleAuthUtil.getToken(mActivity, mPlusClient.getAccountName(), "oauth2:" + SCOPE);
					
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (GoogleAuthException e2) {
					e2.printStackTrace();
				} finally {
					raiseOnConnectedOnUIThread();
				}
			}
		}.start();
	}

	@Override
	public void onConnectionFailed(final ConnectionResult result) {
		if (mConnecting && result.hasResolution()) {
			// Show the custom error dialog
			try {
				// Cleared so that the connect after the user resolves the problem is reported
				// directly rather than triggering another sign-out.
				mNeedToSignOutAfterConnected = false;
				result.startResolutionForResult(mActivity, REQUEST_CODE_RESOLVE_ERR);
			} catch (SendIntentException e) {
				// Try connecting again
				mPlusClient.connect();
			}
		} else if (mConnecting) {
			mConnecting = false;
			raiseOnConnectFailed();
		}
		// Only a failure with a resolution is kept; without one the next signIn connects afresh.
		mConnectionResult = result.hasResolution() ? result : null;
	}

	@Override
	public void onDisconnected() {
		raiseOnDisconnected();
	}

	public void setOnGooglePlusConnectionListener(final OnGooglePlusConnectionListener listener) {
		mOnGooglePlusConnectionListener = listener;
	}

	public void signIn() {
		if (mConnectionResult == null) {
			mConnecting = true;
			signOutAndConnect();
		} else {
			try {
				mConnectionResult.startResolutionForResult(mActivity, REQUEST_CODE_RESOLVE_ERR);
			} catch (SendIntentException e) {
				// Try connecting again
				mConnectionResult = null;
				mPlusClient.connect();
			}
		}
	}

	public void signOutAndConnect() {
		
		// Trace from a disconnected client: the flag is set and connect runs; the posted connected
		// callback sees the flag and calls back in, now connected, so the default account is
		// cleared, the client disconnects, and it reconnects with the flag off, after which the
		// listener is told.
		if (mPlusClient.isConnected()) {
			mNeedToSignOutAfterConnected = false;
			mPlusClient.clearDefaultAccount();
			mPlusClient.disconnect();
		} else {
			mNeedToSignOutAfterConnected = true;
		}
		
		mPlusClient.connect();
	}
}

/*
 * Base for social-network sign-in helpers: a subclass runs its provider's login in signIn or
 * connect, supplies account fields through the abstract getters, and reports progress through the
 * raise methods. Each raise method forwards to the one listener stored by setSnsConnectListener
 * and does nothing while none is set. signInToAPIServer sends the account to the app server and
 * turns the reply into a single callback: finish, e-mail conflict, sign-up request or error.
 */
package com.lanretra.application.helper.sns;

import android.app.Activity;
import android.content.Intent;

import com.android.volley.VolleyError;
import com.lanretra.android.R;
import com.lanretra.application.json.AuthJson;
import com.lanretra.application.service.ILanretraService;
import com.lanretra.application.service.LanretraService;
import com.lanretra.framework.SnsConnectListener;
import com.lanretra.framework.network.APIResponseHandler;

public abstract class LanretraSNSHelper {
	protected Activity mActivity;

	/**
	 * Shared by all raise methods and replaced by each setSnsConnectListener call, so only the
	 * latest listener hears events.
	 */
	private SnsConnectListener mSnsConnectListener;

	LanretraSNSHelper(Activity activity) {
		mActivity = activity;
	}

	protected abstract String getSnsType();

	protected abstract String getUserId();

	protected abstract String getUserName();
	
	protected abstract String getOriginalUserName();

	protected abstract String getUserEmail();

	public abstract void signIn(SnsConnectListener mListener);
	
	public abstract void connect(SnsConnectListener mListener);

	protected void raiseOnConnectError(String title, String message) {
		if (mSnsConnectListener != null) {
			mSnsConnectListener.onConnectError(title, message);
		}
	}

	protected void raiseOnConnectCancel() {
		if (mSnsConnectListener != null) {
			mSnsConnectListener.onConnectCancel();
		}
	}

	protected void raiseOnConnectProcess() {
		if (mSnsConnectListener != null) {
			mSnsConnectListener.onConnectProcess();
		}
	}
	
	protected void raiseOnConnectStart() {
		if (mSnsConnectListener != null) {
			mSnsConnectListener.onConnectStart();
		}
	}

	/**
	 * The type from getSnsType is passed first, so listeners can tell which provider finished.
	 */
	protected void raiseOnConnectFinish(String username, String email) {
		if (mSnsConnectListener != null) {
			mSnsConnectListener.onConnectFinish(getSnsType(), username, email);
		}
	}

	protected void raiseOnSignUpRequest(String username, String email) {
		if (mSnsConnectListener != null) {
			 mSnsConnectListener.onSignUpRequest(getSnsType(), username, email);
		}
	}

	protected void raiseOnConnectEmailConflict(String username, String email,
			String uid) {
		if (mSnsConnectListener != null) {
			mSnsConnectListener.onConnectEmailConflict(getSnsType(), username, email, uid);
		}
	}

	public void setSnsConnectListener(SnsConnectListener snsConnectListener) {
		mSnsConnectListener = snsConnectListener;
	}
	
	/**
	 * The default returns false without reading the result; subclasses may override it.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	protected void signInToAPIServer() {
		ILanretraService service = LanretraService.getLanretraService();
		// With no service instance the method returns without sending a request or calling the
		// listener.
		if (service == null) {
			return;
		}
		service.request(SnsSignInRequest.newRequest(mActivity, getSnsType(),
				getUserEmail(), getUserId(), new APIResponseHandler<AuthJson>() {
					@Override
					public void onResponse(final AuthJson result) {
						raiseOnConnectFinish(getUserName(), getUserEmail());
					}

					@Override
					public void onErrorResponse(final VolleyError error) {
						super.onErrorResponse(error);
						final String username = getUserName();
						// A missing HTTP response, such as after a timeout or an unreachable host,
						// is reported as a connection failure the user can retry.
						if (error.networkResponse == null) {
							raiseOnConnectError(mActivity.getString(R.string.login_server_connection_failed), mActivity.getString(R.string.please_retry_connecting));
							return;
						}
						int status = error.networkResponse.statusCode;
						// 409 is tested before the 4xx range because it lies inside it: 409 raises
						// the e-mail conflict, while 401 or 404 falls through to a sign-up
						// request.
						if (status == 409) {
							raiseOnConnectEmailConflict(username, getUserEmail(), getUserId());
						} else  if (status >= 400 && status < 500) {
							raiseOnSignUpRequest(username, getUserEmail());
						} else if (status == 503) {
							raiseOnConnectError(mActivity.getString(R.string.system_maintenance_title), mActivity.getString(R.string.system_maintenance_message));
						} else {
							raiseOnConnectError(mActivity.getString(R.string.login_server_connection_failed), mActivity.getString(R.string.please_retry_connecting));
						}
					}

				}));
	}
}

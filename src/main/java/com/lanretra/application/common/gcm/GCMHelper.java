/*
 * Registers and unregisters the device for cloud messaging on a background handler. Registration
 * asks the messaging service for an ID, compares it with the one saved in preferences, and sends
 * only a changed, non-empty ID to the server; the saved ID is updated once the server responds. IO
 * failures re-post the same runnable after two seconds, up to five attempts in all. Unregistering
 * clears the saved ID and tells the server, but only when a user is signed in.
 */
package com.lanretra.application.common.gcm;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lanretra.android.R;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraPreference;
import com.lanretra.application.notification.RegisterMobileKeyRequest;
import com.lanretra.application.service.LanretraService;
import com.lanretra.custom_view.LanretraToast;
import com.lanretra.framework.BackgroundHandler;
import com.lanretra.framework.CrashHelper;
import com.lanretra.framework.LanretraLog;
import com.lanretra.framework.WeakRunnable;
import com.lanretra.framework.network.APIResponseHandler;

import java.io.IOException;

public class GCMHelper {
	private final static String TAG = "GCMHelper";

	private GCMHelper() {
	}

	/**
	 * Picks the app ID resource by connected server index; servers 2 and 3 share one ID, and any
	 * other index or a null context gives null.
	 */
	public static String getGCMAppID(Context context) {
		if (context == null) {
			return null;
		}
		switch (LanretraPreference.getConnectedServer(context)) {
		case 0:
			return context.getString(R.string.gcm_app_id_balmbees);
		case 1:
			return context.getString(R.string.gcm_app_id_lanretra);
		case 2:
		case 3:
			return context.getString(R.string.gcm_app_id_fantagram);
		}
		return null;
	}

	/**
	 * The sender ID passed to register is the same value as the app ID.
	 */
	public static String getSenderID(Context context) {
		return getGCMAppID(context);
	}

	public static void registerGCM(Context context) {
		// The application context is passed rather than the caller's, so the posted work does not
		// refer to an activity or service.
		BackgroundHandler.post(new RegisterRunnable(context
				.getApplicationContext(), 0) {

			@Override
			protected void retry(int retryCount, IOException exception) {
				// The count starts at 0 and is pre-incremented before this call, so failures with
				// counts 1 to 4 re-post this same instance and the fifth stops.
				if (retryCount < 5) {
					BackgroundHandler.postDelayed(this, 2 * 1000);
				}
			}
		});
	}

	private static abstract class RegisterRunnable extends
			WeakRunnable<Context> {
		private int mRetryCount = 0;

		public RegisterRunnable(Context context, int retryCount) {
			super(context);
			mRetryCount = retryCount;
		}

		/**
		 * True only for a non-empty ID that differs from the saved one; a fresh ID with nothing
		 * saved returns true.
		 */
		private boolean haveToRegisterGCM(Context context, String registerID) {
			String previousRegisterID = LanretraPreference
					.getGCMRegisterID(context);
			if (TextUtils.isEmpty(registerID)
					|| registerID.equals(previousRegisterID)) {
				return false;
			}
			return true;
		}

		private void requestRegisterGcmId(Context context, final String newGcmId) {
			String username = LanretraInstanceData
					.getCurrentUsername(context);
			// With no signed-in user nothing is sent and the ID is not saved, so the next
			// registration sees it as changed again.
			if (TextUtils.isEmpty(username)) {
				return;
			}
			LanretraService
					.getLanretraService()
					.request(
							RegisterMobileKeyRequest
									.newRegisterRequest(context, username,
											newGcmId,
											new APIResponseHandler<Object>(
													context) {
												@Override
												public void onResponse(
														Object response) {
													Context context = getContext();
													if (context != null) {
														// The ID is saved only after the server responds, so
														// a failed request leaves the old value and a later
														// run tries again.
														LanretraPreference
																.setGCMRegisterID(
																		context,
																		newGcmId);
														if (LanretraLog.DEBUG) {
															LanretraToast
																	.show(context,
																			"GCM REGISTERED");
														}
													}
													super.onResponse(response);
												}
											}));
		}

		protected abstract void retry(int retryCount, IOException exception);

		@Override
		public void run(Context context) {
			final GoogleCloudMessaging gcm;
			try {
				gcm = GoogleCloudMessaging.getInstance(context);
				// register is a blocking network call, which is why this runs on the background
				// handler.
				String gcmID = gcm.register(getSenderID(context));
				LanretraLog.LogDebug(TAG, gcmID);
				if (haveToRegisterGCM(context, gcmID)) {
					if (LanretraLog.DEBUG) {
						LanretraToast.show(context, "GCM REGISTERED");
					}
					requestRegisterGcmId(context, gcmID);
				} else {
					LanretraLog.LogError(TAG, String.format("gcm id was not changed"));
				}
			} catch (IOException exception) {
				if (LanretraLog.DEBUG) {
					LanretraToast.show(context, "GCM REGISTERED FAILED");
				}
				// Incrementing the field here lets the re-posted instance carry the new count into
				// its next failure.
				retry(++mRetryCount, exception);
			} catch (UnsupportedOperationException exception) {
				// Unsupported devices are logged and not retried.
				CrashHelper.Log.e(TAG, "GCM is not supported", exception);
			}
		}
	}

	public static void unregisterGCM(Context context) {
		BackgroundHandler.post(new WeakRunnable<Context>(
				context.getApplicationContext()) {
			private void requestUnregisterGcmId(Context context) {
				String username = LanretraInstanceData
						.getCurrentUsername(context);
				if (TextUtils.isEmpty(username)) {
					return;
				}
				// Clearing before the server call means a later registerGCM treats any ID as new.
				LanretraPreference.clearGCMID(context);
				LanretraService.getLanretraService().request(
						RegisterMobileKeyRequest.newUnregisterRequest(context,
								username));
			}

			@Override
			public void run(Context context) {
				final GoogleCloudMessaging gcm;
				// On either failure the server call is not made and the saved ID stays as it was.
				try {
					gcm = GoogleCloudMessaging.getInstance(context);
					gcm.unregister();
					requestUnregisterGcmId(context);
				} catch (UnsupportedOperationException exception) {
				} catch (IOException exception) {

				}

			}
		});
	}
}

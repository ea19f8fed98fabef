/*
 * Runs the one-time startup check of the signed-in user: it reads the stored credentials, sends an
 * auth request through the given service and reports the result to a listener. initLanretra always
 * reports start first. It then either reports success at once because the shared sIsInitialized
 * flag is set, or hands off to initUser. A 503 maps to MAINTENANCE, a 403 signs out and maps to
 * NOT_SIGNED, and any other error maps to DEFAULT with a toast; missing credentials give
 * NOT_SIGNED without a request. Result callbacks are posted to the main-thread handler, and
 * releaseLanretra clears the flag so the next call goes to the network again.
 */
package com.lanretra.application.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.lanretra.android.R;
import com.lanretra.application.common.network.AuthRequest;
import com.lanretra.application.common.network.LanretraErrorResponse;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.events.activity_events.SignoutEvent;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.application.json.AuthJson;
import com.lanretra.application.service.ILanretraService;
import com.lanretra.custom_view.LanretraToast;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

import java.lang.ref.WeakReference;

public class LanretraInitializer {

    public interface OnLanretraInitializedListener {
        public void onLanretraStartInitializing();

        public void onLanretraInitialized();

        public void onLanretraFailToInitialized(InitFailType failType);
    }

    /**
     * Process-wide flag; once true, later initLanretra calls skip the network until releaseLanretra
     * resets it.
     */
    public static boolean sIsInitialized = false;
    /**
     * Main-looper handler through which every asynchronous listener callback reaches the UI
     * thread.
     */
    public static Handler sHandler = new Handler(Looper.getMainLooper());

    public enum InitFailType {
        MAINTENANCE, NOT_SIGNED, DEFAULT
    }

    private static boolean hasUserAuth(Context context) {
        // Both a stored user object and a non-empty username are required; either one alone counts
        // as signed out.
        AuthJson cu = LanretraInstanceData.getCurrentUser(context);
        String username = LanretraInstanceData.getCurrentUsername(context);
        if (cu != null && !TextUtils.isEmpty(username)) {
            return true;
        }
        return false;
    }

    private static void initUser(final Context context, final ILanretraService vs,
                                 final OnLanretraInitializedListener listener) {

        // The context is held weakly so the pending request does not keep it reachable; the metric
        // and toast steps skip their work once it has been collected.
        final WeakReference weakReference = new WeakReference(context);
        // Start timestamp; on success the elapsed milliseconds since initUser began are sent as
        // the initialization timing.
        final long comsumingTime = System.currentTimeMillis();
        if (hasUserAuth(context)) {
            vs.request(AuthRequest.newRequest(context, new APIResponseHandler<AuthJson>() {

                private void sendGATiming() {
                    long total = System.currentTimeMillis() - comsumingTime;
                    LanretraGoogleAnalyticsHelper.sendTimingInitialize(total);
                }

                private void updateCustomMetrics() {
                    Context value = (Context) weakReference.get();
                    if (value != null) {
                        LanretraGoogleAnalyticsHelper.updateCustomMetric(value);
                    }

                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    final NetworkResponse response = error.networkResponse;
                    // A null networkResponse, meaning no HTTP reply, skips both status checks and
                    // takes the default branch.
                    if (response != null && response.statusCode == 503) {
                        sHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                listener.onLanretraFailToInitialized(InitFailType.MAINTENANCE);
                            }
                        });
                    } else if (response != null && response.statusCode == 403) {
                        sHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // The sign-out event goes out on the bus before the listener hears
                                // NOT_SIGNED.
                                LanretraEventBus.getInstance().post(new SignoutEvent());
                                listener.onLanretraFailToInitialized(InitFailType.NOT_SIGNED);
                            }
                        });
                    } else {
                        final LanretraErrorResponse errorResponse = LanretraErrorResponse.parse(response);

                        // Fall back to a default message when the error carries none.
                        sHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // The listener is told first; the toast follows only if the
                                // context is still alive, showing the server message or, when that
                                // is null, the fail_to_connect_a_server string.
                                listener.onLanretraFailToInitialized(InitFailType.DEFAULT);
                                Context value = (Context) weakReference.get();
                                if (value != null) {

                                    String message = errorResponse.getMessage();
                                    if (message == null) {
                                        message = value.getString(R.string.fail_to_connect_a_server);
                                    }
                                    LanretraToast.showLong(value, message);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onResponse(AuthJson response) {
                    super.onResponse(response);
                    // Marked initialized before the listener is posted, so a reentrant initLanretra
                    // call returns at once.
                    sIsInitialized = true;
                    // Timing and metrics run inside the response callback itself, before the
                    // listener's success callback runs on the main thread.
                    sendGATiming();
                    updateCustomMetrics();


                    sHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            listener.onLanretraInitialized();
                        }
                    });
                }
            }));
        } else {
            // Posted rather than called directly so the listener always sees
            // onLanretraStartInitializing first and gets the result asynchronously.
            sHandler.post(new Runnable() {
                public void run() {
                    listener.onLanretraFailToInitialized(InitFailType.NOT_SIGNED);
                }
            });
        }
    }

    public static void initLanretra(Context context, ILanretraService vs,
                                  OnLanretraInitializedListener listener) {
        // Called synchronously; when already initialized, onLanretraInitialized follows on the same
        // thread without posting.
        listener.onLanretraStartInitializing();
        if (sIsInitialized) {
            listener.onLanretraInitialized();
            return;
        }

        // There is no check for a request already in flight, so two calls before success each send
        // their own auth request.
        initUser(context, vs, listener);
    }

    public static void releaseLanretra() {
        // Only the flag is reset; stored user data is left as it is.
        sIsInitialized = false;
    }
}

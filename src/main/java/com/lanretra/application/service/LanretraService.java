/*
 * Sends Volley requests to the shared queues when the device is online, and to a buffering proxy
 * when it is offline. getLanretraService checks connectivity on every call. Offline, it returns a
 * lazily created LanretraServicePendingProxy. Online, it releases any existing proxy and returns
 * the singleton. The request methods check connectivity again themselves. When offline they pass
 * the request to getLanretraService(), which returns the proxy unless connectivity came back in
 * between; in that case the call ends up on the real queue.
 */
package com.lanretra.application.service;

import com.android.volley.Request;
import com.lanretra.android.R;
import com.lanretra.application.LanretraApplication;
import com.lanretra.application.common.network.NetworkConnectionChecker;
import com.lanretra.application.events.activity_events.ShowErrorDialogEvent;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.LanretraVolley;

public class LanretraService implements ILanretraService {

    private static final String TAG = LanretraService.class.getSimpleName();
    private static ILanretraService sLanretraService;
    private static LanretraServicePendingProxy sLanretraServiceProxy;

    /**
     * Returns the checker's current state. When offline it also posts a ShowErrorDialogEvent
     * tagged "network error", and PendingProxyThread later posts the matching HideErrorDialogEvent
     * with the same tag. A single offline submission runs this check twice, once here and once
     * inside getLanretraService.
     */
    private static boolean checkNetworkConnection() {
        boolean isConnected = NetworkConnectionChecker.getInstance().isConnected();
        if (!isConnected) {
            LanretraEventBus.getInstance().post(new ShowErrorDialogEvent(null, LanretraApplication.getContext().getString(R.string.uh_oh_network_error_has_occured_nplease_check_your_connection_), "network error"));
        }
        return isConnected;
    }

    public static ILanretraService getLanretraService() {
        if (sLanretraService == null) {
            sLanretraService = new LanretraService();
        }
        if (!checkNetworkConnection()) {
            if (sLanretraServiceProxy == null) {
                sLanretraServiceProxy = new LanretraServicePendingProxy();
            }
            return sLanretraServiceProxy;
        } else {
            // Releasing only flags the proxy's thread, which keeps looping until both of its
            // queues are empty, so buffered requests are still sent after the proxy reference is
            // dropped.
            if (sLanretraServiceProxy != null) {
                sLanretraServiceProxy.release();
                sLanretraServiceProxy = null;
            }
            return sLanretraService;
        }
    }

    /**
     * Drops the singleton and cancels requests tagged "DefaultAPIRequest" on the main queue; the
     * next getLanretraService call builds a fresh instance.
     */
    public static void release() {
        sLanretraService = null;
        LanretraVolley.getQueue().cancelAll("DefaultAPIRequest");
    }

    @Override
    public void cancelRequest(Object tag) {
        if (tag == null) {
            return;
        }
        LanretraVolley.getQueue().cancelAll(tag);
    }

    @Override
    public void request(Request request) {
        // A null request is ignored rather than queued.
        if (request == null) {
            return;
        }
        boolean isConnected = checkNetworkConnection();
        if (isConnected) {
            LanretraVolley.getQueue().add(request);
        } else {
            getLanretraService().request(request);
        }
    }

    @Override
    public void request(Request request, boolean shouldRetry) {
        if (request == null) {
            return;
        }
        // Volley's RequestQueue.add decides between cache and network dispatch when the request is
        // added. Turning caching off only around the call therefore sends a retried request
        // straight to the network, and the flag is switched back on afterwards.
        if (shouldRetry) {
            request.setShouldCache(false);
        }
        request(request);
        if (shouldRetry) {
            request.setShouldCache(true);
        }
    }

    /**
     * Same routing as request(Request), but targets the home queue and has no retry variant.
     */
    @Override
    public void requestToHomeQueue(Request request) {
        if (request == null) {
            return;
        }
        boolean isConnected = checkNetworkConnection();
        if (isConnected) {
            LanretraVolley.getHomeQueue().add(request);
        } else {
            getLanretraService().requestToHomeQueue(request);
        }

    }
}

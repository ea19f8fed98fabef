package com.lanretra.framework.network;

import android.os.SystemClock;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpStack;
import com.lanretra.framework.LanretraLog;

/**
 * BasicNetwork that logs each request's method, URL, status and time under the network tag.
 */
public class RequestLoggingNetwork extends BasicNetwork {

    public RequestLoggingNetwork(HttpStack stack) {
        super(stack);
    }

    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        long start = SystemClock.elapsedRealtime();
        try {
            NetworkResponse response = super.performRequest(request);
            log(request, String.valueOf(response.statusCode), start);
            return response;
        } catch (VolleyError error) {
            String status = error.networkResponse != null
                    ? String.valueOf(error.networkResponse.statusCode) : error.getClass().getSimpleName();
            log(request, status, start);
            throw error;
        }
    }

    private static void log(Request<?> request, String status, long start) {
        LanretraLog.LogDebug(LanretraLog.NETWORK_TAG, request.getMethod() + " " + request.getUrl() + " -> "
                + status + " (" + (SystemClock.elapsedRealtime() - start) + " ms)");
    }
}

package com.lanretra.framework;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Analytics tracker. The analytics service itself is not part of the app: every hit is written to
 * the device log with the tracker id, app fields and custom values it would carry.
 */
public class GoogleAnalyticsWrapper {

    private static final String TAG = "GoogleAnalytics";

    private static String sTrackingId;
    private static String sAppName;
    private static String sAppVersion;
    private static String sAppInstallerId;
    private static final Map<Integer, Long> sCustomMetrics = new TreeMap<Integer, Long>();
    private static final Map<Integer, String> sCustomDimensions = new TreeMap<Integer, String>();
    private static int sPendingHits;

    public static synchronized void initTracker(Context context, String trackingId) {
        sTrackingId = trackingId;
    }

    public static synchronized void setAppName(Context context, String appName) {
        sAppName = appName;
    }

    public static synchronized void setAppVersion(Context context, String appVersion) {
        sAppVersion = appVersion;
    }

    public static synchronized void setAppInstallerId(Context context, String installerId) {
        sAppInstallerId = installerId;
    }

    /**
     * Sent with every following hit.
     */
    public static synchronized void setCustomMetric(Context context, int index, long value) {
        sCustomMetrics.put(index, value);
    }

    public static synchronized void setCustomDimension(Context context, int index, String value) {
        sCustomDimensions.put(index, value);
    }

    public static void sendEvent(Context context, String category, String action, String label, Long value) {
        send("event", category + " / " + action + " / " + label + (value != null ? " / " + value : ""));
    }

    public static void sendView(Context context, String viewName) {
        send("appview", viewName);
    }

    public static void sendTiming(Context context, String category, long intervalMillis, String name, String label) {
        send("timing", category + " / " + intervalMillis + " ms / " + name + (label != null ? " / " + label : ""));
    }

    /**
     * Hits are written as they are sent; this reports how many went out since the last dispatch.
     */
    public static synchronized void dispatch() {
        Log.i(TAG, "dispatch: " + sPendingHits + " hits");
        sPendingHits = 0;
    }

    private static synchronized void send(String type, String description) {
        sPendingHits++;
        Log.i(TAG, type + " [" + sTrackingId + " " + sAppName + " " + sAppVersion + " " + sAppInstallerId
                + " metrics " + sCustomMetrics + " dimensions " + sCustomDimensions + "] " + description);
    }
}

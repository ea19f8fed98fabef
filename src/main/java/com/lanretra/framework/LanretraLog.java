/*
 * Static logging and timing helpers that write to the Android log only while the mutable DEBUG
 * flag is set; with DEBUG false every method here does nothing. The log methods use TAG unless a
 * tag is given, and timers are kept by name in one shared map.
 */
package com.lanretra.framework;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class LanretraLog {

    public static final String NETWORK_TAG = "LanretraNetwork";

    public static final String TAG = "Lanretra";

    public static boolean DEBUG = false;
    public static boolean TEST = false;

    public static final boolean GOOGLE_TOAST = false;

    public static void LogDebug(String text) {
        if (DEBUG) {
            // Concatenating with an empty string turns a null text into the literal "null" instead
            // of passing null to Log.
            Log.d(TAG, "" + text);
        }
    }

    public static void LogDebug(String tag, String text) {
        if (DEBUG) {
            Log.d(tag, "" + text);
        }
    }

    public static void LogError(String text) {
        if (DEBUG) {
            Log.e(TAG, "" + text);
        }
    }

    public static void LogError(String tag, String text) {
        if (DEBUG) {
            Log.e(tag, "" + text);
        }
    }

    public static void LogInfo(String text) {
        if (DEBUG) {
            Log.i(TAG, "" + text);
        }
    }

    public static void LogInfo(String tag, String text) {
        if (DEBUG) {
            Log.i(tag, "" + text);
        }
    }

    private static final Map<String, Long> sTimerMap = new HashMap<String, Long>();

    public static void startTimer(String name) {
        if (DEBUG) {
            long timestamp = System.currentTimeMillis();
            sTimerMap.put(name, timestamp);
        }
    }

    public static void stopTimer(String name) {
        if (DEBUG) {
            long endTime = System.currentTimeMillis();
            if (sTimerMap.containsKey(name)) {
                long duration = endTime - sTimerMap.get(name);
                Log.e(TAG, "[" + name + "] --- " + duration + " ms");
            }
            // The end time is stored back under the name, so the next stopTimer measures from this
            // stop: start at 1000 and stop at 1250 logs 250 ms, and a further stop at 1400 logs
            // 150 ms.
            sTimerMap.put(name, endTime);
        }
    }
}

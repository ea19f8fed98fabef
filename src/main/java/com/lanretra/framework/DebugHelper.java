package com.lanretra.framework;

import android.util.Log;

public class DebugHelper {

    /**
     * Logs the caller's stack trace in debug builds, to find where an unexpected call came from.
     */
    public static void printStackTrace() {
        if (LanretraLog.DEBUG) {
            // The Throwable is only built to capture the stack and is never thrown.
            Log.d(LanretraLog.TAG, Log.getStackTraceString(new Throwable("Stack trace")));
        }
    }
}

package com.lanretra.framework;

import android.content.Context;

/**
 * Crash reporting. The reporting service is not part of the app: crashes, handled exceptions and
 * the breadcrumbs of CrashHelper.Log go to the device log.
 */
public class CrashHelper {

    private static final String TAG = "CrashHelper";

    /**
     * Logs every uncaught exception before the previous handler gets it.
     */
    public static void start(Context context) {
        // The previous handler is kept, so the platform's usual crash handling still runs after
        // the log.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                android.util.Log.e(TAG, "Crash in thread " + thread.getName(), e);
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
    }

    /**
     * Reports an exception that was caught and survived.
     */
    public static void s(Throwable e) {
        android.util.Log.e(TAG, "Handled exception", e);
    }

    /**
     * Log lines that also count as breadcrumbs for crash reports.
     */
    public static class Log {

        public static void d(String tag, String message) {
            // Concatenation turns a null message into the text "null", so the log call never gets
            // null.
            android.util.Log.d(tag, "" + message);
        }

        public static void e(String tag, String message, Throwable e) {
            // Concatenation turns a null message into the text "null".
            android.util.Log.e(tag, "" + message, e);
        }
    }
}

package com.lanretra.framework;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

/**
 * One background thread, shared by the app, that runs posted work in order off the main thread.
 */
public class BackgroundHandler {

    private static Handler sHandler;

    /**
     * Synchronized so that concurrent first calls start only one thread. The thread starts lazily
     * and is never quit.
     */
    private static synchronized Handler getHandler() {
        if (sHandler == null) {
            HandlerThread thread = new HandlerThread("BackgroundHandler", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            sHandler = new Handler(thread.getLooper());
        }
        return sHandler;
    }

    public static boolean post(Runnable runnable) {
        return getHandler().post(runnable);
    }

    public static boolean postDelayed(Runnable runnable, long delayMillis) {
        return getHandler().postDelayed(runnable, delayMillis);
    }
}

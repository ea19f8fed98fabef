/*
 * Shows short or long toasts from any thread. A call on the main thread shows the toast right
 * away; from any other thread, a runnable is posted to a main-looper Handler, which shows it
 * later.
 */
package com.lanretra.custom_view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a toast from any thread: calls made off the main thread are posted to it.
 */
public class LanretraToast {
    /**
     * Created once, at class load, and bound to the main looper, so it can be used from any
     * thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void show(Context context, CharSequence text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void showLong(Context context, CharSequence text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    private static void show(final Context context, final CharSequence text, final int duration) {
        // Comparing loopers tells whether the caller is on the main thread; a background thread
        // without a looper gets null and takes the posting branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, duration).show();
        } else {
            // The context and text are held by the runnable until the main thread runs it.
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, duration).show();
                }
            });
        }
    }
}

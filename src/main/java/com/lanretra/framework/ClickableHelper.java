/*
 * Blocks repeated clicks on the same integer key for half a second. setClicked marks a key in a
 * shared SparseBooleanArray and posts a runnable that deletes the mark 500 ms later, and
 * isClickable returns true for any key that has no mark.
 */
package com.lanretra.framework;

import android.os.Handler;
import android.util.SparseBooleanArray;

/**
 * This class helps to prevent redundant click event.
 */
public class ClickableHelper {
    private static SparseBooleanArray sClicked = new SparseBooleanArray();
    private static Handler sHandler = new Handler();

    private static class ResetClickStateRunnable implements Runnable {
        private int mKey;

        private ResetClickStateRunnable(int key) {
            mKey = key;
        }

        @Override
        public void run() {
            sClicked.delete(mKey);
        }
    }

    public static boolean isClickable(int key) {
        synchronized (ClickableHelper.class) {
            return sClicked.get(key, true);
        }
    }

    public static void setClicked(int key) {
        synchronized (ClickableHelper.class) {
            sClicked.put(key, false);
            sHandler.postDelayed(new ResetClickStateRunnable(key), 500);
        }
    }
}

package com.lanretra.framework;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Screen sizes in pixels.
 */
public class ScreenHelper {

    public static int getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The height left below the status bar.
     */
    public static int getHeight(Context context) {
        return getFullHeight(context) - getSBHeight(context);
    }

    public static int getFullHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Status bar height; 0 when the system does not say.
     */
    public static int getSBHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Action bar height from the context's theme.
     */
    public static int getABHeight(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
        int height = a.getDimensionPixelSize(0, 0);
        a.recycle();
        return height;
    }
}

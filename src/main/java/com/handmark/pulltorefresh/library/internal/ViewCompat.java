/*
 * Routes three View calls to newer platform methods when the running SDK level has them, otherwise
 * falling back to older equivalents. Newer methods are referenced only inside nested classes
 * marked with their API level.
 */
package com.handmark.pulltorefresh.library.internal;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public class ViewCompat
{
    public static void postOnAnimation(View view, Runnable runnable)
    {
        if (Build.VERSION.SDK_INT >= 16) {
            SDK16.postOnAnimation(view, runnable);
            return;
        }
        // Below API 16, a 16 ms delay stands in for one frame at 60 fps.
        view.postDelayed(runnable, 16);
    }

    public static void setBackground(View view, Drawable drawable)
    {
        if (Build.VERSION.SDK_INT >= 16) {
            SDK16.setBackground(view, drawable);
            return;
        }
        view.setBackgroundDrawable(drawable);
    }

    public static void setLayerType(View view, int i)
    {
        // Below API 11 the call is skipped, leaving the layer type unchanged.
        if (Build.VERSION.SDK_INT >= 11) {
            SDK11.setLayerType(view, i);
        }
    }

    @TargetApi(value=11)
    static class SDK11
    {
        public static void setLayerType(View view, int i)
        {
            // A null Paint makes the layer use default paint settings.
            view.setLayerType(i, null);
        }
    }

    @TargetApi(value=16)
    static class SDK16
    {
        public static void postOnAnimation(View view, Runnable runnable)
        {
            view.postOnAnimation(runnable);
        }

        public static void setBackground(View view, Drawable drawable)
        {
            view.setBackground(drawable);
        }
    }
}

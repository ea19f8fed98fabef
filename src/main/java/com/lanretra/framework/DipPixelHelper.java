package com.lanretra.framework;

import android.content.Context;
import android.util.TypedValue;

public class DipPixelHelper {

    /**
     * Converts density-independent pixels to whole screen pixels for this device.
     */
    public static int getPixel(Context context, float dip) {
        // The result is truncated. For example, 1.5 dip at density 1.5 is 2.25 px, returned as 2.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics());
    }
}

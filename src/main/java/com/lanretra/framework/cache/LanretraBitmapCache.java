package com.lanretra.framework.cache;

import android.content.Context;

import com.squareup.picasso.LruCache;

/**
 * The one memory cache of decoded bitmaps that the image loader shares, sized from the memory
 * the device gives the app.
 */
public class LanretraBitmapCache extends LruCache {

    private static LanretraBitmapCache sInstance;

    private LanretraBitmapCache(Context context) {
        super(context);
    }

    public static synchronized LanretraBitmapCache getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LanretraBitmapCache(context.getApplicationContext());
        }
        return sInstance;
    }
}

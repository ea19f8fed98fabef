// Stand-in for Google Tag Manager v3's com.google.tagmanager.TagManager (not served by any registry).
package com.google.tagmanager;

import android.content.Context;

/**
 * The app's one tag manager, through which containers are opened.
 */
public class TagManager {
    private static TagManager sInstance;

    private final Context mContext;

    private TagManager(Context context) {
        mContext = context;
    }

    public static synchronized TagManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TagManager(context.getApplicationContext());
        }
        return sInstance;
    }

    Context getContext() {
        return mContext;
    }
}

// Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubeApiServiceUtil (not served by any registry).
package com.google.android.youtube.player;

import android.content.Context;

public final class YouTubeApiServiceUtil {
    private YouTubeApiServiceUtil() {
    }

    /**
     * The stand-in player is built into the app, so it is always there.
     */
    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        return YouTubeInitializationResult.SUCCESS;
    }
}

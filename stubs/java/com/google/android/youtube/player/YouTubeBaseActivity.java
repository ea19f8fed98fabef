// Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubeBaseActivity (not served by any registry).
package com.google.android.youtube.player;

import android.app.Activity;

/**
 * The activity a YouTubePlayerView lives in.
 */
public class YouTubeBaseActivity extends Activity {
}

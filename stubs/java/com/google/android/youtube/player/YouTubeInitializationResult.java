// Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubeInitializationResult (not served by any registry).
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * The outcome of starting the player service; the stand-in player always starts.
 */
public enum YouTubeInitializationResult {
    /**
     * The only value, unlike the real enum's many.
     */
    SUCCESS;

    /**
     * No outcome here is an error the user could fix.
     */
    public boolean isUserRecoverableError() {
        return false;
    }

    /**
     * A dialog naming this outcome.
     */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage(toString()).create();
    }
}

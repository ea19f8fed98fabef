// Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubePlayer (not served by any registry).
package com.google.android.youtube.player;

/**
 * A player for one video at a time, handed out by YouTubePlayerView.initialize.
 */
public interface YouTubePlayer {
    int FULLSCREEN_FLAG_CONTROL_ORIENTATION = 1;
    int FULLSCREEN_FLAG_CONTROL_SYSTEM_UI = 2;
    int FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE = 4;
    int FULLSCREEN_FLAG_CUSTOM_LAYOUT = 8;

    /**
     * What a player comes from.
     */
    interface Provider {
    }

    enum ErrorReason {
        /**
         * Fewer reasons than the real enum, which has more.
         */
        BLOCKED_FOR_APP, EMBEDDING_DISABLED, NETWORK_ERROR
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean fullscreen);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    void loadVideo(String videoId);

    /**
     * Tells the fullscreen listener when this changes the state.
     */
    void setFullscreen(boolean fullscreen);

    void addFullscreenControlFlag(int controlFlag);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setOnFullscreenListener(OnFullscreenListener listener);
}

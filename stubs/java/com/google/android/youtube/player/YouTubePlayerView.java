// Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubePlayerView (not served by any registry).
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A plain placeholder for the video player: initialize hands back a player on the main thread,
 * and the placeholder names the video that player was given to load.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    private final TextView mPlaceholder;

    public YouTubePlayerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        mPlaceholder = new TextView(context);
        mPlaceholder.setTextColor(Color.WHITE);
        mPlaceholder.setGravity(Gravity.CENTER);
        addView(mPlaceholder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The developer key is ignored and success is always reported, unlike the real API, where the
     * YouTube service checks the key and can report failure.
     */
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerView.this, new Player(), false);
            }
        });
    }

    private class Player implements YouTubePlayer {
        private PlayerStateChangeListener mPlayerStateChangeListener;
        private OnFullscreenListener mOnFullscreenListener;
        private boolean mFullscreen = false;
        private int mFullscreenControlFlags = 0;

        /**
         * Nothing plays here: the id is only shown as text and onLoaded follows at once, while the
         * real player loads and starts the video asynchronously.
         */
        @Override
        public void loadVideo(String videoId) {
            if (mPlayerStateChangeListener != null) {
                mPlayerStateChangeListener.onLoading();
            }
            mPlaceholder.setText("YouTube video " + videoId);
            if (mPlayerStateChangeListener != null) {
                mPlayerStateChangeListener.onLoaded(videoId);
            }
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            if (mFullscreen == fullscreen) {
                return;
            }
            mFullscreen = fullscreen;
            if ((mFullscreenControlFlags & FULLSCREEN_FLAG_CONTROL_SYSTEM_UI) != 0) {
                setSystemUiVisibility(fullscreen ? View.SYSTEM_UI_FLAG_FULLSCREEN : View.SYSTEM_UI_FLAG_VISIBLE);
            }
            if (mOnFullscreenListener != null) {
                mOnFullscreenListener.onFullscreen(fullscreen);
            }
        }

        @Override
        public void addFullscreenControlFlag(int controlFlag) {
            mFullscreenControlFlags |= controlFlag;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            mPlayerStateChangeListener = listener;
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            mOnFullscreenListener = listener;
        }
    }
}

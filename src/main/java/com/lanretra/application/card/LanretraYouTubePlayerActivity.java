/*
 * Plays one video in an embedded YouTube player, and hands it to an outside app when the player
 * reports blocking, disabled embedding or a network error. onCreate creates the player view,
 * starts its asynchronous initialization and reads the video id and URL from the intent.
 * onInitializationSuccess then stores the player, registers this activity as its listener and
 * loads the video. Rotation and fullscreen drive each other: a configuration change toggles
 * fullscreen, and fullscreen requests a landscape or portrait orientation.
 */
package com.lanretra.application.card;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.lanretra.android.R;
import com.lanretra.application.helper.LanretraGoogleAnalyticsHelper;
import com.lanretra.custom_view.LanretraToast;

public class LanretraYouTubePlayerActivity extends YouTubeBaseActivity implements
		YouTubePlayer.OnFullscreenListener, YouTubePlayer.OnInitializedListener,
		YouTubePlayer.PlayerStateChangeListener {

	static {
		// Sensor-based orientations exist only from API 9, so older devices get the fixed portrait
		// and landscape values; the static block sets these before any instance uses them.
		PORTRAIT_ORIENTATION = Build.VERSION.SDK_INT < 9 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		LANDSCAPE_ORIENTATION = Build.VERSION.SDK_INT < 9 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
	}

	private static final int RECOVERY_DIALOG_REQUEST = 1;
	private static final int PORTRAIT_ORIENTATION;
	private static final int LANDSCAPE_ORIENTATION;

	private YouTubePlayerView mPlayerView;
	private String mVideoId = null;
	private String mVideoUrl = null;
	private YouTubePlayer mPlayer = null;
	/**
	 * Set in onCreate; onDestroy subtracts it from the current time, so the reported span covers
	 * the whole activity lifetime, loading and errors included.
	 */
	private long mPlayStartTime = 0; // milliseconds

	/**
	 * Read once in onCreate from the system auto-rotate setting, where 1 means on and a missing
	 * value counts as off; it picks the fullscreen flags.
	 */
	private boolean mAutoRotation;

	/**
	 * Prefers a handler for the vnd.youtube scheme: a URL whose query has v=abc becomes
	 * vnd.youtube:abc. If no activity resolves that intent, or the URL has no v parameter, the
	 * original URI is viewed instead.
	 */
	private void startVideo(Activity activity, Uri videoUri) {
		String videoId = videoUri.getQueryParameter("v");
		Intent intent = null;
		if (videoId != null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));

			if (activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() == 0) {
				intent = new Intent(Intent.ACTION_VIEW, videoUri);
			}
		} else {
			intent = new Intent(Intent.ACTION_VIEW, videoUri);
		}

		activity.startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Re-initializes whatever result the dialog returned, so a declined fix just fails again
		// through onInitializationFailure.
		if (requestCode == RECOVERY_DIALOG_REQUEST) {
			if (mPlayerView != null) {
				mPlayerView.initialize(getString(R.string.google_api_key), this);
			}
		}
	}

	@Override
	public void onAdStarted() {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Keeps fullscreen in step with the device orientation when a configuration change reaches
		// this activity; before initialization there is no player to update.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (mPlayer != null) {
				mPlayer.setFullscreen(true);
			}

		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (mPlayer != null) {
				mPlayer.setFullscreen(false);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPlayerView = new YouTubePlayerView(this);
		mPlayerView.initialize(getString(R.string.google_api_key), this);
		mVideoId = getIntent().getStringExtra("video_id");
		mVideoUrl = getIntent().getStringExtra("url");
		addContentView(mPlayerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		LanretraGoogleAnalyticsHelper.sendView(this, "YouTube", getIntent().getIntExtra("card_id", 0), getIntent().getStringExtra("card_title"));
		mPlayStartTime = System.currentTimeMillis();
		mAutoRotation = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		LanretraGoogleAnalyticsHelper.sendTimingYouTubePlaying(System.currentTimeMillis() - mPlayStartTime);
	}

	@Override
	public void onError(YouTubePlayer.ErrorReason errorReason) {
		// Both branches do the same thing: open mVideoUrl outside this player and log the fallback
		// event. Any other error reason is ignored here.
		if (YouTubePlayer.ErrorReason.BLOCKED_FOR_APP.equals(errorReason) || YouTubePlayer.ErrorReason.EMBEDDING_DISABLED.equals(errorReason)) {
			startVideo(this, Uri.parse(mVideoUrl));

			LanretraGoogleAnalyticsHelper.sendEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidUserAction, LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime, LanretraGoogleAnalyticsHelper.EventName.ShowNonYouTubePlayer);
		} else if (YouTubePlayer.ErrorReason.NETWORK_ERROR.equals(errorReason)) {
			startVideo(this, Uri.parse(mVideoUrl));

			LanretraGoogleAnalyticsHelper.sendEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidUserAction, LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime, LanretraGoogleAnalyticsHelper.EventName.ShowNonYouTubePlayer);
		}
	}

	@Override
	public void onFullscreen(boolean fullscreen) {
		if (fullscreen) {
			setRequestedOrientation(LANDSCAPE_ORIENTATION);
		} else {
			setRequestedOrientation(PORTRAIT_ORIENTATION);
		}

	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
		// User-recoverable failures show the library's dialog, whose result returns to
		// onActivityResult; anything else is only reported in a toast with the error's name.
		if (errorReason.isUserRecoverableError()) {
			errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
		} else {
			LanretraToast.show(this, String.format(getString(R.string.error_player), errorReason.toString()));
		}
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		mPlayer = player;
		mPlayer.setPlayerStateChangeListener(this);
		mPlayer.setOnFullscreenListener(this);
		// With auto-rotate on, ALWAYS_FULLSCREEN_IN_LANDSCAPE also turns fullscreen on when the
		// device is turned sideways. CUSTOM_LAYOUT leaves layout to this activity, and
		// CONTROL_ORIENTATION makes fullscreen changes reach onFullscreen.
		if (mAutoRotation) {
			mPlayer.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE | YouTubePlayer.FULLSCREEN_FLAG_CONTROL_ORIENTATION | YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI | YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
		} else {
			mPlayer.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_ORIENTATION | YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI | YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
		}
		// A restored player keeps its own video and position, so loading again would restart
		// playback.
		if (!wasRestored) {
			player.loadVideo(mVideoId);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys adjust the music stream directly and return true, bypassing the base
		// handling. REMOVE_SOUND_AND_VIBRATE drops the feedback sound, while SHOW_UI still shows
		// the volume panel.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			AudioManager mgr = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
			mgr.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			AudioManager mgr = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
			mgr.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onLoaded(String videoId) {
		LanretraGoogleAnalyticsHelper.sendEvent(LanretraGoogleAnalyticsHelper.EventCategory.AndroidUserAction, LanretraGoogleAnalyticsHelper.EventAction.ButtonPressOneTime, LanretraGoogleAnalyticsHelper.EventName.ShowYouTubePlayer);
	}

	@Override
	public void onLoading() {

	}

	@Override
	public void onVideoEnded() {

	}

	@Override
	public void onVideoStarted() {

	}
}

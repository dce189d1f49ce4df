/*
 * Full-screen activity that plays an ad URL through AudioPlayer and can show a skip button.
 * onCreate reads the url, interaction and skippable_duration extras and registers the surface
 * callback. Playback starts when the surface is created, is paused in onPause, and is resumed by
 * onRestart or a later surfaceCreated. The back button is ignored, so the screen closes through
 * completion, error or the skip button, each of which calls AudioPlayer.close.
 */
package com.alnevia.android.sdk.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alnevia.android.sdk.FloopSDKLogger;
import com.alnevia.android.sdk.FloopSDKManager;
import com.alnevia.android.sdk.R;

public class AudioPlayerActivity extends Activity implements SurfaceHolder.Callback {
	private static final String TAG = "AudioPlayerActivity";
	private static final String VIDEO_TYPE_NON_SKIPPABLE = "nonSkippable";
	private static final String VIDEO_TYPE_SKIPPABLE = "skippable";
	private static final String VIDEO_TYPE_REWARD = "reward";
	private SurfaceHolder surfaceHolder = null;
	private SurfaceView surfaceView = null;
	private AudioPlayer audioPlayer = null;
	private ImageButton skipBtn = null;
	private TextView timer;
	private String targetedUrl;
	private String interaction;
	private Uri url;
	private boolean isNew = true;
	private boolean isSurfaceExist = false;
	private Handler mHandlerSkippableBtn;
	/**
	 * Delay in milliseconds before the skip button appears; skippable_duration in seconds times
	 * 1000 replaces it unless that extra is -1.
	 */
	private int defaultSkippableDuration = 3000;


	@Override public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_audio_player);

		// retrieve volume level
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Read once at creation and passed with every listener report, so volume changes made
		// during playback are not reflected.
		final int volumeLevel = am.getStreamVolume(AudioManager.STREAM_MUSIC);

		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);

		timer = (TextView) findViewById(R.id.timer);
		audioPlayer = new AudioPlayer(this, timer, volumeLevel);
		skipBtn = (ImageButton) findViewById(R.id.button1);
		skipBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The position is read before close, because close releases the player and
				// getCurrentPosition would then return its fixed fallback.
				double currentPosition = audioPlayer.getCurrentPosition();
				audioPlayer.close();
				FloopSDKManager.sharedInstance().videoAd().skipVideo(currentPosition);
			}
		});

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			targetedUrl = extras.getString("url");
			interaction = extras.getString("interaction");
			url = Uri.parse(targetedUrl);
			if(extras.containsKey("skippable_duration")) {
				// The extra is a string of whole seconds: "5" gives 5000 ms, while "-1" keeps
				// 3000. A non-numeric value makes parseInt throw.
				String skippableDuration = extras.getString("skippable_duration");
				if(!skippableDuration.equals("-1")) {
					defaultSkippableDuration = Integer.parseInt(skippableDuration) * 1000;
				}
			}
		}

	}

	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		logger().d(TAG, "onConfigurationChanged");
		audioPlayer.reSizeVideo();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		isSurfaceExist = true;
		onPlayerReady(holder);
		// Requires the interaction extra, which stays null when the intent carries no extras.
		if(interaction.equals(VIDEO_TYPE_SKIPPABLE)) {
			if (mHandlerSkippableBtn == null) {
				mHandlerSkippableBtn = new Handler();
			}
			// Show the skip button after the skippable duration
			mHandlerSkippableBtn.postDelayed(new Runnable() {
				public void run() {
					skipBtn.setVisibility(View.VISIBLE);
				}
			}, defaultSkippableDuration);


		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		logger().d(TAG, "surfaceChanged call");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		logger().d(TAG, "surfaceDestroyed call");
		isSurfaceExist = false;
	}

	/**
	 * isNew separates the first start from a return: onRestart clears it, and reStart runs only
	 * while the surface exists. If the surface was destroyed while the activity was stopped,
	 * onRestart skips reStart and the following surfaceCreated performs it.
	 */
	private void onPlayerReady(SurfaceHolder holder) {
		if(audioPlayer == null) {
			return;
		}
		if(isNew) {
			audioPlayer.start(this, holder, url, surfaceView);
		} else {
			if(isSurfaceExist) {
				audioPlayer.reStart();
			}
		}

	}

	@Override
	public void onStart(){
		super.onStart();
		logger().d(TAG, "onStart");
	}

	@Override
	public void onRestart(){
		super.onRestart();
		logger().d(TAG, "onRestart");
		isNew = false;
		onPlayerReady(surfaceHolder);
	}

	@Override
	public void onResume(){
		super.onResume();
		logger().d(TAG, "onResume");
	}

	@Override
	public void onPause(){
		super.onPause();
		logger().d(TAG, "onPause");
		// pause also sends onEnteredBackground with the current position.
		audioPlayer.pause();
		if(mHandlerSkippableBtn != null) {
			mHandlerSkippableBtn.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onStop(){
		super.onStop();
		logger().d(TAG, "onStop");
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		logger().d(TAG, "onDestroy");
		// Releases a player that no completion, error or skip has closed.
		audioPlayer.stop();
	}

	@Override
	public void onBackPressed() {
		// block back button click
	}

	private static FloopSDKLogger logger() {
		return FloopSDKManager.sharedInstance().logger();
	}
}

/*
 * Drives a MediaPlayer that renders into an activity's SurfaceView, keeps a countdown TextView
 * updated, and reports playback events to the SDK's PlayerStateChangeListener. start releases any
 * old player and prepares a new one asynchronously. onPrepared then starts playback, fits the
 * surface to the video's aspect ratio and begins a 100 ms timer loop on a Handler. Pause,
 * completion and error report duration, position and the volume level given at construction;
 * completion, error and close finish the owning activity, and stop does nothing once the player is
 * gone.
 */
package com.alnevia.android.sdk.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnevia.android.sdk.FloopSDKLogger;
import com.alnevia.android.sdk.FloopSDKManager;

import java.io.IOException;

public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener {

  private final String TAG = "AudioPlayer";
  private MediaPlayer player = null;
  private SurfaceHolder surfaceHolder = null;
  private Activity activity = null;
  /**
   * Fetched once when the AudioPlayer is created, so it is whichever listener the video ad held at
   * that moment.
   */
  private PlayerStateChangeListener playerStateChangeListener = floopSDKManager().videoAd().getPlayerStateChangeListener();
  private Handler mHandler = new Handler();
  private TextView timer;
  private boolean isHandlerRunning = false;
  private SurfaceView surfaceView;
  private int volumeLevel;
  /**
   * Assigned only in pause, so onCompletion reports the position of the last pause, or 0 if
   * playback was never paused.
   */
  private double currentPosition;
  /**
   * Video size set in onPrepared; both stay 0 until then, and reSizeVideo divides by them.
   */
  private int width = 0;
  private int height = 0;

  public AudioPlayer(Activity activity, TextView timer, int volumeLevel) {
    super();
    this.activity = activity;
    this.timer = timer;
    this.volumeLevel = volumeLevel;

  }

  /**
   * Releases any earlier player first. If setDataSource throws IOException, the error path reports
   * it and closes the player.
   */
  public void start(Context context, SurfaceHolder surfaceHolder, Uri source, SurfaceView surfaceView) {
    try {
      stop();
      this.surfaceHolder = surfaceHolder;
      this.surfaceView = surfaceView;
      player = new MediaPlayer();
      player.setDataSource(context, source);
      player.setDisplay(surfaceHolder);
      player.setAudioStreamType(AudioManager.STREAM_MUSIC);
      player.setVolume(1, 1);
      player.prepareAsync();
      player.setOnCompletionListener(this);
      player.setOnBufferingUpdateListener(this);
      player.setOnPreparedListener(this);
      player.setOnErrorListener(this);

    } catch (IOException e) {
      e.printStackTrace();
      onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    }
  }

  /**
   * Resumes the held player on the stored holder after a pause; it needs a player that has not
   * been stopped, since stop sets it to null.
   */
  public void reStart() {
    player.setDisplay(surfaceHolder);
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setVolume(1, 1);
    player.start();
  }

  public void pause() {
    if(player != null) {
      player.pause();
      currentPosition = player.getCurrentPosition();
      // The position is kept in the field so a later onCompletion can report it too.
      playerStateChangeListener.onEnteredBackground(getDuration(), currentPosition, volumeLevel);
    }
  }

  public void stop() {
    if (player != null) {
      player.release();
      player = null;
      stopProgressBarRunnable();
    }
  }

  public void close() {
    stopProgressBarRunnable();
    stop();
    activity.finish();
  }

  /**
   * Fits the video inside the screen while keeping its aspect ratio. For example, a 1280x720 video
   * (1.78) on a 1080x1920 screen (0.5625) is wider than the screen, so it gets width 1080 and
   * height 1080 / 1.78 = 607. A narrower video fills the height instead.
   */
  public void reSizeVideo() {
    float videoProportion = (float) width / height;
    Point size = new Point();
    activity.getWindowManager().getDefaultDisplay().getSize(size);
    float screenProportion = (float) size.x / size.y;
    ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
    if (videoProportion > screenProportion) {
      lp.width = size.x;
      lp.height = (int) (size.x / videoProportion);
    } else {
      lp.width = (int) (videoProportion * size.y);
      lp.height = size.y;
    }
    surfaceView.setLayoutParams(lp);
  }

  private void updateProgressBar() {
    // The flag turns true only when the first tick runs, so it prevents a second loop only from
    // then on.
    if(!isHandlerRunning) {
      mHandler.postDelayed(new Runnable() {
        public void run() {
          isHandlerRunning = true;
          // Reads the player on every tick, so the loop has to be removed whenever the player is
          // released, as stop does.
          long totalDuration = player.getDuration();
          long currentDuration = player.getCurrentPosition();
          timer.setText("" + countDown(totalDuration, currentDuration));
          // Running this thread after 100 milliseconds
          mHandler.postDelayed(this, 100);
        }
      }, 100);
    }
  }

  private void stopProgressBarRunnable() {
    if(mHandler!= null) {
      // A null token removes every pending runnable and message on this handler, which ends the
      // repeating timer loop.
      mHandler.removeCallbacksAndMessages(null);
      isHandlerRunning = false;
    }
  }


  @Override
  public void onPrepared(MediaPlayer mp) {
    width = player.getVideoWidth();
    height = player.getVideoHeight();
    logger().d(TAG, "onPrepared media player callback // height="+height + " // width="+width);
    // A source reporting zero width or height is not started, and no onStart is sent.
    if(width != 0 && height != 0) {
      player.start();
      reSizeVideo();
      updateProgressBar();
      playerStateChangeListener.onStart(mp, getDuration(), volumeLevel);
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    logger().d(TAG, "onCompletion media player callback");
    playerStateChangeListener.onCompletion(getDuration(), currentPosition, volumeLevel);
    // close releases the player and finishes the activity, so a finished ad leaves the screen
    // without user action.
    close();
  }

  @Override
  public void onBufferingUpdate(MediaPlayer mp, int percent) {
    logger().d(TAG, "onBufferingUpdate media player callback=" + percent);
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    logger().d(TAG, "onError media player callback");
    // Also reached from start's IOException path, before the player has been prepared; close then
    // releases it and finishes the activity.
    playerStateChangeListener.onError();
    close();
    return false;
  }

  /**
   * Only the seconds-within-a-minute part of each time is used. With 30500 ms total and 12300 ms
   * played, 30 - 12 = 18 is shown.
   */
  private int countDown(long totalDuration, long currentDuration) {
    int currentsecs = (int) ((currentDuration % (1000 * 60 * 60)) % (1000 * 60) / 1000);
    int finalsecs = (int) ((totalDuration % (1000 * 60 * 60)) % (1000 * 60) / 1000);
    return finalsecs - currentsecs;
  }

  /**
   * Falls back to the fixed value 9999.9999 when no player is held, as after stop or close;
   * getCurrentPosition does the same.
   */
  double getDuration() {
    return player != null ? player.getDuration(): 9999.9999;
  }

  double getCurrentPosition() {
    return player != null ? player.getCurrentPosition(): 9999.9999;
  }

  private FloopSDKManager floopSDKManager() {
    return FloopSDKManager.sharedInstance();
  }

  private static FloopSDKLogger logger() {
    return FloopSDKManager.sharedInstance().logger();
  }
}

/*
 * Callbacks the player uses to report start, completion, error and backgrounding, with duration,
 * position and volume level.
 */
package com.alnevia.android.sdk.player;

import android.media.MediaPlayer;

public interface PlayerStateChangeListener {
  public void onStart(MediaPlayer mp, double duration, int volumeLevel);
  public void onCompletion(double duration, double currentPosition, int volumeLevel);
  public void onError();
  public void onEnteredBackground(double duration, double currentPosition, int volumeLevel);
}

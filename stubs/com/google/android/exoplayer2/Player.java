/*
 * Declares only the Player members used here; the state and repeat-mode constants hold ExoPlayer's
 * own values.
 */
package com.google.android.exoplayer2;

import android.view.Surface;

import com.google.android.exoplayer2.video.VideoSize;

/**
 * Stand-in for ExoPlayer 2's Player (ExoPlayer is not served here): the members TsExoPlayer calls.
 */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int REPEAT_MODE_OFF = 0;
    int REPEAT_MODE_ONE = 1;
    int REPEAT_MODE_ALL = 2;

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {
        }

        default void onIsPlayingChanged(boolean isPlaying) {
        }

        default void onVideoSizeChanged(VideoSize videoSize) {
        }

        default void onPlayerError(PlaybackException error) {
        }
    }

    void addListener(Listener listener);

    void prepare();

    void play();

    void pause();

    void stop();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    boolean isPlaying();

    int getPlaybackState();

    void seekTo(long positionMs);

    void setRepeatMode(int repeatMode);

    int getRepeatMode();

    void setVolume(float volume);

    float getVolume();

    void setPlaybackSpeed(float speed);

    PlaybackParameters getPlaybackParameters();

    long getCurrentPosition();

    long getBufferedPosition();

    long getDuration();

    void setVideoSurface(Surface surface);

    void release();
}

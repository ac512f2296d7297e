package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2's PlaybackParameters (ExoPlayer is not served here): the speed.
 */
public final class PlaybackParameters {
    public final float speed;

    public PlaybackParameters(float speed) {
        this.speed = speed;
    }
}

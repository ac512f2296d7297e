package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

/**
 * Stand-in for ExoPlayer 2's ExoPlayer (ExoPlayer is not served here). {@link Builder#build()}
 * gives a player that hands the media work to {@link android.media.MediaPlayer}.
 */
public interface ExoPlayer extends Player {

    final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * MediaPlayer calls back on the looper of the thread that builds it, or the main looper.
         */
        public Builder setLooper(Looper looper) {
            // The looper is dropped in this stub, unlike ExoPlayer, whose builder makes it the
            // thread the player is used and called back on.
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayerImpl(context);
        }
    }

    void setMediaSource(MediaSource mediaSource);

    void setSeekParameters(SeekParameters seekParameters);
}

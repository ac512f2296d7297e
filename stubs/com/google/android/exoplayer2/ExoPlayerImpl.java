package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.view.Surface;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for ExoPlayer 2's player (ExoPlayer is not served here): it hands the media work to
 * {@link MediaPlayer} and turns MediaPlayer's callbacks into {@link Player.Listener} calls.
 */
final class ExoPlayerImpl implements ExoPlayer, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener {
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Context context;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaSource mediaSource;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean playing;
    private boolean prepared;
    private int repeatMode = REPEAT_MODE_OFF;
    private int seekMode = MediaPlayer.SEEK_CLOSEST_SYNC;
    private float volume = 1f;
    private float speed = 1f;
    private int bufferedPercent;

    ExoPlayerImpl(Context context) {
        this.context = context;
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void setMediaSource(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
        mediaPlayer.reset();
        prepared = false;
        update(STATE_IDLE);
    }

    @Override
    public void prepare() {
        // With no media source this returns and the state stays as it was, unlike ExoPlayer, whose
        // prepare on an empty playlist moves to STATE_ENDED.
        if (mediaSource == null) {
            return;
        }
        mediaPlayer.reset();
        prepared = false;
        bufferedPercent = 0;
        try {
            mediaPlayer.setDataSource(context, mediaSource.mediaItem.localConfiguration.uri, mediaSource.requestProperties);
            mediaPlayer.setLooping(repeatMode != REPEAT_MODE_OFF);
            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.prepareAsync();
            update(STATE_BUFFERING);
        } catch (IOException | RuntimeException e) {
            fail(new PlaybackException(String.valueOf(e), e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        update(STATE_READY);
    }

    @Override
    public void play() {
        setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        setPlayWhenReady(false);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        update(playbackState);
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void stop() {
        if (prepared) {
            mediaPlayer.stop();
        }
        prepared = false;
        update(STATE_IDLE);
    }

    @Override
    public void seekTo(long positionMs) {
        // A seek before preparation is dropped in this stub, unlike ExoPlayer, which keeps the
        // position and starts from it once prepared.
        if (!prepared) {
            return;
        }
        if (playbackState == STATE_ENDED) {
            playbackState = STATE_READY;
        }
        mediaPlayer.seekTo(positionMs, seekMode);
        update(STATE_BUFFERING);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (playbackState == STATE_BUFFERING) {
            update(STATE_READY);
        }
    }

    @Override
    public void setSeekParameters(SeekParameters seekParameters) {
        boolean before = seekParameters.toleranceBeforeUs > 0;
        boolean after = seekParameters.toleranceAfterUs > 0;
        seekMode = before && after ? MediaPlayer.SEEK_CLOSEST_SYNC
                : before ? MediaPlayer.SEEK_PREVIOUS_SYNC
                : after ? MediaPlayer.SEEK_NEXT_SYNC : MediaPlayer.SEEK_CLOSEST;
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
        mediaPlayer.setLooping(repeatMode != REPEAT_MODE_OFF);
    }

    @Override
    public int getRepeatMode() {
        return repeatMode;
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
        mediaPlayer.setVolume(volume, volume);
    }

    @Override
    public float getVolume() {
        return volume;
    }

    /**
     * MediaPlayer starts playing when given a speed, so a paused player takes it at the next start.
     */
    @Override
    public void setPlaybackSpeed(float speed) {
        this.speed = speed;
        if (playing) {
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return new PlaybackParameters(speed);
    }

    @Override
    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public long getBufferedPosition() {
        if (!prepared) {
            return 0;
        }
        return Math.max(getCurrentPosition(), getDuration() * bufferedPercent / 100);
    }

    @Override
    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : TIME_UNSET;
    }

    @Override
    public void setVideoSurface(Surface surface) {
        mediaPlayer.setSurface(surface);
    }

    @Override
    public void release() {
        listeners.clear();
        mediaPlayer.release();
        prepared = false;
        playbackState = STATE_IDLE;
        playing = false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferedPercent = percent;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            update(STATE_BUFFERING);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            update(STATE_READY);
        }
        return false;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        for (Listener listener : listeners) {
            listener.onVideoSizeChanged(new VideoSize(width, height));
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        update(STATE_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        int code = what == MediaPlayer.MEDIA_ERROR_IO || extra == MediaPlayer.MEDIA_ERROR_IO
                ? PlaybackException.ERROR_CODE_IO_UNSPECIFIED : PlaybackException.ERROR_CODE_UNSPECIFIED;
        fail(new PlaybackException("MediaPlayer error " + what + "/" + extra, null, code));
        return true;
    }

    private void fail(PlaybackException error) {
        prepared = false;
        update(STATE_IDLE);
        for (Listener listener : listeners) {
            listener.onPlayerError(error);
        }
    }

    /**
     * Moves to {@code state}, starts or pauses MediaPlayer as playWhenReady asks, and tells the
     * listeners what changed.
     */
    private void update(int state) {
        boolean stateChanged = state != playbackState;
        playbackState = state;
        boolean shouldPlay = playWhenReady && state == STATE_READY;
        if (shouldPlay && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            if (speed != 1f) {
                mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
            }
        } else if (!shouldPlay && prepared && state != STATE_ENDED && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        boolean playingChanged = shouldPlay != playing;
        playing = shouldPlay;
        for (Listener listener : listeners) {
            if (stateChanged) {
                listener.onPlaybackStateChanged(state);
            }
            if (playingChanged) {
                listener.onIsPlayingChanged(shouldPlay);
            }
        }
    }
}

/*
 * Adapts ExoPlayer to the library's BasePlayer. Each control call first waits for construction,
 * then forwards to an ExoPlayer built on the event handler's looper. For http(s) sources with the
 * cache on, it also steers localCacheProxy. ExoPlayer's callbacks come back through the
 * Player.Listener methods, where updateState combines ExoPlayer's playback state with the
 * prepared, paused and seeking flags into the library's states and fires onPrepared or
 * onCompletion once. While playing, a runnable reposts itself on the event handler to report
 * progress at the configured interval.
 */
package com.ts.lib.exo;

import android.net.Uri;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.ts.lib.common.PlayerLibraryInfo;
import com.ts.lib.common.util.Util;
import com.ts.lib.player.BasePlayer;
import com.ts.lib.player.MediaDataSource;
import com.ts.lib.player.TsPlayer;
import com.ts.lib.player.model.VideoSize;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ExoPlayer engine, which {@link TsPlayer.Builder#build()} loads by name.
 */
public class TsExoPlayer extends BasePlayer implements com.google.android.exoplayer2.Player.Listener {

    static {
        // This runs when the class is initialised, so the module list names this engine only once
        // the class has been loaded.
        PlayerLibraryInfo.registerModule("TsExoPlayer");
    }

    /**
     * Set by buildPlayer(), which runs inside BasePlayer's constructor, before the initialisers of
     * this class: so it has none.
     */
    private ExoPlayer exoPlayer;
    /**
     * Null while BasePlayer's constructor runs.
     */
    private final List<PlayerListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * A single runnable instance is kept so that removeCallbacks cancels exactly the posts that
     * onIsPlayingChanged and updateProgress made.
     */
    private final Runnable progressUpdater = this::updateProgress;
    /**
     * False from a new source or prepare() until the first READY; that READY fires onPrepared.
     */
    private boolean prepared;
    /**
     * Lets a READY state that is not playing map to STATE_PAUSE instead of STATE_READY.
     */
    private boolean paused;
    /**
     * Cleared at READY; while it is set, BUFFERING is not reported.
     */
    private boolean seeking;
    /**
     * When false, play, pause, stop and seekTo leave the proxy's cache alone.
     */
    private boolean cacheInUse;

    public TsExoPlayer(TsPlayer.Builder builder) {
        super(builder);
    }

    @Override
    public void buildPlayer() {
        // ExoPlayer calls its listeners on the looper it is given, so its callbacks and
        // progressUpdater share one thread.
        Looper looper = mEventHandler != null ? mEventHandler.getLooper() : Util.getCurrentOrMainLooper();
        exoPlayer = new ExoPlayer.Builder(mContext).setLooper(looper).build();
        exoPlayer.addListener(this);
    }

    @Override
    public void addListener(PlayerListener listener) {
        waitUntilConstructorFinished();
        listeners.add(listener);
    }

    @Override
    public void removeListener(PlayerListener listener) {
        waitUntilConstructorFinished();
        listeners.remove(listener);
    }

    /**
     * A network uri is played through the local cache proxy when the cache is enabled.
     */
    @Override
    public void setDataSource(MediaDataSource source) {
        waitUntilConstructorFinished();
        MediaDataSource.PlaybackConfiguration configuration = source.playbackConfiguration;
        Uri uri = configuration.uri;
        // Absent headers become an empty map, so both the proxy and DefaultHttpDataSource always
        // receive a non-null map.
        Map<String, String> headers = configuration.headers == null ? Collections.emptyMap() : configuration.headers;
        String scheme = uri.getScheme();
        // The scheme check ignores letter case, so HTTPS also counts. Whether the proxy is then
        // used is read back through isEnable().
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            localCacheProxy.need();
        } else {
            localCacheProxy.noNeed();
        }
        cacheInUse = localCacheProxy.isEnable();
        if (cacheInUse) {
            localCacheProxy.init();
            // preloading receives the original url. From here on, ExoPlayer only sees the url that
            // getProxyUrl returns.
            localCacheProxy.preloading(uri.toString(), headers, null);
            uri = Uri.parse(getProxyUrl(uri));
        }
        MediaItem mediaItem = new MediaItem.Builder().setUri(uri).setMimeType(configuration.mimeType).build();
        // The headers become default request properties, so every http request ExoPlayer makes for
        // this item carries them, including requests to the proxy url.
        DataSource.Factory httpFactory = new DefaultHttpDataSource.Factory().setDefaultRequestProperties(headers);
        // DefaultDataSource.Factory hands http(s) uris to httpFactory and opens file, asset and
        // content uris itself.
        exoPlayer.setMediaSource(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(mContext, httpFactory))
                .createMediaSource(mediaItem));
        // Resetting all three flags keeps the previous item's state out of updateState.
        prepared = false;
        paused = false;
        seeking = false;
        setState(STATE_IDLE);
    }

    @Override
    public void prepare() {
        waitUntilConstructorFinished();
        // Clearing this means the next READY fires onPrepared again, even when prepare() is
        // repeated on the same source.
        prepared = false;
        exoPlayer.prepare();
    }

    @Override
    public void play() {
        waitUntilConstructorFinished();
        paused = false;
        if (cacheInUse) {
            localCacheProxy.resumeCache();
        }
        exoPlayer.play();
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        waitUntilConstructorFinished();
        exoPlayer.setPlayWhenReady(playWhenReady);
    }

    @Override
    public boolean getPlayWhenReady() {
        waitUntilConstructorFinished();
        return exoPlayer.getPlayWhenReady();
    }

    @Override
    public boolean isPlaying() {
        waitUntilConstructorFinished();
        return exoPlayer.isPlaying();
    }

    @Override
    public void pause() {
        waitUntilConstructorFinished();
        paused = true;
        exoPlayer.pause();
        if (cacheInUse) {
            localCacheProxy.pauseCache();
        }
        // If ExoPlayer is READY, the onIsPlayingChanged that follows maps the set paused flag to
        // this same state.
        setState(STATE_PAUSE);
    }

    @Override
    public void stop() {
        waitUntilConstructorFinished();
        exoPlayer.stop();
        if (cacheInUse) {
            localCacheProxy.stopCache();
        }
        setState(STATE_IDLE);
    }

    @Override
    public long getCurrentPosition() {
        waitUntilConstructorFinished();
        return exoPlayer.getCurrentPosition();
    }

    @Override
    public long getBufferedPosition() {
        waitUntilConstructorFinished();
        return exoPlayer.getBufferedPosition();
    }

    @Override
    public long getDuration() {
        waitUntilConstructorFinished();
        return exoPlayer.getDuration();
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        waitUntilConstructorFinished();
        exoPlayer.setRepeatMode(repeatMode);
    }

    @Override
    public int getRepeatMode() {
        waitUntilConstructorFinished();
        return exoPlayer.getRepeatMode();
    }

    @Override
    public void setSeekType(int seekType) {
        waitUntilConstructorFinished();
        SeekParameters seekParameters;
        switch (seekType) {
            case EXACT:
                seekParameters = SeekParameters.EXACT;
                break;
            case PREVIOUS_SYNC:
                seekParameters = SeekParameters.PREVIOUS_SYNC;
                break;
            case NEXT_SYNC:
                seekParameters = SeekParameters.NEXT_SYNC;
                break;
            default:
                // Unknown seek types fall back to CLOSEST_SYNC, which lands on the nearest key
                // frame.
                seekParameters = SeekParameters.CLOSEST_SYNC;
        }
        exoPlayer.setSeekParameters(seekParameters);
    }

    @Override
    public void seekTo(long positionMs) {
        waitUntilConstructorFinished();
        // seeking is set before the seek call, so any BUFFERING callback the seek causes keeps
        // STATE_SEEKING until READY.
        seeking = true;
        setState(STATE_SEEKING);
        exoPlayer.seekTo(positionMs);
        if (cacheInUse) {
            localCacheProxy.seekTo(positionMs);
        }
    }

    @Override
    public void setVolume(float volume) {
        waitUntilConstructorFinished();
        exoPlayer.setVolume(volume);
    }

    @Override
    public float getVolume() {
        waitUntilConstructorFinished();
        return exoPlayer.getVolume();
    }

    @Override
    public void setSpeed(float speed) {
        waitUntilConstructorFinished();
        exoPlayer.setPlaybackSpeed(speed);
    }

    @Override
    public float getSpeed() {
        waitUntilConstructorFinished();
        return exoPlayer.getPlaybackParameters().speed;
    }

    @Override
    public void release() {
        waitUntilConstructorFinished();
        if (mEventHandler != null) {
            // Pending progress posts are cancelled first, so updateProgress cannot run against the
            // released ExoPlayer.
            mEventHandler.removeCallbacks(progressUpdater);
        }
        // Unlike pause and stop, this releases the cache even when the source did not use the
        // proxy.
        localCacheProxy.releaseCache();
        exoPlayer.release();
        listeners.clear();
        super.release();
    }

    @Override
    public void onSurfaceAvailable(Surface surface, int width, int height) {
        super.onSurfaceAvailable(surface, width, height);
        exoPlayer.setVideoSurface(surface);
    }

    @Override
    public void onNetworkTypeChanged(int type, String name) {
        super.onNetworkTypeChanged(type, name);
        // Guards the window described in the listeners field comment.
        // NetworkTypeObserver.register, for one, calls its listener back synchronously.
        if (listeners != null) {
            for (PlayerListener listener : listeners) {
                listener.onNetworkTypeChanged(type, name);
            }
        }
    }

    // ==================== ExoPlayer's Player.Listener ===================

    @Override
    public void onPlaybackStateChanged(int state) {
        // updateState rereads the state from exoPlayer, so both callbacks share one mapping.
        updateState();
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        updateState();
        if (mEventHandler != null) {
            // An earlier post is cancelled first, so repeated start and stop callbacks never leave
            // two progress loops running. A new loop starts one interval after playback begins.
            mEventHandler.removeCallbacks(progressUpdater);
            if (isPlaying) {
                mEventHandler.postDelayed(progressUpdater, positionInfo.intervalTimeMs);
            }
        }
    }

    @Override
    public void onVideoSizeChanged(com.google.android.exoplayer2.video.VideoSize videoSize) {
        // The size is copied into the library's own VideoSize, so listeners need no ExoPlayer
        // types.
        VideoSize size = new VideoSize(videoSize.width, videoSize.height);
        for (PlayerListener listener : listeners) {
            listener.onVideoSizeChanged(size);
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        for (PlayerListener listener : listeners) {
            // Listeners get ExoPlayer's numeric error code and message, not the exception itself.
            listener.onError(error.errorCode, error.getMessage());
        }
    }

    private void updateState() {
        // Example: after prepare() with playWhenReady false, the first READY sets STATE_PREPARED,
        // fires onPrepared and stops there. A later READY maps to STATE_PAUSE when paused is set,
        // and to STATE_READY otherwise.
        switch (exoPlayer.getPlaybackState()) {
            case ExoPlayer.STATE_BUFFERING:
                if (!seeking) {
                    setState(STATE_BUFFERING);
                }
                break;
            case ExoPlayer.STATE_READY:
                seeking = false;
                if (!prepared) {
                    prepared = true;
                    setState(STATE_PREPARED);
                    for (PlayerListener listener : listeners) {
                        listener.onPrepared();
                    }
                    // If playback already runs at the first READY, the code falls through, so
                    // STATE_PLAYING follows STATE_PREPARED in the same call.
                    if (!exoPlayer.isPlaying()) {
                        break;
                    }
                }
                setState(exoPlayer.isPlaying() ? STATE_PLAYING : paused ? STATE_PAUSE : STATE_READY);
                break;
            case ExoPlayer.STATE_ENDED:
                // ENDED arrives again through onIsPlayingChanged(false); checking playbackState
                // makes onCompletion fire only once.
                if (playbackState != STATE_ENDED) {
                    setState(STATE_ENDED);
                    for (PlayerListener listener : listeners) {
                        listener.onCompletion();
                    }
                }
                break;
            default:
                // Of ExoPlayer's four states, only IDLE reaches this branch.
                setState(STATE_IDLE);
        }
    }

    private void updateProgress() {
        // positionInfo is filled in place, so each tick overwrites values that a listener may
        // still hold a reference to.
        positionInfo.currentPositionMs = exoPlayer.getCurrentPosition();
        positionInfo.bufferedPositionMs = exoPlayer.getBufferedPosition();
        positionInfo.durationMs = exoPlayer.getDuration();
        for (PlayerListener listener : listeners) {
            listener.onProgressChanged(positionInfo);
        }
        // Reposting only while playing ends the loop by itself at pause or end; onIsPlayingChanged
        // starts it again.
        if (exoPlayer.isPlaying()) {
            mEventHandler.postDelayed(progressUpdater, positionInfo.intervalTimeMs);
        }
    }
}

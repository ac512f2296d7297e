package com.ts.lib.player;

import android.text.format.DateUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.ts.lib.player.model.VideoSize;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 播放器接口
 */
public interface Player {

    /**
     * Every callback has an empty default, so listeners override only what they need.
     */
    interface PlayerListener {

        default void onPrepared() {
        }

        default void onCompletion() {
        }

        default void onVideoSizeChanged(VideoSize size) {
        }

        default void onProgressChanged(PositionInfo info) {
        }

        /**
         * Deprecated; the default does nothing.
         */
        @Deprecated
        default void onNetworkTypeChanged(int type, String name) {
        }

        default void onError(int code, String info) {
        }
    }

    /**
     * @hide
     */
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    @interface State {
    }

    /**
     * 播放器尚未准备好。
     */
    int STATE_IDLE = 1;
    /**
     * 播放器刚刚准备好播放。
     */
    int STATE_PREPARED = 2;
    /**
     * 播放器正在缓冲中。
     */
    int STATE_BUFFERING = 3;
    /**
     * 播放器已准备好从当前位置进行播放。
     */
    int STATE_READY = 4;
    /**
     * 播放器正在播放。
     */
    int STATE_PLAYING = 5;
    /**
     * 播放器正在加载新位置。
     */
    int STATE_SEEKING = 6;
    /**
     * 播放器被暂停。
     */
    int STATE_PAUSE = 7;
    /**
     * 播放器已完成播放所有媒体
     */
    int STATE_ENDED = 8;

    /**
     * @hide
     */
    @Documented
    @Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE, ElementType.TYPE_USE})
    @Retention(RetentionPolicy.SOURCE)
    @interface RepeatMode {
    }

    /**
     * 不重复。
     */
    int REPEAT_MODE_OFF = 0;

    /**
     * 重复重复的媒体项目。
     */
    int REPEAT_MODE_ONE = 1;

    /**
     * @hide
     */
    @Documented
    @Target({ElementType.LOCAL_VARIABLE, ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
    @Retention(RetentionPolicy.SOURCE)
    @interface SeekType {
    }


    /**
     * Values accepted by setSeekType through the SeekType annotation.
     */
    int CLOSEST_SYNC = 0;
    int EXACT = 1;
    int PREVIOUS_SYNC = 2;
    int NEXT_SYNC = 3;


    /**
     * 添加监听器
     */
    void addListener(PlayerListener listener);

    /**
     * 移除监听器
     */
    void removeListener(PlayerListener listener);


    /**
     * 设置要播放的媒体数据源
     */
    void setDataSource(MediaDataSource source);

    /**
     * 准备播放
     */
    void prepare();

    /**
     * 播放
     */
    void play();

    void setPlayWhenReady(boolean playWhenReady);

    /**
     * @return playWhenReady
     */
    boolean getPlayWhenReady();

    /**
     * 正在播放
     */
    boolean isPlaying();

    /**
     * 暂停当前正在播放的媒体项。
     */
    void pause();

    /**
     * 停止播放。
     */
    void stop();

    long getCurrentPosition();

    long getBufferedPosition();

    /**
     * 返回当前媒体的持续时间（毫秒）.
     */
    long getDuration();

    /**
     * Sets the {@link RepeatMode} to be used for playback.
     *
     * @param repeatMode A repeat mode.
     */
    void setRepeatMode(@RepeatMode int repeatMode);

    /**
     * Returns the current {@link RepeatMode} used for playback.
     *
     * @return The current repeat mode.
     */
    @RepeatMode
    int getRepeatMode();

    void setSeekType(@SeekType int seekType);

    /**
     * 跳转到 {@code positionMs} 位置。
     *
     * @param positionMs The seek position, in millis.
     */
    void seekTo(long positionMs);

    /**
     * Sets the audio volume.
     */
    void setVolume(float volume);

    /**
     * Returns the audio volume.
     */
    float getVolume();

    void setSpeed(float speed);

    float getSpeed();

    /**
     * 释放播放器。
     */
    void release();

    /**
     * A position info.
     * <ul>
     *     <li> {@link #currentPositionMs}: the current media position.
     *     <li> {@link #bufferedPositionMs}: the current media buffered position.
     *     <li> {@link #durationMs}: the current media duration.
     *     <li> {@link #intervalTimeMs}: the current progress update interval.
     * </ul>
     */
    final class PositionInfo {
        /**
         * The current position within the current window being played.
         */
        public long currentPositionMs;
        /**
         * The current buffered position within the current window being played.
         */
        public long bufferedPositionMs;
        /**
         * The duration of the current window being played.
         */
        public long durationMs;
        /**
         * The progress update interval.
         */
        public long intervalTimeMs = 500L;

        /**
         * Defaults to 500 ms.
         */
        public long getIntervalTimeMs() {
            return intervalTimeMs;
        }

        public void setIntervalTimeMs(long intervalTimeMs) {
            this.intervalTimeMs = intervalTimeMs;
        }

        /**
         * This one builder is reused by every format method; each call returns a new String, but
         * concurrent calls from different threads would share it.
         */
        public StringBuilder formatBuilder = new StringBuilder(16);

        /**
         * Formating current position time.
         *
         * @return hh:mm:ss
         */
        public String formatCurrentPositionElapsedTime() {
            // Rounds to the nearest whole second: 61500 ms gives 61.5, which rounds to 62 and
            // formats as "01:02".
            return DateUtils.formatElapsedTime(formatBuilder, Math.round(currentPositionMs / 1000f));
        }

        /**
         * @return Formating duration time.
         */
        public String formatDurationTime() {
            return DateUtils.formatElapsedTime(formatBuilder, Math.round(durationMs / 1000f));
        }

        public String formatBufferedTime() {
            return DateUtils.formatElapsedTime(formatBuilder, Math.round(bufferedPositionMs / 1000f));
        }

        public String formatElapsedTime(long time) {
            return DateUtils.formatElapsedTime(formatBuilder, Math.round(time / 1000f));
        }

        public float getBufferedPercentage() {
            // Returns a fraction from 0 to 1, not a percentage. It is 0 when either value is 0,
            // which avoids dividing by zero; for example, 30000 / 120000 gives 0.25.
            return bufferedPositionMs != 0 && durationMs != 0 ? (float) bufferedPositionMs / durationMs : 0f;
        }

        @Override
        public String toString() {
            return "PositionInfo{" +
                    "currentPositionMs=" + currentPositionMs +
                    ", bufferedPositionMs=" + bufferedPositionMs +
                    ", durationMs=" + durationMs +
                    ", intervalTimeMs=" + intervalTimeMs +
                    '}';
        }
    }

    interface VideoSurface {

        void setVideoSurface(Surface surface, int targetWidth, int targetHeight, boolean scaleToFit);

        void setVideoSurfaceHolder(SurfaceHolder surfaceHolder, int targetWidth, int targetHeight);

        void setVideoSurfaceView(SurfaceView surfaceView);

        void setVideoTextureView(TextureView textureView);

        void clearVideoSurface();

        void clearVideoSurface(Surface surface);

        void clearVideoSurfaceHolder(SurfaceHolder surfaceHolder);

        void clearVideoSurfaceView(SurfaceView surfaceView);

        void clearVideoTextureView(TextureView textureView);

    }

}

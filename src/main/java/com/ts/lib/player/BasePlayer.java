/*
 * Provides the shared base for player engines. The constructor sets up the cache proxy, the
 * surface lifecycle, the lifecycle observer and the network listener, then creates the event
 * handler and calls the subclass's buildPlayer. A ConditionVariable is opened when construction
 * ends, so other threads can block in waitUntilConstructorFinished until the player exists. Every
 * surface setter and clearer forwards to a VideoSurfaceLifeCycle, which reports back through the
 * OnSurfaceListener callbacks here. release resets the state, drops the surface lifecycle and logs
 * a release line.
 */
package com.ts.lib.player;

import android.content.Context;
import android.net.Uri;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.core.util.Supplier;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.ts.lib.common.Logger;
import com.ts.lib.common.PlayerLibraryInfo;
import com.ts.lib.common.model.VideoInfo;
import com.ts.lib.common.util.Assertions;
import com.ts.lib.common.util.NetworkTypeObserver;
import com.ts.lib.common.util.ToolUtils;
import com.ts.lib.common.util.Util;
import com.ts.lib.player.cache.CacheProxy;
import com.ts.lib.player.common.VideoSurfaceLifeCycle;
import com.ts.lib.videocache.util.ProxyCacheUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 播放器基类
 */
public abstract class BasePlayer implements TsPlayer, DefaultLifecycleObserver, VideoSurfaceLifeCycle.OnSurfaceListener {
    public static final String TAG = "TS/player";

    /**
     * Closed until the constructor's try block finishes, whether createHandler and buildPlayer
     * return or throw.
     */
    public final ConditionVariable mConditionVar;
    public Context mContext;
    public Handler mEventHandler;
    /**
     * Holds one of the Player STATE_ constants; it starts at STATE_IDLE and release sets it back
     * to STATE_IDLE.
     */
    @Player.State
    public int playbackState = STATE_IDLE;
    /**
     * Set by release; waitUntilConstructorFinished checks it, so waiting on a released player
     * fails that check.
     */
    public boolean released;
    public final Player.PositionInfo positionInfo = new Player.PositionInfo();
    public LifecycleOwner lifecycleOwner;
    /**
     * Raised by untilSurfaceReady; nothing in this class sets it back to false.
     */
    public final AtomicBoolean surfaceReady = new AtomicBoolean(false);
    public CacheProxy localCacheProxy;
    public VideoInfo mVideoInfo;
    /**
     * One buffer shared by the Logger calls in this class, passed along with each message's parts.
     */
    public final StringBuilder dumpBuffer = new StringBuilder();
    public VideoSurfaceLifeCycle surfaceLifeCycle;

    /**
     * buildPlayer runs last, after the cache proxy, the surface lifecycle and the event handler
     * exist, so a subclass can use all of them while building.
     */
    public BasePlayer(TsPlayer.Builder builder) {
        mConditionVar = new ConditionVariable();
        mContext = builder.context.getApplicationContext();
        logPlayerInfo(mContext);
        // The factory gets this player before buildPlayer runs, so the proxy exists before the
        // engine does.
        localCacheProxy = builder.cacheProxyFactory.createCacheProxy(this);
        if (builder.cacheEnabled) {
            localCacheProxy.enableCache();
        }
        // Registers this player as the surface listener, which is how onSurfaceAvailable and
        // onSurfaceChanged get called.
        surfaceLifeCycle = new VideoSurfaceLifeCycle(this);

        if (builder.lifecycleOwner != null) {
            this.lifecycleOwner = builder.lifecycleOwner;
            lifecycleOwner.getLifecycle().addObserver(this);
        }
        // The method reference dispatches virtually, so a subclass override of
        // onNetworkTypeChanged receives these events.
        NetworkTypeObserver.getInstance(mContext).register(this::onNetworkTypeChanged);

        try {
            createHandler(builder.looper);
            // Called from the superclass constructor, so a subclass's own field initializers have
            // not run yet when buildPlayer executes.
            buildPlayer();
        } catch (Throwable throwable) {
            // Opens the gate before rethrowing so threads already waiting are released even when
            // building fails.
            mConditionVar.open();
            throw throwable;
        }
        mConditionVar.open();
    }

    /**
     * Leaves mEventHandler null when the looper is null; the Builder supplies the current or main
     * looper unless setLooper changes it.
     */
    public void createHandler(Looper looper) {
        if (looper != null) {
            mEventHandler = new Handler(looper);
        }
    }

    /**
     * 构建具体的播放器实例。
     */
    public abstract void buildPlayer();

    /**
     * Turns the Uri into a path with ToolUtils, then into a proxy URL with the other two arguments
     * null, and logs both.
     */
    public String getProxyUrl(Uri uri) {
        String url = ToolUtils.getVideoPath(mContext, uri);
        String proxyUrl = ProxyCacheUtils.getProxyUrl(url, null, null);
        Logger.i(TAG, dumpBuffer, "原url:", url, " --> proxyUrl:", proxyUrl);
        return proxyUrl;
    }

    /**
     * Returns 0 when caching is disabled instead of asking the proxy.
     */
    public float getCachePercent() {
        if (localCacheProxy.isEnable()) {
            return localCacheProxy.getCachePercent();
        }
        return 0;
    }

    public void setState(@Player.State int state) {
        playbackState = state;
    }

    /**
     * 阻止直到播放器构造函数完成。这是为了避免可能在后台线程上调用实例方法。
     */
    public final void waitUntilConstructorFinished() {
        // Blocks until the constructor opens the gate, then checks that release has not already
        // been called.
        mConditionVar.block();
        Assertions.checkState(!released, "Player 已被 release");
    }

    public final void untilSurfaceReady() {
        // Only raises the flag; this method does not wait for anything.
        surfaceReady.set(true);
    }

    @Override
    public void onSurfaceAvailable(Surface surface, int width, int height) {
        // Only logs the surface hash and size; a null surface is logged as null.
        Logger.w(TAG, dumpBuffer, "setVideoSurface--->", surface == null ? null : surface.hashCode(), "  width:", width, " height:", height);
    }

    @Override
    public void onSurfaceChanged(int width, int height) {

    }

    @Override
    public void setVideoSurface(Surface surface, int width, int height, boolean force) {
        // Each surface call checks for null because release clears surfaceLifeCycle, so these
        // calls do nothing after release.
        if (surfaceLifeCycle != null) {
            surfaceLifeCycle.setVideoSurface(surface, width, height, force);
        }
    }

    @Override
    public void setVideoSurfaceHolder(SurfaceHolder surfaceHolder, int targetWidth, int targetHeight) {
        if (surfaceLifeCycle != null) {
            surfaceLifeCycle.setVideoSurfaceHolder(surfaceHolder, targetWidth, targetHeight);
        }
    }

    @Override
    public void setVideoSurfaceView(SurfaceView surfaceView) {
        if (surfaceLifeCycle != null) {
            surfaceLifeCycle.setVideoSurfaceView(surfaceView);
        }
    }

    @Override
    public void setVideoTextureView(TextureView textureView) {
        if (surfaceLifeCycle != null) {
            surfaceLifeCycle.setVideoTextureView(textureView);
        }
    }

    @Override
    public void clearVideoSurface() {
        if (surfaceLifeCycle != null) {
            surfaceLifeCycle.clearVideoSurface();
        }
    }

    @Override
    public void clearVideoSurface(Surface surface) {
        if (surfaceLifeCycle != null) {
            surfaceLifeCycle.clearVideoSurface(surface);
        }
    }

    @Override
    public void clearVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
        if (surfaceLifeCycle != null) {
            surfaceLifeCycle.clearVideoSurfaceHolder(surfaceHolder);
        }
    }

    @Override
    public void clearVideoSurfaceView(SurfaceView surfaceView) {
        if (surfaceLifeCycle != null) {
            surfaceLifeCycle.clearVideoSurfaceView(surfaceView);
        }
    }

    @Override
    public void clearVideoTextureView(TextureView textureView) {
        if (surfaceLifeCycle != null) {
            surfaceLifeCycle.clearVideoTextureView(textureView);
        }
    }

    // ==================== LifecycleObserver.start ===================
    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        Logger.w("Lifecycle.onStart--------------");
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        Logger.w("Lifecycle.onResume--------------");
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        Logger.w("Lifecycle.onPause--------------");
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        Logger.w("Lifecycle.onStop--------------");
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        Logger.w("Lifecycle.onDestroy--------------");
        // Only detaches the observer so later lifecycle events stop arriving; the player is not
        // released here.
        if (lifecycleOwner != null) {
            lifecycleOwner.getLifecycle().removeObserver(this);
        }
    }

    // ==================== LifecycleObserver.end ===================

    public void onNetworkTypeChanged(int type, String string) {
        Logger.i(TAG, dumpBuffer, "当前网络连接--->", string);
    }

    public void logPlayerInfo(Context context) {
        // The array must have at least three entries: the first two are printed with an MB suffix
        // and the third is formatted as a file size.
        long[] memClasses = ToolUtils.getAppMemoryClass(context);
        Log.i(
                TAG,
                "Init "
                        + Integer.toHexString(System.identityHashCode(this))
                        + " ["
                        + "PlayerLib/0.1.0"
                        + "] ["
                        + Util.DEVICE_DEBUG_INFO
                        + "] ["
                        + memClasses[0]
                        + "MB/" + memClasses[1] + "MB] totalMem:" + Formatter.formatFileSize(context, memClasses[2]));
    }

    public void logPlayerReleaseInfo() {
        Log.i(
                TAG,
                "Release "
                        + Integer.toHexString(System.identityHashCode(this))
                        + " ["
                        + "PlayerLib/0.1.0"
                        + "] ["
                        + Util.DEVICE_DEBUG_INFO
                        + "]["
                        + PlayerLibraryInfo.registeredModules()
                        + "]");
    }


    /**
     * Waits on this object's monitor until the condition holds or the timeout runs out, and
     * recomputes the remaining time after each wake-up. For example, with 500 ms a wake-up at 200
     * ms leaves 300 ms. A timeout of zero or less returns at once without waiting.
     */
    public synchronized void waitUninterruptibly(Supplier<Boolean> condition, long timeoutMs) {
        long nowMs = SystemClock.elapsedRealtime();
        long endMs = nowMs + timeoutMs;
        long durationMs = timeoutMs;
        boolean wasInterrupted = false;
        while (!condition.get() && durationMs > 0) {
            try {
                Logger.d(TAG, "Wait for the player to release");
                // Returns on a notify on this object, on timeout or spuriously; the loop re-checks
                // the condition in every case.
                wait(durationMs);
            } catch (InterruptedException e) {
                // An interrupt does not end the wait; it is only recorded here.
                wasInterrupted = true;
            }
            nowMs = SystemClock.elapsedRealtime();
            durationMs = endMs - nowMs;
        }
        // Restores the interrupt flag that the loop swallowed so the caller can still see it.
        if (wasInterrupted) {
            // Restore the interrupted status.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void release() {
        playbackState = STATE_IDLE;
        // Marks the player released so that any later waitUntilConstructorFinished fails its
        // check.
        released = true;
        if (surfaceLifeCycle != null) {
            surfaceLifeCycle.release();
            // Clearing the field makes every later surface setter and clearer a no-op.
            surfaceLifeCycle = null;
        }
        mVideoInfo = null;
        logPlayerReleaseInfo();
    }

}

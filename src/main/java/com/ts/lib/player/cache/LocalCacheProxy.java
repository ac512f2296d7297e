/*
 * Links one Player to the process-wide VideoProxyCacheManager singleton, with every step gated by
 * a byte of power flags. init builds the cache config once per process, using the static
 * Config.initialized. preloading stores the URL, registers the listener, marks the URL's MD5 as
 * playing and starts the request. pause, resume, stop and seek then act on that stored URL. The
 * listener updates cachePercent and sets CACHE_ERROR when caching is forbidden, which turns
 * isEnable false. releaseCache frees the URL's resources only when a URL was set and config is
 * initialized.
 */
package com.ts.lib.player.cache;

import android.content.Context;
import android.text.TextUtils;

import com.ts.lib.common.Logger;
import com.ts.lib.common.util.Assertions;
import com.ts.lib.player.Player;
import com.ts.lib.videocache.VideoProxyCacheManager;
import com.ts.lib.videocache.common.VideoCacheConfig;
import com.ts.lib.videocache.listener.IVideoCacheListener;
import com.ts.lib.videocache.model.VideoCacheInfo;
import com.ts.lib.videocache.util.ProxyCacheUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

public final class LocalCacheProxy implements CacheProxy {

    private static final String TAG = "TS/cache";
    public final Context context;
    /**
     * Held weakly so this proxy does not by itself keep the player reachable.
     */
    public final WeakReference<Player> playerRef;
    public final StringBuilder logBuilder = new StringBuilder(50);
    public final CachePolicyFactory cachePolicyFactory;
    public String mediaUrl;
    public float cachePercent = 0;
    /**
     * Starts at 0, so isEnable stays false until both enableCache and need have been called.
     */
    public byte flags; // power 开启

    public LocalCacheProxy(Context context, Player player,
                    CachePolicyFactory cachePolicyFactory) {
        this.context = context;
        this.playerRef = new WeakReference<>(player);
        this.cachePolicyFactory = cachePolicyFactory;
    }

    @Override
    public void addFlags(byte flags) {
        this.flags |= flags;
    }

    @Override
    public void clearFlags(byte flags) {
        // Example: flags 0b0110 with clearFlags(CACHE_NET_URI = 0b0100) leaves 0b0010; bits not
        // named in the argument are untouched.
        this.flags &= ~flags;
    }

    @Override
    public void enableCache() {
        this.flags |= CACHE_ENABLE;
    }

    @Override
    public void disableCache() {
        this.flags &= ~CACHE_ENABLE;
    }

    @Override
    public void noNeed() {
        this.flags &= ~CACHE_NET_URI;
    }

    @Override
    public void need() {
        this.flags |= CACHE_NET_URI;
    }

    @Override
    public boolean isEnable() {
        // Needs ENABLE and NET_URI set and ERROR clear; CACHE_DISABLE is not consulted. Example:
        // flags 6 (ENABLE|NET_URI) gives true, and adding CACHE_ERROR (14) gives false.
        return (flags & CACHE_ENABLE) == CACHE_ENABLE &&
                (flags & CACHE_NET_URI) == CACHE_NET_URI
                && (flags & CACHE_ERROR) == 0;
    }

    @Override
    public boolean isInitialized() {
        return Config.initialized;
    }


    @Override
    public void init() {
        // Because of this check, enableCache and need must both run before init, or no config is
        // ever built.
        if (!isEnable()) {
            Logger.w(TAG, "本地缓存 功能未开启 或 不可用");
            return;
        }
        // The flag is static, so only the first enabled proxy in the process builds the config,
        // and every later proxy skips it.
        if (Config.initialized) {
            Logger.w(TAG, "本地缓存 功能已经完成配置初始化，本次 ignore");
            return;
        }
        final VideoCacheConfig policy = cachePolicyFactory.newCachePolicy(context);
        VideoProxyCacheManager.getInstance().initProxyConfig(policy);
        // Set only after initProxyConfig returns, so if that call throws the flag stays false and
        // a later init tries again.
        Config.setInitialized(true);
    }

    @Override
    public void preloading(String mediaUrl, Map<String, String> headers, Map<String, Object> params) {
        this.mediaUrl = mediaUrl;
        Logger.i(TAG, logBuilder, "LocalCacheProxy.preloading--->", mediaUrl);

        // The listener is added before startRequestVideoInfo, so callbacks raised once the request
        // begins can already update cachePercent and flags.
        VideoProxyCacheManager.getInstance().addCacheListener(mediaUrl, cacheListener);
        VideoProxyCacheManager.getInstance().setPlayingUrlMd5(ProxyCacheUtils.computeMD5(mediaUrl));
        VideoProxyCacheManager.getInstance().startRequestVideoInfo(mediaUrl, headers, params);
    }

    @Override
    public void pauseCache() {
        Logger.i(TAG, logBuilder, "LocalCacheProxy.pauseCache--->", mediaUrl);
        // Guards against pausing before preloading has stored a URL; stopCache below has no such
        // guard.
        Assertions.checkNotEmpty(mediaUrl, "此缓存代理未曾开始,mediaUrl 为 null");
        VideoProxyCacheManager.getInstance().pauseCacheTask(mediaUrl);
    }

    @Override
    public void resumeCache() {
        Assertions.checkNotEmpty(mediaUrl, "请先调用 preloading");
        Logger.i(TAG, logBuilder, "LocalCacheProxy.resumeCache--->", mediaUrl);
        VideoProxyCacheManager.getInstance().resumeCacheTask(mediaUrl);
    }

    @Override
    public void stopCache() {
        Logger.i(TAG, logBuilder, "LocalCacheProxy.stopCache--->", mediaUrl);
        VideoProxyCacheManager.getInstance().stopCacheTask(mediaUrl);
    }

    @Override
    public void seekTo(long position) {

        Logger.i(TAG, logBuilder, "LocalCacheProxy.seekTo--->position:", position);

        long duration = playerRef.get().getDuration();
        // A duration of 0 or less skips the seek, which also avoids dividing by zero. Example:
        // position 30000 with duration 120000 sends 0.25f; the 1.f factor forces float division
        // instead of integer truncation.
        if (duration > 0) {
            VideoProxyCacheManager.getInstance().seekToCacheTaskFromClient(mediaUrl, position * 1.f / duration);
        }
    }

    @Override
    public float getCachePercent() {
        // Holds 0 until the first progress callback, then the last reported percent, and
        // onCacheFinished sets it to 100f.
        return cachePercent;
    }


    @Override
    public void releaseCache() {
        Logger.i(TAG, logBuilder, "LocalCacheProxy.releaseCache--->", mediaUrl);

        // Skipped when preloading never ran or config was never initialized, so calling this on an
        // idle proxy does nothing.
        if (!TextUtils.isEmpty(mediaUrl) && Config.initialized) {
            VideoProxyCacheManager.getInstance().stopCacheTask(mediaUrl);
            VideoProxyCacheManager.getInstance().releaseProxyResources(mediaUrl);
        }
    }

    /**
     * Created per proxy and closes over this instance, so progress and forbidden events update
     * this proxy's own cachePercent and flags.
     */
    public final IVideoCacheListener cacheListener = new IVideoCacheListener() {
        @Override
        public void onCacheStart(VideoCacheInfo videoCacheInfo) {
            Logger.d(TAG, logBuilder, "VideoCacheListener----->onCacheStart:", videoCacheInfo.getVideoUrl());
        }

        @Override
        public void onCacheProgress(VideoCacheInfo videoCacheInfo) {
            Logger.d(TAG, logBuilder, "VideoCacheListener----->onCacheProgress:",
                    videoCacheInfo.getPercent(), "  cacheSize:", videoCacheInfo.getCachedSize());
            cachePercent = videoCacheInfo.getPercent();
        }

        @Override
        public void onCacheError(VideoCacheInfo videoCacheInfo, int error) {
            // Errors are only logged; unlike onCacheForbidden, they leave the flags and isEnable
            // unchanged.
            Logger.e(TAG, logBuilder, "VideoCacheListener----->onCacheError: ", error);
        }

        // 被禁止继续缓存
        @Override
        public void onCacheForbidden(VideoCacheInfo cacheInfo) {
            Logger.e(TAG, logBuilder, "VideoCacheListener----->onCacheForbidden");
            // Once set, isEnable returns false until clearFlags(CACHE_ERROR) removes this bit.
            addFlags(CACHE_ERROR);
        }

        @Override
        public void onCacheFinished(VideoCacheInfo videoCacheInfo) {
            cachePercent = 100f;
            Logger.i(TAG, logBuilder, "VideoCacheListener----->onCacheFinished: totalSize=", videoCacheInfo.getTotalSize());
        }
    };


    public static final class Factory implements CacheProxyFactory {
        public final Context context;
        public final CachePolicyFactory cachePolicyFactory;

        public Factory(Context context) {
            this(context, new DefaultCachePolicyFactory());
        }

        public Factory(Context context, CachePolicyFactory cachePolicyFactory) {
            // The application context is kept so proxies built here do not hold on to an Activity
            // or other short-lived context.
            this.context = context.getApplicationContext();
            this.cachePolicyFactory = cachePolicyFactory;
        }

        @Override
        public LocalCacheProxy createCacheProxy(Player player) {
            return new LocalCacheProxy(context, player, cachePolicyFactory);
        }

    }


    /**
     * 是否已经初始化完成，全局缓存配置
     */
    public static final class Config {
        /**
         * Static and volatile, so one value is shared by every LocalCacheProxy in the process and
         * a write on one thread is seen by the others.
         */
        public static volatile boolean initialized;

        public static boolean setInitialized(boolean initialized) {
            Config.initialized = initialized;
            return initialized;
        }
    }

}

package com.ts.lib.player.cache;

import java.util.Map;

/**
 * Combines the CachePower flag gate with the lifecycle of one cache task: init, then preloading,
 * then pause, resume, seek or stop, and releaseCache last.
 */
public interface CacheProxy extends CachePower {

    /**
     * init cache,
     */
    void init();

    /**
     * preloading
     * <p> 预解析：启动预加载,并占用部分下载流量
     */
    void preloading(String mediaUrl, Map<String, String> headers, Map<String, Object> params);

    /**
     * playing........
     * <p> 缓存暂停，但仍保持连接
     *
     * @see VideoProxyCacheManager#pauseCacheTask(String)
     */
    void pauseCache();

    /**
     * 恢复缓存
     */
    void resumeCache();


    /**
     * 停止缓存,缓存任务在没有完成的情况下将会被暂停，
     * 网络连接完全断开
     *
     * @see VideoProxyCacheManager#stopCacheTask
     */
    void stopCache();


    /**
     * 更新进度，播放跳转
     *
     * @param position 当前播放进度
     */
    void seekTo(long position);

    /**
     * 获取缓存进度，预缓存需要计算到下载流量中
     *
     * @see VideoProxyCacheManager#addCacheListener(String, IVideoCacheListener)
     * @see IVideoCacheListener#onCacheProgress(VideoCacheInfo)
     */
    float getCachePercent();


    /**
     * 释放资源，必须调用
     */
    void releaseCache();

}

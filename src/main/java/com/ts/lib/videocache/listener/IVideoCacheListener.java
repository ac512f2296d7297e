/*
 * Callbacks for one url's cache task, each passed the same VideoCacheInfo. Its size and percent
 * fields hold the state at the time of the call.
 */
package com.ts.lib.videocache.listener;

import com.ts.lib.videocache.model.VideoCacheInfo;

/**
 * Hears one url's cache task; called on the task's thread.
 */
public interface IVideoCacheListener {

    void onCacheStart(VideoCacheInfo info);

    /**
     * May be called many times; read percent and cachedSize from info here.
     */
    void onCacheProgress(VideoCacheInfo info);

    /**
     * @param code the HTTP status, or -1 for an I/O failure
     */
    void onCacheError(VideoCacheInfo info, int code);

    /**
     * The url can't be cached: its length is unknown or larger than the cache.
     */
    void onCacheForbidden(VideoCacheInfo info);

    void onCacheFinished(VideoCacheInfo info);
}

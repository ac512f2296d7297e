/*
 * Mutable progress record for one url, written by the cache task and read from other threads. Only
 * the url is fixed when the object is built.
 */
package com.ts.lib.videocache.model;

/**
 * The state of one url's cache.
 */
public final class VideoCacheInfo {
    public final String videoUrl;
    /**
     * Fields are volatile so readers on other threads see each new write without locking; the
     * three are not updated together atomically.
     */
    public volatile long totalSize;
    public volatile long cachedSize;
    /**
     * 0 to 100.
     */
    public volatile float percent;

    public VideoCacheInfo(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getCachedSize() {
        return cachedSize;
    }

    public float getPercent() {
        return percent;
    }
}

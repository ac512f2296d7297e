/*
 * Holds the eight settings of the local cache proxy in final fields that are set once by the
 * constructor and never changed, so one instance can be shared across threads. The constructor
 * checks nothing and stores each value as given.
 */
package com.ts.lib.videocache.common;

/**
 * The local cache proxy's settings; {@code CachePolicyFactory.Builder} makes them.
 */
public final class VideoCacheConfig {
    public final long expireTime;     // ms a cached file is kept
    public final long maxCacheSize;   // bytes the cache folder may hold
    public final String cacheRoot;    // the cache folder
    public final int readTimeOut;     // ms
    public final int connTimeOut;     // ms
    public final boolean ignoreCert;  // with OkHttp: accept any certificate
    public final int port;            // the proxy's port; 0 takes a free one
    public final boolean useOkHttp;   // download with OkHttp instead of HttpURLConnection

    /**
     * Arguments go in the same order as the fields. Two adjacent ints (readTimeOut, connTimeOut)
     * and two adjacent booleans can be swapped by mistake without any compile error.
     */
    public VideoCacheConfig(long expireTime, long maxCacheSize, String cacheRoot, int readTimeOut,
                            int connTimeOut, boolean ignoreCert, int port, boolean useOkHttp) {
        this.expireTime = expireTime;
        this.maxCacheSize = maxCacheSize;
        this.cacheRoot = cacheRoot;
        this.readTimeOut = readTimeOut;
        this.connTimeOut = connTimeOut;
        this.ignoreCert = ignoreCert;
        this.port = port;
        this.useOkHttp = useOkHttp;
    }
}

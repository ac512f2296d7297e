/*
 * Defines a factory that turns an Android Context into a VideoCacheConfig, plus a mutable Builder
 * that gathers cache settings and hands them to that config's constructor. Each setter returns the
 * same Builder so calls can be chained. Any field left unset keeps its default.
 */
package com.ts.lib.player.cache;

import android.content.Context;

import com.ts.lib.videocache.common.VideoCacheConfig;

public interface CachePolicyFactory {
    VideoCacheConfig newCachePolicy(Context context);

    /**
     * 缓存策略构造
     */
    final class Builder {
        /**
         * 7 * 24 * 60 * 60 * 1000L = 604,800,000 ms, which is seven days.
         */
        public long expireTime = 7 * 24 * 60 * 60 * 1000L; // 缓存过期时间----时长
        /**
         * 2048 * 1024 = 2,097,152 still fits in an int, and the final L operand promotes it to
         * long, giving 2,147,483,648 bytes (2 GiB) without overflow.
         */
        public long maxCacheSize = 2048 * 1024 * 1024L; // 总缓存大小
        public String cacheRootPath; // 缓存文件保存根目录
        public int readTimeOut = 30 * 1000; // read Time Out
        public int connTimeOut = 30 * 1000; // conn Time Out
        public boolean ignoreCert; // 采取ok下载的时候是否忽略证书错误
        public int port; // 代理端口
        public boolean useOkHttp; // 是否采用ok网络下载

        public Builder setExpireTime(long expireTime) {
            this.expireTime = expireTime;
            return this;
        }

        public Builder setMaxCacheSize(long maxCacheSize) {
            this.maxCacheSize = maxCacheSize;
            return this;
        }

        public Builder setCacheRootPath(String cacheRootPath) {
            this.cacheRootPath = cacheRootPath;
            return this;
        }

        public Builder setReadTimeOut(int readTimeOut) {
            this.readTimeOut = readTimeOut;
            return this;
        }

        public Builder setConnTimeOut(int connTimeOut) {
            this.connTimeOut = connTimeOut;
            return this;
        }

        public Builder setIgnoreCert(boolean ignoreCert) {
            this.ignoreCert = ignoreCert;
            return this;
        }

        public Builder setPort(int port) {
            this.port = port;
            return this;
        }

        public Builder setUseOkHttp(boolean useOkHttp) {
            this.useOkHttp = useOkHttp;
            return this;
        }

        /**
         * Arguments go in by position, so this order must match the VideoCacheConfig constructor's
         * parameter order, or values land in the wrong slots.
         */
        public VideoCacheConfig build() {
            return new VideoCacheConfig(expireTime, maxCacheSize, cacheRootPath,
                    readTimeOut, connTimeOut, ignoreCert, port, useOkHttp);
        }
    }
}

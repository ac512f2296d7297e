/*
 * Builds the default cache policy. The cache root is the app's video directory from StorageUtils,
 * created if it is missing. It uses 60-second connect and read timeouts, a seven-day expiry and a
 * 2 GiB cap, with OkHttp off. ignoreCert and port keep the Builder defaults of false and 0.
 */
package com.ts.lib.player.cache;

import android.content.Context;

import com.ts.lib.videocache.common.VideoCacheConfig;
import com.ts.lib.videocache.util.StorageUtils;

import java.io.File;

public class DefaultCachePolicyFactory implements CachePolicyFactory {
    @Override
    public VideoCacheConfig newCachePolicy(Context context) {
        File videoFileDir = StorageUtils.getVideoFileDir(context);
        // The result of mkdirs is ignored, so the absolute path is passed on whether or not
        // creation succeeded.
        if (!videoFileDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            videoFileDir.mkdirs();
        }
        return new CachePolicyFactory.Builder()
                .setCacheRootPath(videoFileDir.getAbsolutePath()) // 缓存文件保存根目录
                .setConnTimeOut(60 * 1000)
                .setReadTimeOut(60 * 1000)
                .setExpireTime(7 * 24 * 60 * 60 * 1000L)  // 缓存过期时间----时长   // 7天
                .setMaxCacheSize(2048 * 1024 * 1024L)   // 总缓存大小  // 2G
                .setUseOkHttp(false)
                .build();
    }
}

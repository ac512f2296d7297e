/*
 * Two small helpers: one turns a uri into a string a player can open, the other reads the memory
 * limits that ActivityManager reports for this app and device.
 */
package com.ts.lib.common.util;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

/**
 * Helpers for paths and memory.
 */
public final class ToolUtils {

    private ToolUtils() {
    }

    /**
     * A file: uri's path; any other uri as a string.
     */
    public static String getVideoPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        return uri.toString();
    }

    /**
     * @return {memory class in MB, large memory class in MB, total memory in bytes}
     */
    public static long[] getAppMemoryClass(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return new long[]{activityManager.getMemoryClass(), activityManager.getLargeMemoryClass(), memoryInfo.totalMem};
    }
}

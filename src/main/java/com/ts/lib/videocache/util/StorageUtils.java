/*
 * Gives the cache folder's location under the app's cache directory, with a fixed subfolder name.
 */
package com.ts.lib.videocache.util;

import android.content.Context;

import java.io.File;

public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * The folder for cached video, under the app's cache folder.
     */
    public static File getVideoFileDir(Context context) {
        // Only builds the File; it does not create the folder on disk.
        return new File(context.getCacheDir(), "video-cache");
    }
}

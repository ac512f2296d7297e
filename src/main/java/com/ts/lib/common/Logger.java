/*
 * Sends debug, info, warning and error lines to Android's Log, under the fixed TS/lib tag or under
 * a tag the caller passes. The builder overloads let each owner reuse one StringBuilder to join
 * its parts, and join locks that builder so threads sharing it never interleave.
 */
package com.ts.lib.common;

import android.util.Log;

/**
 * The library's log; every line goes to {@link Log}.
 */
public final class Logger {
    public static final String TAG = "TS/lib";

    private Logger() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void d(String tag, StringBuilder builder, Object... parts) {
        Log.d(tag, join(builder, parts));
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void i(String tag, StringBuilder builder, Object... parts) {
        Log.i(tag, join(builder, parts));
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void w(String tag, StringBuilder builder, Object... parts) {
        Log.w(tag, join(builder, parts));
    }

    public static void e(String tag, StringBuilder builder, Object... parts) {
        Log.e(tag, join(builder, parts));
    }

    /**
     * Empties the given builder, appends the parts and returns the result. A builder is shared by
     * its owner's threads (the cache listener runs on the cache thread), hence the lock.
     */
    private static String join(StringBuilder builder, Object... parts) {
        // Locking the builder rather than the class lets owners with separate builders log in
        // parallel. toString runs inside the lock, so another thread cannot reset the builder
        // before the text is taken.
        synchronized (builder) {
            builder.setLength(0);
            for (Object part : parts) {
                builder.append(part);
            }
            return builder.toString();
        }
    }
}

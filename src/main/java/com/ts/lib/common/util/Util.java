/*
 * Shared helpers: a device summary string, a looper fallback, a Parcel round trip for string maps,
 * and equality that accepts nulls.
 */
package com.ts.lib.common.util;

import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;

/**
 * Miscellaneous utility methods.
 */
public final class Util {

    /**
     * Device, model, manufacturer and SDK level, for logs.
     */
    public static final String DEVICE_DEBUG_INFO =
            Build.DEVICE + ", " + Build.MODEL + ", " + Build.MANUFACTURER + ", " + Build.VERSION.SDK_INT;

    private Util() {
    }

    /**
     * The current thread's looper, or the main looper if the thread has none.
     */
    public static Looper getCurrentOrMainLooper() {
        Looper looper = Looper.myLooper();
        // A plain background thread has no looper, so a handler built from this result runs its
        // callbacks on the main thread.
        return looper != null ? looper : Looper.getMainLooper();
    }

    /**
     * Writes the map as a Bundle; {@link #readMapFromBundle} reads it back. A null map is written as
     * a null Bundle.
     */
    public static void writeMapAsBundle(Parcel out, Map<String, String> map) {
        // readMapFromBundle turns a null Bundle back into null rather than an empty map, so null
        // and empty stay distinct after the round trip.
        Bundle bundle = null;
        if (map != null) {
            bundle = new Bundle();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        out.writeBundle(bundle);
    }

    public static Map<String, String> readMapFromBundle(Parcel in, ClassLoader classLoader) {
        Bundle bundle = in.readBundle(classLoader);
        if (bundle == null) {
            return null;
        }
        // The result is a HashMap, so the original map's iteration order is not kept.
        Map<String, String> map = new HashMap<>();
        for (String key : bundle.keySet()) {
            map.put(key, bundle.getString(key));
        }
        return map;
    }

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

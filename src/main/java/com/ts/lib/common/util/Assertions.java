/*
 * Turns failed checks into unchecked exceptions: IllegalStateException for state,
 * NullPointerException for null references and IllegalArgumentException for null or empty strings.
 * The message goes through String.valueOf, so a null message becomes the text "null". The checked
 * value is returned, so a check can be used inline.
 */
package com.ts.lib.common.util;

import android.text.TextUtils;

/**
 * Checks of arguments and state.
 */
public final class Assertions {

    private Assertions() {
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    public static void checkState(boolean expression, Object message) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(message));
        }
    }

    public static <T> T checkNotNull(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }

    public static String checkNotEmpty(String string, Object message) {
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
        return string;
    }
}

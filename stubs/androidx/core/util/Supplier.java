package androidx.core.util;

/**
 * Stand-in for androidx.core's Supplier, which is not served here: only the one method that
 * BasePlayer calls.
 */
public interface Supplier<T> {
    T get();
}

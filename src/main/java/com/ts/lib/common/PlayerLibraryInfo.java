/*
 * Collects the names that engines pass when they load, in first-registration order and without
 * duplicates, and joins them with commas. Both methods lock the class, so several threads can
 * register at the same time.
 */
package com.ts.lib.common;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The player modules present in this process; each engine registers itself when it loads.
 */
public final class PlayerLibraryInfo {
    private static final Set<String> registeredModules = new LinkedHashSet<>();

    private PlayerLibraryInfo() {
    }

    public static synchronized String registeredModules() {
        return String.join(", ", registeredModules);
    }

    public static synchronized void registerModule(String name) {
        registeredModules.add(name);
    }
}

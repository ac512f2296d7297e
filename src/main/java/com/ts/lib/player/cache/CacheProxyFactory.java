package com.ts.lib.player.cache;

import com.ts.lib.player.Player;

/**
 * A factory for cache proxy instance.
 */
public interface CacheProxyFactory {
    /**
     * Creates a new cache proxy instance.
     */
    CacheProxy createCacheProxy(Player player);
}

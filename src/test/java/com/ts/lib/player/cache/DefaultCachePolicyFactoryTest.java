/*
 * Checks that the default cache policy factory, given the app Context under Robolectric, creates a
 * cache folder inside the app's cache dir. It also checks that the returned config carries fixed
 * timeouts, expiry and size cap, port 0, and OkHttp and certificate-ignoring off.
 */
package com.ts.lib.player.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ts.lib.videocache.common.VideoCacheConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DefaultCachePolicyFactoryTest {

    @Test
    public void makesTheDefaultPolicyAndItsFolder() {
        Context context = RuntimeEnvironment.getApplication();
        VideoCacheConfig config = new DefaultCachePolicyFactory().newCachePolicy(context);

        File root = new File(config.cacheRoot);
        assertTrue(root.isDirectory());
        assertTrue(root.getAbsolutePath().startsWith(context.getCacheDir().getAbsolutePath()));
        assertEquals(60_000, config.connTimeOut);
        assertEquals(60_000, config.readTimeOut);
        // 604_800_000 ms is 7 days: 7 × 24 × 3600 × 1000.
        assertEquals(604_800_000L, config.expireTime);
        // 2_147_483_648 bytes is 2 GiB (2^31), one past Integer.MAX_VALUE, hence the long literal.
        assertEquals(2_147_483_648L, config.maxCacheSize);
        assertEquals(0, config.port);
        assertFalse(config.useOkHttp);
        assertFalse(config.ignoreCert);
    }
}

/*
 * Runs LocalCacheProxy end to end against a local TestOrigin HTTP server under Robolectric. Each
 * test gets a fresh origin serving SIZE bytes and a proxy built for a player that reports 100 s.
 * The test starts caching through start(), polls progress with await, and then checks three
 * things: the cached file on disk, the bytes served through the local proxy url, and the Range and
 * header values the origin logged. setUp resets LocalCacheProxy.Config before each proxy is made.
 * tearDown releases whatever proxy the test left in the field and closes the origin.
 */
package com.ts.lib.player.cache;

import static com.ts.lib.player.TestOrigin.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ts.lib.player.Player;
import com.ts.lib.player.TestOrigin;
import com.ts.lib.videocache.VideoProxyCacheManager;
import com.ts.lib.videocache.listener.IVideoCacheListener;
import com.ts.lib.videocache.model.VideoCacheInfo;
import com.ts.lib.videocache.util.ProxyCacheUtils;
import com.ts.lib.videocache.util.StorageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LocalCacheProxyTest {
    /**
     * 1 << 20 = 1,048,576 bytes (1 MiB), the length of the origin's body; the seek and tail
     * offsets below are computed from it.
     */
    private static final int SIZE = 1 << 20;
    /**
     * Sent with every preload; the tests read origin.testHeaders to see that the value "yes"
     * reached the origin, also on requests the proxy makes for a player.
     */
    private static final Map<String, String> HEADERS = Collections.singletonMap("X-Test", "yes");
    private final Context context = RuntimeEnvironment.getApplication();
    /** A player 100 s long: all that the proxy asks of it. */
    private final Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
            new Class<?>[]{Player.class}, (self, method, args) -> 100_000L);
    /**
     * The folder StorageUtils picks for this context; cacheFile looks entries up here, and the
     * tests with a custom policy pass its path so their files land in the same place.
     */
    private final File cacheRoot = StorageUtils.getVideoFileDir(context);
    private TestOrigin origin;
    private LocalCacheProxy proxy;

    @Before
    public void setUp() throws IOException {
        // setInitialized is called on the class, not on a proxy, so it is reset here before each
        // proxy is made to give every test the uninitialized start that initWaitsForEnableAndNeed
        // relies on.
        LocalCacheProxy.Config.setInitialized(false);
        origin = new TestOrigin(SIZE);
        proxy = new LocalCacheProxy.Factory(context).createCacheProxy(player);
    }

    @After
    public void tearDown() {
        proxy.releaseCache();
        origin.close();
    }

    /**
     * Order matters: init takes effect only once the cache is enabled and needed and no
     * CACHE_ERROR flag is set, and preloading then starts the download of url with HEADERS. The
     * proxy is returned so a test can swap in a new one in one line.
     */
    private LocalCacheProxy start(LocalCacheProxy proxy, String url) {
        proxy.enableCache();
        proxy.need();
        proxy.init();
        proxy.preloading(url, HEADERS, null);
        return proxy;
    }

    /** Starts caching /video from an origin that sends slowly, and waits for the first bytes. */
    private String startSlowly() throws InterruptedException {
        String url = origin.url("/video");
        // The delay keeps the 1 MiB download running long enough for a pause, stop or seek to land
        // while the file is still partial.
        origin.delayMs = 5;
        start(proxy, url);
        assertTrue(await(() -> proxy.getCachePercent() > 0));
        return url;
    }

    private File cacheFile(String url, String suffix) {
        // Entries are named by the MD5 of the url; suffix "" is the finished file and ".part" the
        // one still being written, as the stop test shows.
        return new File(cacheRoot, ProxyCacheUtils.computeMD5(url) + suffix);
    }

    private static byte[] fetch(String url, String range) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        // A Range header must get 206 Partial Content and a plain request 200; any other status
        // fails the test before the body is read.
        assertEquals(range == null ? 200 : 206, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void initWaitsForEnableAndNeed() {
        // init before enableCache, and again after enableCache alone, must both leave the proxy
        // uninitialized.
        proxy.init();
        proxy.enableCache();
        proxy.init();
        assertFalse(proxy.isInitialized());

        proxy.need();
        // Even with enable and need set, a CACHE_ERROR flag blocks init; clearing it lets the next
        // call succeed.
        proxy.addFlags(CachePower.CACHE_ERROR);
        proxy.init();
        assertFalse(proxy.isInitialized());

        proxy.clearFlags(CachePower.CACHE_ERROR);
        proxy.init();
        assertTrue(proxy.isInitialized());
        // noNeed also turns enable off.
        proxy.noNeed();
        assertFalse(proxy.isEnable());
    }

    @Test
    public void cachesUrlWholeAndServesItThroughProxyUrl() throws Exception {
        String url = origin.url("/video");
        start(proxy, url);

        // Polls until progress reports exactly 100, then the finished file must equal the origin's
        // body byte for byte, and the preload header must have reached the origin.
        assertTrue(await(() -> proxy.getCachePercent() == 100f));
        assertArrayEquals(origin.bytes, Files.readAllBytes(cacheFile(url, "").toPath()));
        assertEquals("yes", origin.testHeaders.get(0));

        // getProxyUrl with null extras gives a loopback url on the proxy's port; a whole fetch and
        // a ranged one (bytes 1000 to 1999 inclusive, 1000 bytes) must both return the origin's
        // bytes.
        String proxyUrl = ProxyCacheUtils.getProxyUrl(url, null, null);
        assertTrue(proxyUrl, proxyUrl.startsWith("http://127.0.0.1:"));
        assertArrayEquals(origin.bytes, fetch(proxyUrl, null));
        assertArrayEquals(Arrays.copyOfRange(origin.bytes, 1000, 2000), fetch(proxyUrl, "bytes=1000-1999"));

        // A url cached whole finishes at once from disk.
        proxy.releaseCache();
        proxy = start(new LocalCacheProxy.Factory(context).createCacheProxy(player), url);
        assertTrue(await(() -> proxy.getCachePercent() == 100f));
        // Still one logged request: the second proxy finished from the file on disk without asking
        // the origin again.
        assertEquals(1, origin.ranges.size());
    }

    @Test
    public void pauseHoldsTheTaskWhileTheProxyFetchesFromOrigin() throws Exception {
        String url = startSlowly();

        // After a 100 ms settle, progress must not move for 300 ms while paused, and must be under
        // 100 so what follows runs on a partial file.
        proxy.pauseCache();
        Thread.sleep(100);
        float paused = proxy.getCachePercent();
        Thread.sleep(300);
        assertEquals(paused, proxy.getCachePercent(), 0f);
        assertTrue(paused < 100);

        origin.delayMs = 0;
        // With SIZE 1,048,576 the range is bytes=1047576-, the last 1000 bytes; the origin must
        // log it as its second request, with the preload header, so a paused task still lets the
        // proxy serve a player.
        byte[] tail = fetch(ProxyCacheUtils.getProxyUrl(url, null, null), "bytes=" + (SIZE - 1000) + "-");
        assertArrayEquals(Arrays.copyOfRange(origin.bytes, SIZE - 1000, SIZE), tail);
        assertEquals("bytes=" + (SIZE - 1000) + "-", origin.ranges.get(1));
        assertEquals("yes", origin.testHeaders.get(1));

        // Resuming must carry the paused task through to a complete file.
        proxy.resumeCache();
        assertTrue(await(() -> proxy.getCachePercent() == 100f));
        assertArrayEquals(origin.bytes, Files.readAllBytes(cacheFile(url, "").toPath()));
    }

    @Test
    public void stopKeepsWhatIsCachedAndAStartGoesOnFromThere() throws Exception {
        String url = startSlowly();

        proxy.stopCache();
        Thread.sleep(100);
        float stopped = proxy.getCachePercent();
        Thread.sleep(300);
        assertEquals(stopped, proxy.getCachePercent(), 0f);
        // The .part file keeps the bytes fetched before the stop.
        assertTrue(cacheFile(url, ".part").length() > 0);

        origin.delayMs = 0;
        // A new preloading call after a stop must go on from the kept bytes: its request is
        // bytes=N- with N at least 1, never 0.
        proxy.preloading(url, HEADERS, null);
        assertTrue(await(() -> proxy.getCachePercent() == 100f));
        assertTrue(origin.ranges.get(1), origin.ranges.get(1).matches("bytes=[1-9]\\d*-"));
        assertArrayEquals(origin.bytes, Files.readAllBytes(cacheFile(url, "").toPath()));
    }

    @Test
    public void seekDownloadsFromThereThenWhatWasSkipped() throws Exception {
        String url = startSlowly();

        // On a player 100 s long, seeking to 50 s maps to 50_000 / 100_000 × 1,048,576 = 524,288
        // bytes; the next origin request must start there.
        proxy.seekTo(50_000);
        long half = (long) (50_000 * 1.f / 100_000 * SIZE);
        origin.delayMs = 0;

        assertTrue(await(() -> proxy.getCachePercent() == 100f));
        assertEquals("bytes=" + half + "-", origin.ranges.get(1));
        // Three requests in all: the slow first one, the one from the seek point, and one more,
        // since the finished file must still match the origin whole.
        assertEquals(3, origin.ranges.size());
        assertArrayEquals(origin.bytes, Files.readAllBytes(cacheFile(url, "").toPath()));
    }

    @Test
    public void cachesThroughOkHttpWhenThePolicySaysSo() throws Exception {
        String root = cacheRoot.getAbsolutePath();
        // Builds the proxy with a lambda policy factory in place of the default one, turning on
        // OkHttp and ignoreCert. The file must still land under cacheRoot and the header still
        // reach the origin.
        proxy = start(new LocalCacheProxy(context, player, context -> new CachePolicyFactory.Builder()
                .setCacheRootPath(root).setUseOkHttp(true).setIgnoreCert(true).build()), origin.url("/video"));
        assertTrue(await(() -> proxy.getCachePercent() == 100f));
        assertArrayEquals(origin.bytes, Files.readAllBytes(cacheFile(origin.url("/video"), "").toPath()));
        assertEquals("yes", origin.testHeaders.get(0));
    }

    @Test
    public void uncacheableUrlsAreForbiddenAndTurnTheCacheOff() throws Exception {
        String root = cacheRoot.getAbsolutePath();
        // A size cap one byte below SIZE (1,048,575) leaves the 1 MiB video too big to cache, so
        // the proxy must turn itself off.
        LocalCacheProxy small = new LocalCacheProxy(context, player,
                context -> new CachePolicyFactory.Builder().setCacheRootPath(root).setMaxCacheSize(SIZE - 1).build());
        start(small, origin.url("/video"));
        assertTrue(await(() -> !small.isEnable()));

        // The origin's /chunked path must likewise end with the cache off and progress left at 0.
        proxy = start(proxy, origin.url("/chunked"));
        assertTrue(await(() -> !proxy.isEnable()));
        assertEquals(0f, proxy.getCachePercent(), 0f);
        // tearDown only releases the proxy field, so this second proxy is released here.
        small.releaseCache();
    }

    @Test
    public void errorsAreToldWithTheirCodeAndLeaveTheCacheOn() throws Exception {
        AtomicInteger code = new AtomicInteger();
        // Only onCacheError matters here: it stores the code for the polls below.
        IVideoCacheListener listener = new IVideoCacheListener() {
            public void onCacheStart(VideoCacheInfo info) {
            }

            public void onCacheProgress(VideoCacheInfo info) {
            }

            public void onCacheError(VideoCacheInfo info, int error) {
                code.set(error);
            }

            public void onCacheForbidden(VideoCacheInfo info) {
            }

            public void onCacheFinished(VideoCacheInfo info) {
            }
        };
        String missing = origin.url("/missing");
        // Registered on the manager singleton by url before start, so errors for that url reach
        // this listener.
        VideoProxyCacheManager.getInstance().addCacheListener(missing, listener);
        start(proxy, missing);
        // A 404 from the origin comes back as code 404 and, unlike the uncacheable case, the cache
        // stays on.
        assertTrue(await(() -> code.get() == 404));
        assertTrue(proxy.isEnable());
        proxy.releaseCache();

        int closedPort;
        // Binding port 0 then closing the socket leaves a free port with nothing listening, so
        // connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String refused = "http://127.0.0.1:" + closedPort + "/video";
        VideoProxyCacheManager.getInstance().addCacheListener(refused, listener);
        proxy = start(new LocalCacheProxy.Factory(context).createCacheProxy(player), refused);
        // A refused connection is reported as -1, with no progress made.
        assertTrue(await(() -> code.get() == -1));
        assertEquals(0f, proxy.getCachePercent(), 0f);
    }
}

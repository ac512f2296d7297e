/*
 * Downloads each registered url once into a cache folder, while a loopback HTTP server serves
 * players byte ranges of it. startRequestVideoInfo creates or restarts a CacheTask, whose thread
 * fills gaps in the file, tracks cached byte runs in a sorted map, obeys pause, stop and seek
 * requests set by other threads, and reports to the url's listeners. ProxyServer.serve waits until
 * the task knows the total size, parses Range and answers with a ProxyStream that reads cached
 * runs from the file and fetches the rest from the origin. initProxyConfig must run first.
 */
package com.ts.lib.videocache;

import com.ts.lib.common.Logger;
import com.ts.lib.videocache.common.VideoCacheConfig;
import com.ts.lib.videocache.listener.IVideoCacheListener;
import com.ts.lib.videocache.model.VideoCacheInfo;
import com.ts.lib.videocache.util.ProxyCacheUtils;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import fi.iki.elonen.NanoHTTPD;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The local cache proxy: one cache task per url downloads it to a file named by the url's md5, and
 * a proxy server on 127.0.0.1 serves the urls that {@link ProxyCacheUtils#getProxyUrl} gives, from
 * the cache where the bytes are there and from the original url where they are not.
 */
public final class VideoProxyCacheManager {
    private static final String TAG = "TS/videocache";
    private static final VideoProxyCacheManager INSTANCE = new VideoProxyCacheManager();

    /**
     * Keyed by the original url, not its md5. The server looks tasks up by the url query
     * parameter, so only urls with a task are served.
     */
    private final Map<String, CacheTask> tasks = new ConcurrentHashMap<>();
    /**
     * Listeners are kept apart from tasks, so they can be added before a task exists and they
     * survive a stop, until releaseProxyResources removes them.
     */
    private final Map<String, List<IVideoCacheListener>> listeners = new ConcurrentHashMap<>();
    /**
     * Shared by caller, task and server threads; Logger.join locks it.
     */
    private final StringBuilder logBuilder = new StringBuilder();
    /**
     * volatile because task and server threads read these without the manager's lock, while
     * initProxyConfig writes them under that lock.
     */
    private volatile VideoCacheConfig config;
    private volatile OkHttpClient okHttpClient;
    private volatile ProxyServer server;
    /**
     * File-name prefix that trimCache keeps; an md5 matches both the complete file and its .part
     * file.
     */
    private volatile String playingUrlMd5;

    public static VideoProxyCacheManager getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the config, trims the cache folder and (re)starts the proxy server.
     */
    public synchronized void initProxyConfig(VideoCacheConfig config) {
        // startRequestVideoInfo and open read config without a null check, so this method must
        // have run before them.
        this.config = config;
        okHttpClient = config.useOkHttp ? buildOkHttpClient(config) : null;
        File root = new File(config.cacheRoot);
        //noinspection ResultOfMethodCallIgnored
        root.mkdirs();
        // Trimming happens only here, at configuration time, never while tasks run.
        trimCache(root, config);
        // The previous server is stopped before a new one binds, so a re-init can reuse the same
        // port.
        if (server != null) {
            server.stop();
        }
        server = new ProxyServer(config.port);
        try {
            // The true argument makes the server threads daemons, so they do not keep the process
            // alive. On failure the server is cleared, so getProxyPort reports -1.
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            server = null;
            throw new UncheckedIOException(e);
        }
        Logger.i(TAG, logBuilder, "proxy server on port ", server.getListeningPort(), ", cache in ", root);
    }

    /**
     * Deletes expired files, then the oldest until the folder is under maxCacheSize; the file of
     * the playing url stays.
     */
    private void trimCache(File root, VideoCacheConfig config) {
        File[] files = root.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long size = 0;
        for (File file : files) {
            // The total includes the playing url's files; they are skipped below but still count
            // toward the limit.
            size += file.length();
        }
        long now = System.currentTimeMillis();
        for (File file : files) {
            // Read again for each file, because setPlayingUrlMd5 can change it from another thread
            // during the sweep.
            String playing = playingUrlMd5;
            if (playing != null && file.getName().startsWith(playing)) {
                continue;
            }
            // Each file is judged after the deletions before it. Example: maxCacheSize 100 and
            // oldest-first lengths 40, 40, 40 give size 120. The first file is deleted (size 80),
            // and the other two stay unless they are older than expireTime.
            if (now - file.lastModified() > config.expireTime || size >= config.maxCacheSize) {
                size -= file.length();
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    /**
     * The proxy server's port, or -1 while none runs.
     */
    public int getProxyPort() {
        ProxyServer server = this.server;
        // Read once into a local, so a concurrent initProxyConfig cannot set it to null between
        // the check and the use.
        return server == null ? -1 : server.getListeningPort();
    }

    public void addCacheListener(String url, IVideoCacheListener listener) {
        // computeIfAbsent makes the first add for a url atomic; adding the same listener twice
        // registers it twice.
        listeners.computeIfAbsent(url, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void setPlayingUrlMd5(String md5) {
        playingUrlMd5 = md5;
    }

    /**
     * Starts the url's cache task on a thread of its own, or starts it again after a stop.
     */
    public void startRequestVideoInfo(String url, Map<String, String> headers, Map<String, Object> params) {
        File root = new File(config.cacheRoot);
        // At most one task per url, even with concurrent callers. The CacheTask constructor opens
        // the file, so an open failure surfaces here as UncheckedIOException.
        CacheTask task = tasks.computeIfAbsent(url, key -> new CacheTask(key, root));
        // Headers are replaced on every call, even when the running thread is kept; the next
        // origin request reads them.
        task.start(headers == null ? Collections.emptyMap() : headers);
    }

    public void pauseCacheTask(String url) {
        CacheTask task = tasks.get(url);
        if (task != null) {
            // Pausing needs no lock, because copy() checks this volatile flag before each block.
            // Resuming must also wake a waiting thread.
            task.paused = true;
        }
    }

    public void resumeCacheTask(String url) {
        CacheTask task = tasks.get(url);
        if (task != null) {
            // The flag is cleared under the task's lock, the same lock copy() waits on, so the
            // notify cannot slip in between its check and its wait.
            synchronized (task) {
                task.paused = false;
                task.notifyAll();
            }
        }
    }

    public void stopCacheTask(String url) {
        CacheTask task = tasks.get(url);
        if (task != null) {
            task.stop();
        }
    }

    /**
     * Where byte {@code fraction} x total is not cached yet, the task downloads on from there and
     * fetches what it skipped afterwards.
     */
    public void seekToCacheTaskFromClient(String url, float fraction) {
        CacheTask task = tasks.get(url);
        // Ignored until the total is known. Example: fraction 0.25 of a 10 000 000-byte file sets
        // seekTo to 2 500 000, which copy() takes before its next block.
        if (task != null && task.info.totalSize > 0) {
            task.seekTo = (long) (fraction * task.info.totalSize);
        }
    }

    /**
     * Forgets the url's task and listeners.
     */
    public void releaseProxyResources(String url) {
        // Listeners are removed first, so the stopping task has no one left to report to.
        listeners.remove(url);
        CacheTask task = tasks.remove(url);
        if (task != null) {
            task.stop();
            // Closing under the task's lock waits for any write or readCached in progress to
            // finish.
            synchronized (task) {
                closeQuietly(task.file);
            }
        }
    }

    private List<IVideoCacheListener> listenersOf(String url) {
        List<IVideoCacheListener> list = listeners.get(url);
        // The empty list lets notifiers loop without null checks after a url's listeners are
        // removed.
        return list == null ? Collections.emptyList() : list;
    }

    private static OkHttpClient buildOkHttpClient(VideoCacheConfig config) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(config.connTimeOut, TimeUnit.MILLISECONDS)
                .readTimeout(config.readTimeOut, TimeUnit.MILLISECONDS);
        if (config.ignoreCert) {
            X509TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustAll}, new SecureRandom());
                builder.sslSocketFactory(sslContext.getSocketFactory(), trustAll)
                        .hostnameVerifier((hostname, session) -> true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return builder.build();
    }

    /**
     * Requests {@code url} from byte {@code from} on, with the headers and the config's time-outs.
     */
    private Origin open(String url, Map<String, String> headers, long from) throws IOException {
        // The config is read once, so a concurrent re-init cannot mix two configs within one
        // request.
        VideoCacheConfig config = this.config;
        // An open-ended range from the given byte. It is only sent when from > 0, so a first
        // request is a plain GET for the whole resource.
        String range = "bytes=" + from + "-";
        OkHttpClient client = okHttpClient;
        if (client != null) {
            Request.Builder request = new Request.Builder().url(url);
            // header and setRequestProperty replace earlier values, so a Range among the caller's
            // headers is overridden below.
            headers.forEach(request::header);
            if (from > 0) {
                request.header("Range", range);
            }
            Call call = client.newCall(request.build());
            Response response = call.execute();
            // Here the body stream is opened for error codes too, so callers check code before
            // reading.
            return new Origin(response.code(), response.header("Content-Range"),
                    response.body().contentLength(), response.header("Content-Type"),
                    response.body().byteStream(), response);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(config.connTimeOut);
        connection.setReadTimeout(config.readTimeOut);
        headers.forEach(connection::setRequestProperty);
        if (from > 0) {
            connection.setRequestProperty("Range", range);
        }
        int code = connection.getResponseCode();
        return new Origin(code, connection.getHeaderField("Content-Range"), connection.getContentLengthLong(),
                connection.getContentType(), code < 400 ? connection.getInputStream() : null, connection::disconnect);
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * An open response of the original url.
     */
    private static final class Origin implements Closeable {
        final int code;
        /**
         * The resource's whole length, from Content-Range or else a 200's length; -1 if unknown.
         */
        final long total;
        final String mimeType;
        final InputStream body;
        final Closeable connection;

        Origin(int code, String contentRange, long length, String mimeType, InputStream body, Closeable connection) {
            this.code = code;
            // Only a 200 gives the whole length through Content-Length; the length of a 206 is
            // just the slice.
            long total = code == 200 ? length : -1;
            if (contentRange != null && contentRange.matches("bytes \\d+-\\d+/\\d+")) {
                total = Long.parseLong(contentRange.substring(contentRange.indexOf('/') + 1));
            }
            this.total = total;
            this.mimeType = mimeType;
            this.body = body;
            this.connection = connection;
        }

        @Override
        public void close() {
            // Both are closed even if the first close fails, because closeQuietly swallows the
            // IOException.
            closeQuietly(body);
            closeQuietly(connection);
        }
    }

    /**
     * One url's download into its cache file. The file is "md5.part" until every byte is there,
     * then "md5". The cached byte runs are kept as start -> end (exclusive), merged.
     */
    private final class CacheTask implements Runnable {
        final String url;
        final File completeFile;
        final File partFile;
        final VideoCacheInfo info;
        /**
         * Guarded by the task's monitor: addCached, cachedEnd and nextGap all lock the task.
         * Example contents: {0→100, 300→400}.
         */
        final TreeMap<Long, Long> cached = new TreeMap<>();
        /**
         * One handle is shared by the writer and every ProxyStream; each seek with its read or
         * write runs under the task's lock, so file positions never interleave.
         */
        final RandomAccessFile file;
        /**
         * volatile because start() replaces it from a caller thread while the task and server
         * threads read it.
         */
        volatile Map<String, String> headers;
        volatile String mimeType = "application/octet-stream";
        volatile boolean paused;
        volatile boolean stopped;
        /**
         * -1 means no seek is pending; copy() takes the value and resets it.
         */
        volatile long seekTo = -1;
        /**
         * Published so that stop(), from another thread, can close it and unblock a read.
         */
        volatile Origin connection;
        /**
         * Guarded by the task's lock in start and awaitTotal.
         */
        Thread thread;

        CacheTask(String url, File root) {
            this.url = url;
            String md5 = ProxyCacheUtils.computeMD5(url);
            completeFile = new File(root, md5);
            partFile = new File(root, md5 + ".part");
            info = new VideoCacheInfo(url);
            try {
                // A complete file from an earlier run counts as fully cached, so its thread finds
                // no gap and only calls finish.
                if (completeFile.exists()) {
                    file = new RandomAccessFile(completeFile, "rw");
                    info.totalSize = completeFile.length();
                    addCached(0, info.totalSize);
                    info.percent = 100f;
                } else {
                    // "rw" reopens an existing .part file without truncating it, but the runs live
                    // only in memory, so its bytes are fetched and written again.
                    file = new RandomAccessFile(partFile, "rw");
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        synchronized void start(Map<String, String> headers) {
            this.headers = headers;
            // A live thread keeps running and only takes the new headers; a finished or stopped
            // thread is replaced.
            if (thread != null && thread.isAlive()) {
                return;
            }
            stopped = false;
            paused = false;
            thread = new Thread(this, "video-cache-" + completeFile.getName());
            thread.start();
        }

        void stop() {
            synchronized (this) {
                // Set under the lock and notified, so a copy() waiting while paused wakes up and
                // sees it.
                stopped = true;
                notifyAll();
            }
            // Closing the live response makes a blocked read or skip fail at once; run() then sees
            // stopped and reports nothing.
            closeQuietly(connection);
        }

        @Override
        public void run() {
            try {
                // A task reopened on a complete file already knows its size, so listeners get
                // onCacheStart before anything is fetched.
                if (info.totalSize > 0) {
                    notifyStart();
                }
                long position = 0;
                while (!stopped) {
                    // Each pass starts at the first uncached byte from where the last one stopped,
                    // wrapping to 0, so a forward seek is filled first and skipped bytes after it.
                    position = nextGap(position);
                    if (position < 0) {
                        finish();
                        return;
                    }
                    Origin origin = open(url, headers, position);
                    connection = origin;
                    try {
                        // stop() may have run while open blocked, before the connection was
                        // published and could be closed; that is why this check comes after
                        // publishing.
                        if (stopped) {
                            return;
                        }
                        if (origin.code >= 400) {
                            Logger.e(TAG, logBuilder, "cache error ", origin.code, " for ", url);
                            for (IVideoCacheListener listener : listenersOf(url)) {
                                listener.onCacheError(info, origin.code);
                            }
                            return;
                        }
                        if (info.totalSize <= 0) {
                            // The task ends when the size is unknown or over maxCacheSize.
                            // totalSize stays 0, so waiting proxy requests fall back to passing
                            // the origin through.
                            if (origin.total <= 0 || origin.total > config.maxCacheSize) {
                                for (IVideoCacheListener listener : listenersOf(url)) {
                                    listener.onCacheForbidden(info);
                                }
                                return;
                            }
                            if (origin.mimeType != null) {
                                mimeType = origin.mimeType;
                            }
                            // Set under the lock and notified, so awaitTotal() wakes at once
                            // instead of at its next 100 ms poll.
                            synchronized (this) {
                                info.totalSize = origin.total;
                                notifyAll();
                            }
                            notifyStart();
                        }
                        // A server that ignores the Range header sends the whole resource.
                        for (long skipped = 0; origin.code != 206 && skipped < position; ) {
                            // Example: position 2 000 000 and a 200 response mean 2 000 000
                            // leading bytes are discarded, over as many skip calls as the stream
                            // needs.
                            long skip = origin.body.skip(position - skipped);
                            if (skip <= 0) {
                                throw new EOFException("response ended at byte " + skipped);
                            }
                            skipped += skip;
                        }
                        // copy returns where the next pass should search from; the loop then
                        // reopens there.
                        position = copy(origin.body, position);
                    } finally {
                        // Cleared before closing, so a later stop() cannot reach a response that
                        // is already closed.
                        connection = null;
                        origin.close();
                    }
                }
            } catch (IOException e) {
                // After stop(), failures are expected because stop closes the stream under the
                // reader, so they go unreported.
                if (!stopped) {
                    Logger.e(TAG, logBuilder, "cache failed for ", url, ": ", e);
                    for (IVideoCacheListener listener : listenersOf(url)) {
                        listener.onCacheError(info, -1);
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                // Wakes any awaitTotal waiter, so it sees the thread has ended instead of waiting
                // out its time-out.
                synchronized (this) {
                    notifyAll();
                }
            }
        }

        /**
         * Writes the body from {@code position} on; returns where the next request should start: at
         * the end, where a seek asks, or where already cached bytes begin.
         */
        long copy(InputStream body, long position) throws IOException, InterruptedException {
            byte[] buffer = new byte[16 * 1024];
            while (true) {
                synchronized (this) {
                    // Pausing takes effect only between blocks, so a block that has been read is
                    // always written.
                    while (paused && !stopped) {
                        wait();
                    }
                }
                long seek = seekTo;
                seekTo = -1;
                // A seek ends this response only when its target is uncached and differs from the
                // current position. Example: position 500 000 and an uncached seekTo of 2 000 000
                // return 2 000 000, and run reopens there. A seek into cached bytes is dropped.
                if (stopped || (seek >= 0 && seek != position && cachedEnd(seek) == seek)) {
                    return seek >= 0 ? seek : position;
                }
                // The download has reached bytes that are already cached, for example bytes
                // fetched after a seek, so it stops and nextGap jumps past them.
                if (cachedEnd(position) > position) {
                    return position;
                }
                int read = body.read(buffer);
                if (read < 0) {
                    // A response shorter than totalSize is an error; reaching totalSize ends the
                    // pass, and nextGap then looks for other gaps.
                    if (position < info.totalSize) {
                        throw new EOFException("response ended at byte " + position);
                    }
                    return position;
                }
                // Seek, write and run bookkeeping form one step under the lock, so a ProxyStream
                // never sees a run before its bytes are in the file.
                synchronized (this) {
                    file.seek(position);
                    file.write(buffer, 0, read);
                    addCached(position, position + read);
                }
                position += read;
                for (IVideoCacheListener listener : listenersOf(url)) {
                    listener.onCacheProgress(info);
                }
            }
        }

        void notifyStart() {
            for (IVideoCacheListener listener : listenersOf(url)) {
                listener.onCacheStart(info);
            }
        }

        void finish() {
            synchronized (this) {
                // The rename moves only the name, so the open RandomAccessFile keeps reading and
                // writing the same data.
                if (!completeFile.exists() && !partFile.renameTo(completeFile)) {
                    Logger.w(TAG, logBuilder, "could not rename ", partFile);
                }
            }
            info.percent = 100f;
            for (IVideoCacheListener listener : listenersOf(url)) {
                listener.onCacheFinished(info);
            }
        }

        synchronized void addCached(long start, long end) {
            // Example: runs {0→100, 300→400} plus a new run 90→310. floorEntry 0→100 overlaps,
            // giving start 0 and end 310; then 300→400 starts inside that span and is absorbed,
            // leaving {0→400}. Runs that only touch also merge.
            Map.Entry<Long, Long> before = cached.floorEntry(start);
            if (before != null && before.getValue() >= start) {
                start = before.getKey();
                end = Math.max(end, before.getValue());
            }
            Map.Entry<Long, Long> next;
            while ((next = cached.ceilingEntry(start)) != null && next.getKey() <= end) {
                end = Math.max(end, next.getValue());
                cached.remove(next.getKey());
            }
            cached.put(start, end);
            long size = 0;
            // Recomputed over all runs on each write; runs never overlap, so no byte is counted
            // twice.
            for (Map.Entry<Long, Long> run : cached.entrySet()) {
                size += run.getValue() - run.getKey();
            }
            info.cachedSize = size;
            // 100 comes from finish(), once the file stands under its complete name.
            if (size < info.totalSize) {
                // Example: 2 500 000 of 10 000 000 bytes gives 25.0. While totalSize is still 0
                // the guard also skips the division.
                info.percent = size * 100f / info.totalSize;
            }
        }

        /**
         * The end of the cached run that holds {@code position}, or {@code position} itself.
         */
        synchronized long cachedEnd(long position) {
            Map.Entry<Long, Long> run = cached.floorEntry(position);
            // Example, with runs {0→400}: position 150 gives 400, position 400 gives 400 because
            // ends are exclusive, and position 500 gives 500.
            return run != null && run.getValue() > position ? run.getValue() : position;
        }

        /**
         * The first uncached byte from {@code position} on, wrapping to the start; -1 when all is
         * cached.
         */
        synchronized long nextGap(long position) {
            long total = info.totalSize;
            if (total <= 0) {
                // With the size unknown there is nothing to wrap against, so the first request
                // starts where asked.
                return position;
            }
            position = cachedEnd(position);
            if (position >= total) {
                // Example: total 1000, runs {0→200, 600→1000} and position 700. cachedEnd gives
                // 1000, so the search wraps to cachedEnd(0), which is 200, the gap after the first
                // run.
                position = cachedEnd(0);
            }
            return position >= total ? -1 : position;
        }

        synchronized int readCached(long position, byte[] buffer, int offset, int length) throws IOException {
            file.seek(position);
            return file.read(buffer, offset, length);
        }

        /**
         * Waits, up to the connect time-out, for the first response to tell the total size.
         */
        synchronized long awaitTotal() throws InterruptedException {
            // Bounded by connTimeOut and by the thread's life: a forbidden, failed or stopped task
            // returns 0 or less without waiting out the time-out.
            long end = System.currentTimeMillis() + config.connTimeOut;
            while (info.totalSize <= 0 && thread != null && thread.isAlive() && System.currentTimeMillis() < end) {
                // Polling every 100 ms as well as waking on notifyAll means a missed notify costs
                // at most one tick.
                wait(100);
            }
            return info.totalSize;
        }
    }

    /**
     * Bytes start..end (exclusive) of a task's url: from the cache file where cached, else from the
     * original url.
     */
    private final class ProxyStream extends InputStream {
        final CacheTask task;
        final long end;
        /**
         * The next byte to return; end is exclusive, so start 0 with end 1000 serves 1000 bytes.
         */
        long position;
        Origin origin;

        ProxyStream(CacheTask task, long start, long end) {
            this.task = task;
            this.position = start;
            this.end = end;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // Masking to 0..255 keeps a byte such as 0xFF from being read as -1, the end of the
            // stream.
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (position >= end) {
                return -1;
            }
            // The result never exceeds the int length that was asked for, so the cast keeps its
            // value.
            length = (int) Math.min(length, end - position);
            long cachedEnd = task.cachedEnd(position);
            int read;
            // Cached bytes take priority. An open origin response is closed, because its stream
            // position no longer matches once bytes come from the file.
            if (cachedEnd > position) {
                close();
                read = task.readCached(position, buffer, offset, (int) Math.min(length, cachedEnd - position));
            } else {
                if (origin == null) {
                    origin = open(task.url, task.headers, position);
                    // After byte 0 only a 206 is usable; a 200 starts at byte 0 and would serve
                    // the wrong bytes.
                    if (origin.code >= 400 || (position > 0 && origin.code != 206)) {
                        throw new IOException("origin answered " + origin.code + " for byte " + position);
                    }
                }
                // The origin stream is kept across reads while bytes stay uncached and is reopened
                // after a cached stretch.
                read = origin.body.read(buffer, offset, length);
            }
            if (read < 0) {
                // -1 before end means the cache file or the origin ended early, so the player gets
                // an error instead of a short body.
                throw new EOFException("source ended at byte " + position);
            }
            position += read;
            return read;
        }

        @Override
        public void close() {
            if (origin != null) {
                origin.close();
                origin = null;
            }
        }
    }

    /**
     * Answers GET, with Range, for the urls that {@link ProxyCacheUtils#getProxyUrl} gives.
     */
    private final class ProxyServer extends NanoHTTPD {

        ProxyServer(int port) {
            // Binding to loopback means only this device can reach the proxy.
            super("127.0.0.1", port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            String url = session.getParms().get("url");
            // The lookup uses the url query parameter exactly as the task was created with it; any
            // other spelling gets 404.
            CacheTask task = url == null ? null : tasks.get(url);
            if (task == null) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no cache task for " + url);
            }
            try {
                // Blocks this server thread until the task knows the size or gives up, at most for
                // the connect time-out.
                long total = task.awaitTotal();
                if (total <= 0) {
                    // Not cacheable: pass the original response through.
                    Origin origin = open(url, task.headers, 0);
                    // Status.lookup gives null for codes NanoHTTPD does not list, and those become
                    // 500. On this path the client's Range header is ignored.
                    Response.IStatus status = Response.Status.lookup(origin.code);
                    return newChunkedResponse(status == null ? Response.Status.INTERNAL_ERROR : status,
                            origin.mimeType, origin.body);
                }
                long start = 0;
                long last = total - 1;
                String range = session.getHeaders().get("range");
                // Only the "bytes=" form is parsed; any other unit serves the whole resource with
                // 200.
                boolean partial = range != null && range.startsWith("bytes=");
                if (partial) {
                    String[] bounds = range.substring("bytes=".length()).split("-", -1);
                    // Example, with total 1000: bytes=-300 gives 700..999, bytes=500- gives
                    // 500..999, and bytes=0-2000 is capped at 999.
                    if (bounds[0].isEmpty()) {
                        start = Math.max(0, total - Long.parseLong(bounds[1]));
                    } else {
                        start = Long.parseLong(bounds[0]);
                        if (!bounds[1].isEmpty()) {
                            last = Math.min(last, Long.parseLong(bounds[1]));
                        }
                    }
                    if (start > last) {
                        Response response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                        response.addHeader("Content-Range", "bytes */" + total);
                        return response;
                    }
                }
                Response response = newFixedLengthResponse(partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
                        task.mimeType, new ProxyStream(task, start, last + 1), last + 1 - start);
                response.addHeader("Accept-Ranges", "bytes");
                if (partial) {
                    response.addHeader("Content-Range", "bytes " + start + "-" + last + "/" + total);
                }
                return response;
            } catch (IOException | InterruptedException e) {
                // A failure while waiting or opening the origin answers 400 with the exception's
                // text.
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(e));
            }
        }
    }
}

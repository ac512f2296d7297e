/*
 * An in-process HTTP origin for tests on a free local port. It serves fixed random bytes, and
 * records each /video request's Range and X-Test headers so tests can check what the proxy asked
 * for. delayMs slows sending so a test can act while a download is still running. close stops the
 * server.
 */
package com.ts.lib.player;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small origin server on 127.0.0.1 for the tests: /video serves {@link #bytes} with Range
 * support, /chunked serves them without a length; any other path is 404.
 */
public final class TestOrigin implements Closeable {
    /**
     * The second group is empty for an open range such as bytes=100-.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    public final byte[] bytes;
    /** The Range header of each /video request, "" where there was none. */
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    /** The X-Test header of each /video request. */
    public final List<String> testHeaders = new CopyOnWriteArrayList<>();
    /** A pause after each 8 KB sent. */
    public volatile int delayMs;
    private final HttpServer server;

    public TestOrigin(int size) throws IOException {
        bytes = new byte[size];
        // Seeded with the size, so two origins of the same size serve the same bytes.
        new Random(size).nextBytes(bytes);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/video", this::video);
        server.createContext("/chunked", exchange -> {
            // With HttpServer, a length of 0 means chunked encoding, so no Content-Length is sent.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        // A cached pool serves concurrent requests without queueing one behind another.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void video(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(range == null ? "" : range);
        // A missing header is stored as "null" through String.valueOf.
        testHeaders.add(String.valueOf(exchange.getRequestHeaders().getFirst("X-Test")));
        int start = 0;
        int end = bytes.length;
        if (range != null) {
            Matcher matcher = RANGE.matcher(range);
            // Must be called before group. A Range that doesn't match this pattern makes group
            // throw, and that request fails.
            matcher.matches();
            start = Integer.parseInt(matcher.group(1));
            // end is exclusive. bytes=100-199 gives start 100, end 200, a 100-byte body, and
            // Content-Range bytes 100-199/<length>.
            end = matcher.group(2).isEmpty() ? end : Integer.parseInt(matcher.group(2)) + 1;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (end - 1) + "/" + bytes.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        // 206 with the range's length when a Range was sent, otherwise 200 with the whole array.
        exchange.sendResponseHeaders(range == null ? 200 : 206, end - start);
        try (OutputStream out = exchange.getResponseBody()) {
            // Sends 8192-byte chunks and flushes each one, so progress is visible to the client,
            // with the optional pause after each.
            for (int i = start; i < end; i += 8192) {
                out.write(bytes, i, Math.min(8192, end - i));
                out.flush();
                if (delayMs > 0) {
                    Thread.sleep(delayMs);
                }
            }
        } catch (IOException | InterruptedException closedByClient) {
            exchange.close();
        }
    }

    /** Polls the condition for up to ten seconds. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 polls of 10 ms, about ten seconds.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        // Checked once more, so a condition that becomes true on the last poll still returns true.
        return condition.getAsBoolean();
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }
}

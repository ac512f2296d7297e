/*
 * Builds the local proxy url for a media url and the MD5 key used for it. getProxyUrl asks
 * VideoProxyCacheManager for the current port, so whether it returns a proxy url depends on
 * whether the server has started. The same MD5 also names the cached file under the cache folder.
 */
package com.ts.lib.videocache.util;

import com.ts.lib.videocache.VideoProxyCacheManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public final class ProxyCacheUtils {

    private ProxyCacheUtils() {
    }

    /**
     * The MD5 of the string, as lowercase hex.
     */
    public static String computeMD5(String string) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(string.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // For a Byte argument, %02x formats negative values as unsigned, so every byte
                // gives exactly two digits and the result is always 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this only wraps a checked exception that
            // cannot occur in practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The local proxy's url for {@code url}, which carries the original url; the url unchanged while
     * no proxy server runs. The proxy sends the headers that the url's cache task was started with.
     */
    public static String getProxyUrl(String url, Map<String, String> headers, Map<String, Object> params) {
        int port = VideoProxyCacheManager.getInstance().getProxyPort();
        // A port of 0 or below means no proxy is listening. The url is then returned as is and
        // played directly.
        if (port <= 0) {
            return url;
        }
        try {
            return "http://127.0.0.1:" + port + "/" + computeMD5(url) + "?url=" + URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

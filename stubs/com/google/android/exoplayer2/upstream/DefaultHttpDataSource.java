/*
 * Keeps the caller's map as is, where ExoPlayer copies its entries.
 */
package com.google.android.exoplayer2.upstream;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for ExoPlayer 2's DefaultHttpDataSource (ExoPlayer is not served here).
 */
public final class DefaultHttpDataSource {

    public static final class Factory implements DataSource.Factory {
        private Map<String, String> requestProperties = Collections.emptyMap();

        public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
            requestProperties = defaultRequestProperties;
            return this;
        }

        @Override
        public Map<String, String> getRequestProperties() {
            return requestProperties;
        }
    }
}

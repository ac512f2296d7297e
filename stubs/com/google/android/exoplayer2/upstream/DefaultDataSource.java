/*
 * Context is ignored, unlike ExoPlayer, which reads local content with it.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for ExoPlayer 2's DefaultDataSource (ExoPlayer is not served here): local uris are read
 * by MediaPlayer itself, network ones with the upstream factory's headers.
 */
public final class DefaultDataSource {

    public static final class Factory implements DataSource.Factory {
        private final DataSource.Factory upstreamFactory;

        public Factory(Context context, DataSource.Factory upstreamFactory) {
            this.upstreamFactory = upstreamFactory;
        }

        @Override
        public Map<String, String> getRequestProperties() {
            return upstreamFactory.getRequestProperties();
        }
    }
}

/*
 * Unlike ExoPlayer's, this factory never creates data sources.
 */
package com.google.android.exoplayer2.upstream;

import java.util.Map;

/**
 * Stand-in for ExoPlayer 2's DataSource (ExoPlayer is not served here). MediaPlayer does its own
 * reading, so a factory only hands on the request headers it was given.
 */
public interface DataSource {

    interface Factory {
        /**
         * Stand-in only: the headers that MediaPlayer sends with its HTTP requests.
         */
        Map<String, String> getRequestProperties();
    }
}

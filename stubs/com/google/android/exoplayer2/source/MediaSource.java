package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.MediaItem;

import java.util.Map;

/**
 * Stand-in for ExoPlayer 2's MediaSource (ExoPlayer is not served here): a media item and the
 * request headers that MediaPlayer sends for it.
 */
public final class MediaSource {
    public final MediaItem mediaItem;
    public final Map<String, String> requestProperties;

    MediaSource(MediaItem mediaItem, Map<String, String> requestProperties) {
        this.mediaItem = mediaItem;
        this.requestProperties = requestProperties;
    }
}

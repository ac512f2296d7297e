package com.google.android.exoplayer2;

import android.net.Uri;

/**
 * Stand-in for ExoPlayer 2's MediaItem (ExoPlayer is not served here): a uri and its mime type.
 */
public final class MediaItem {

    public static final class LocalConfiguration {
        public final Uri uri;
        public final String mimeType;

        LocalConfiguration(Uri uri, String mimeType) {
            this.uri = uri;
            this.mimeType = mimeType;
        }
    }

    public static final class Builder {
        private Uri uri;
        private String mimeType;

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public MediaItem build() {
            // Made even when no uri was set, unlike ExoPlayer, whose builder leaves
            // localConfiguration null then.
            return new MediaItem(new LocalConfiguration(uri, mimeType));
        }
    }

    public final LocalConfiguration localConfiguration;

    private MediaItem(LocalConfiguration localConfiguration) {
        this.localConfiguration = localConfiguration;
    }
}

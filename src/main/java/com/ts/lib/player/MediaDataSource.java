/*
 * Describes what to play: a URI with an optional MIME type and request headers, held in a
 * PlaybackConfiguration that MediaDataSource wraps. Instances come from the Builder or from the
 * fromUri shortcuts, which leave the type and the headers null. Both classes are Parcelable. The
 * outer class writes its configuration as a nested parcelable, and the configuration writes the
 * uri, the MIME type and then the headers as a Bundle, reading them back in the same order.
 */
package com.ts.lib.player;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.ts.lib.common.util.Util;

import java.util.Map;

public final class MediaDataSource implements Parcelable {

    /**
     * The only field. MediaDataSource does not override equals, so two instances compare by
     * identity even when their configurations are equal.
     */
    public final PlaybackConfiguration playbackConfiguration;

    public MediaDataSource(PlaybackConfiguration playbackConfiguration) {
        this.playbackConfiguration = playbackConfiguration;
    }

    /**
     * Creates a {@link MediaDataSource} whose {@link PlaybackConfiguration} uses the given {@link Uri}.
     */
    public static MediaDataSource fromUri(Uri uri) {
        return new Builder().setUri(uri).build();
    }

    /**
     * Converts the given string {@code uri} into a {@link MediaDataSource}; a {@code null} string
     * gives a {@code null} uri.
     */
    public static MediaDataSource fromUri(String uri) {
        return new Builder().setUri(uri).build();
    }


    public static class PlaybackConfiguration implements Parcelable {

        public final Uri uri;
        public final String mimeType;
        /**
         * Stores the map reference it is given and may be null.
         */
        public final Map<String, String> headers;

        public PlaybackConfiguration(
                Uri uri,
                String mimeType,
                Map<String, String> headers
        ) {
            this.uri = uri;
            this.mimeType = mimeType;
            this.headers = headers;
        }

        public PlaybackConfiguration(Parcel in) {
            // Reads the fields in the same order writeToParcel writes them; changing one side
            // alone would misread the parcel.
            this.uri = in.readParcelable(Uri.class.getClassLoader());
            this.mimeType = in.readString();
            this.headers = Util.readMapFromBundle(in, Bundle.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeParcelable(uri, flags);
            out.writeString(mimeType);
            // The headers travel as a Bundle, so Util.readMapFromBundle in the Parcel constructor
            // must stay its counterpart.
            Util.writeMapAsBundle(out, headers);
        }

        @Override
        public int hashCode() {
            // Requires a non-null uri, while a null mimeType or null headers each add 0. With both
            // null the result is 31 * 31 * uri.hashCode(), that is 961 times the uri hash.
            int result = uri.hashCode();
            result = 31 * result + (mimeType == null ? 0 : mimeType.hashCode());
            result = 31 * result + (headers == null ? 0 : headers.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof PlaybackConfiguration)) {
                return false;
            }
            PlaybackConfiguration other = (PlaybackConfiguration) obj;
            // Compares uri directly and the other two fields null-safely, using the same fields as
            // hashCode.
            return uri.equals(other.uri) && Util.areEqual(mimeType, other.mimeType) && Util.areEqual(headers, other.headers);
        }

        public static final Creator<PlaybackConfiguration> CREATOR =
                new Creator<PlaybackConfiguration>() {

                    @Override
                    public PlaybackConfiguration createFromParcel(Parcel in) {
                        return new PlaybackConfiguration(in);
                    }

                    @Override
                    public PlaybackConfiguration[] newArray(int size) {
                        return new PlaybackConfiguration[size];
                    }
                };
    }

    /**
     * A builder for {@link MediaDataSource} instances.
     */
    public static final class Builder {
        /**
         * All three fields start null. build can be called repeatedly, and each call makes a new
         * configuration from the current values.
         */
        public Uri uri;
        public String mimeType;
        public Map<String, String> headers;

        public Builder setUri(String uri) {
            // Parses only non-null strings, so a null string clears the uri.
            return setUri(uri == null ? null : Uri.parse(uri));
        }

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        /**
         * Creates a {@link MediaDataSource} instance with the current builder values.
         */
        public MediaDataSource build() {
            // Passes the headers map by reference, so later changes to that map show up in the
            // built configuration.
            PlaybackConfiguration playbackConfiguration = new PlaybackConfiguration(uri, mimeType, headers);
            return new MediaDataSource(playbackConfiguration);
        }
    }


    // Parcelable implementation.

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the configuration with its own writeToParcel; the Parcel constructor reads it
        // back with that class's loader.
        dest.writeParcelable(playbackConfiguration, flags);
    }

    /**
     * Object that can restore {@code MediaDataSource} from a {@link Parcel}.
     */
    public static final Creator<MediaDataSource> CREATOR =
            new Creator<MediaDataSource>() {
                @Override
                public MediaDataSource createFromParcel(Parcel in) {
                    return new MediaDataSource(in);
                }

                @Override
                public MediaDataSource[] newArray(int size) {
                    return new MediaDataSource[size];
                }
            };

    public MediaDataSource(Parcel in) {
        this.playbackConfiguration = in.readParcelable(PlaybackConfiguration.class.getClassLoader());
    }
}

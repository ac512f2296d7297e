/*
 * Checks that MediaDataSource survives a Parcel write and read. roundTrip writes the source,
 * rewinds, and rebuilds it through CREATOR. The test covers a source with uri, mime type and
 * headers, and a bare one made by fromUri whose nulls must stay null.
 */
package com.ts.lib.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MediaDataSourceTest {

    private static MediaDataSource roundTrip(MediaDataSource source) {
        Parcel parcel = Parcel.obtain();
        source.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so it must be rewound before CREATOR
        // reads it.
        parcel.setDataPosition(0);
        MediaDataSource copy = MediaDataSource.CREATOR.createFromParcel(parcel);
        // Recycled only after the copy has been read.
        parcel.recycle();
        return copy;
    }

    @Test
    public void parcelsToAnEqualValue() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", "http://example.test/");
        headers.put("X-Test", "1");
        MediaDataSource source = new MediaDataSource.Builder()
                .setUri("http://example.test/a.mp4").setMimeType("video/mp4").setHeaders(headers).build();

        MediaDataSource copy = roundTrip(source);

        assertEquals(source.playbackConfiguration, copy.playbackConfiguration);
        assertEquals(headers, copy.playbackConfiguration.headers);

        // fromUri sets only the uri; mimeType and headers are null and stay null after the round
        // trip.
        MediaDataSource bare = roundTrip(MediaDataSource.fromUri("file:///sdcard/a.mp4"));
        assertEquals("file:///sdcard/a.mp4", bare.playbackConfiguration.uri.toString());
        assertNull(bare.playbackConfiguration.mimeType);
        assertNull(bare.playbackConfiguration.headers);
    }
}

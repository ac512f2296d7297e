/*
 * Checks that VideoSurfaceLifeCycle forwards surfaces and sizes to its OnSurfaceListener from
 * three sources: a bare Surface, a SurfaceView and a TextureView. The listener here logs each
 * surface into surfaces and each size as "WxH" into sizes. Clearing must send a null surface and
 * unhook the lifeCycle from its view. Robolectric's shadow SurfaceView gives a fake holder whose
 * registered callbacks can be read and fired by hand.
 */
package com.ts.lib.player.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoSurfaceLifeCycleTest {
    private final List<Surface> surfaces = new ArrayList<>();
    private final List<String> sizes = new ArrayList<>();
    private final VideoSurfaceLifeCycle lifeCycle = new VideoSurfaceLifeCycle(new VideoSurfaceLifeCycle.OnSurfaceListener() {
        @Override
        public void onSurfaceChanged(int width, int height) {
            sizes.add(width + "x" + height);
        }

        @Override
        public void onSurfaceAvailable(Surface surface, int width, int height) {
            surfaces.add(surface);
        }
    });
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void surfaceReachesListener() {
        Surface surface = new Surface(new SurfaceTexture(0));
        // Setting a surface directly must pass the same object and its size straight through.
        lifeCycle.setVideoSurface(surface, 640, 360, false);
        assertSame(surface, surfaces.get(0));
        assertEquals("640x360", sizes.get(0));

        // Clearing with a surface other than the current one is ignored, so nothing is added;
        // clearing the current one sends null.
        lifeCycle.clearVideoSurface(new Surface(new SurfaceTexture(1)));
        assertEquals(1, surfaces.size());
        lifeCycle.clearVideoSurface(surface);
        assertNull(surfaces.get(1));
    }

    @Test
    public void surfaceViewReachesListener() {
        SurfaceView surfaceView = new SurfaceView(context);
        lifeCycle.setVideoSurfaceView(surfaceView);
        // Exactly one holder callback, the lifeCycle's, must be registered by setVideoSurfaceView.
        List<SurfaceHolder.Callback> callbacks = new ArrayList<>(shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks());
        assertEquals(1, callbacks.size());

        shadowOf(surfaceView).getFakeSurfaceHolder().emitSurfaceChanged(0, 1280, 720);
        assertEquals("1280x720", sizes.get(sizes.size() - 1));
        // Destroying the holder's surface must report a 0x0 size.
        callbacks.get(0).surfaceDestroyed(surfaceView.getHolder());
        assertEquals("0x0", sizes.get(sizes.size() - 1));

        lifeCycle.clearVideoSurfaceView(surfaceView);
        assertNull(surfaces.get(surfaces.size() - 1));
        // Clearing the view must remove the callback from the holder.
        assertEquals(0, shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks().size());
    }

    @Test
    public void textureViewReachesListener() {
        TextureView textureView = new TextureView(context);
        lifeCycle.setVideoTextureView(textureView);
        // The lifeCycle itself is set as the TextureView's listener.
        assertSame(lifeCycle, textureView.getSurfaceTextureListener());

        // Fired by hand; the listener must receive a non-null Surface built from the texture, and
        // the size given here.
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        assertNotNull(surfaces.get(0));
        assertEquals("320x240", sizes.get(0));

        // A destroyed texture must send a null surface.
        textureView.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0));
        assertNull(surfaces.get(1));

        lifeCycle.clearVideoTextureView(textureView);
        assertNull(textureView.getSurfaceTextureListener());
    }
}

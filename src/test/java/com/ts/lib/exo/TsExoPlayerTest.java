/*
 * Robolectric tests of the Exo-backed TsPlayer. ShadowMediaPlayer stands in for the engine: every
 * data source gets the mutable mediaInfo field, and the create listener keeps the last engine's
 * shadow in engine. All callbacks go into the shared events list, which the tests compare against.
 * The play helper builds a player, starts it, and runs the looper past the preparation delay. Each
 * test then moves the main looper's clock to drive playback and checks state, callbacks and the
 * uri the engine was given.
 */
package com.ts.lib.exo;

import static com.ts.lib.player.TestOrigin.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.ts.lib.common.PlayerLibraryInfo;
import com.ts.lib.player.BasePlayer;
import com.ts.lib.player.MediaDataSource;
import com.ts.lib.player.Player;
import com.ts.lib.player.TestOrigin;
import com.ts.lib.player.TsPlayer;
import com.ts.lib.player.cache.LocalCacheProxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TsExoPlayerTest {
    private static final String CLIP = "file:///sdcard/clip.mp4";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final Player.PlayerListener recorder = new Player.PlayerListener() {
        public void onPrepared() {
            events.add("prepared");
        }

        public void onCompletion() {
            events.add("completion");
        }

        public void onProgressChanged(Player.PositionInfo info) {
            events.add("progress " + info.currentPositionMs);
        }

        public void onNetworkTypeChanged(int type, String name) {
            events.add("network " + type);
        }

        public void onError(int code, String info) {
            events.add("error " + code);
        }
    };
    /**
     * A 10000 ms clip with a 100 ms preparation delay. Tests may change this object before calling
     * play, because the provider returns this same instance.
     */
    private ShadowMediaPlayer.MediaInfo mediaInfo = new ShadowMediaPlayer.MediaInfo(10_000, 100);
    /**
     * Replaced each time a MediaPlayer is created, so it refers to the newest player's engine.
     */
    private ShadowMediaPlayer engine;

    @Before
    public void setUp() {
        // Resets the cache proxy's initialized flag before every test.
        LocalCacheProxy.Config.setInitialized(false);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> mediaInfo);
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> engine = shadow);
    }

    /**
     * Sends every source with an X-Test: yes header so a test can check that headers reach the
     * origin. Idling 100 ms covers the preparation delay, so "prepared" has already been recorded
     * when this returns.
     */
    private BasePlayer play(TsPlayer.Builder builder, String uri) {
        BasePlayer player = (BasePlayer) builder.build();
        player.addListener(recorder);
        player.setDataSource(new MediaDataSource.Builder().setUri(uri)
                .setHeaders(Collections.singletonMap("X-Test", "yes")).build());
        player.prepare();
        player.play();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return player;
    }

    @Test
    public void buildGivesTheExoEngineOnce() {
        TsPlayer.Builder builder = new TsPlayer.Builder(context);
        TsPlayer player = builder.build();

        assertTrue(player instanceof TsExoPlayer);
        // A builder builds only once; a second build throws.
        assertThrows(IllegalStateException.class, builder::build);
        assertTrue(PlayerLibraryInfo.registeredModules().contains("TsExoPlayer"));
        player.release();
    }

    @Test
    public void playsSeeksPausesAndCompletesAClip() {
        BasePlayer player = play(new TsPlayer.Builder(context), CLIP);
        assertEquals("prepared", events.get(0));
        assertEquals(Player.STATE_PLAYING, player.playbackState);
        assertEquals(10_000, player.getDuration());

        ShadowLooper.idleMainLooper(1_000, TimeUnit.MILLISECONDS);
        // Progress is reported every 500 ms of play, so one second gives positions 500 and 1000
        // after prepared.
        assertEquals(List.of("prepared", "progress 500", "progress 1000"), events);

        player.setSeekType(Player.EXACT);
        player.seekTo(5_000);
        // The player stays in STATE_SEEKING until the looper runs the engine's seek completion.
        assertEquals(Player.STATE_SEEKING, player.playbackState);
        ShadowLooper.idleMainLooper(0, TimeUnit.MILLISECONDS);
        assertEquals(Player.STATE_PLAYING, player.playbackState);
        assertEquals(5_000, player.getCurrentPosition());

        player.pause();
        // The clock moves a full second while paused, but the position stays at 5000.
        ShadowLooper.idleMainLooper(1_000, TimeUnit.MILLISECONDS);
        assertEquals(Player.STATE_PAUSE, player.playbackState);
        assertFalse(player.isPlaying());
        assertEquals(5_000, player.getCurrentPosition());

        player.play();
        // Playing 5000 ms from 5000 reaches the 10000 ms duration, which fires completion and ends
        // in STATE_ENDED.
        ShadowLooper.idleMainLooper(5_000, TimeUnit.MILLISECONDS);
        assertEquals("completion", events.get(events.size() - 1));
        assertEquals(Player.STATE_ENDED, player.playbackState);

        player.release();
        assertEquals(Player.STATE_IDLE, player.playbackState);
        // Once released, the player rejects play.
        assertThrows(IllegalStateException.class, player::play);
    }

    @Test
    public void engineErrorReachesOnError() {
        // The engine fails 1000 ms into playback with what = MEDIA_ERROR_UNKNOWN and extra =
        // MEDIA_ERROR_IO.
        mediaInfo.scheduleErrorAtOffset(1_000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        BasePlayer player = play(new TsPlayer.Builder(context), CLIP);
        // 1500 ms covers the 1000 ms offset, even counting the 100 ms already idled in play.
        ShadowLooper.idleMainLooper(1_500, TimeUnit.MILLISECONDS);

        // The engine error reaches listeners as code 2000, and the player drops to IDLE.
        assertTrue(events.toString(), events.contains("error 2000"));
        assertEquals(Player.STATE_IDLE, player.playbackState);
        player.release();
    }

    @Test
    public void networkUriPlaysThroughTheCacheProxyAndFilesDoNot() throws Exception {
        // A 256 KB origin on a real socket; try-with-resources stops it after the test.
        try (TestOrigin origin = new TestOrigin(256 * 1024)) {
            String url = origin.url("/video");
            BasePlayer player = play(new TsPlayer.Builder(context).enableCache(), url);

            String played = engine.getSourceUri().toString();
            assertTrue(played, played.startsWith("http://127.0.0.1:"));
            // The engine gets the proxy url, and its url query parameter decodes back to the
            // origin url.
            assertEquals(url, Uri.parse(played).getQueryParameter("url"));
            // The download runs off the looper, so the test polls for up to ten seconds for the
            // cache to fill.
            assertTrue(await(() -> player.getCachePercent() == 100f));
            // The X-Test header given to the data source was forwarded by the proxy to the origin.
            assertEquals("yes", origin.testHeaders.get(0));
            player.release();

            BasePlayer local = play(new TsPlayer.Builder(context).enableCache(), CLIP);
            // A file uri is passed to the engine unchanged, and no caching takes place.
            assertEquals(CLIP, engine.getSourceUri().toString());
            assertEquals(0f, local.getCachePercent(), 0f);
            local.release();
        }
    }

    @Test
    public void lifecycleOwnerObservesUntilDestroyAndNetworkChangesArrive() {
        List<LifecycleObserver> observers = new ArrayList<>();
        // A hand-made Lifecycle that only records observers, so the test can see what the player
        // adds and removes.
        Lifecycle lifecycle = new Lifecycle() {
            public void addObserver(LifecycleObserver observer) {
                observers.add(observer);
            }

            public void removeObserver(LifecycleObserver observer) {
                observers.remove(observer);
            }

            public State getCurrentState() {
                return State.RESUMED;
            }
        };
        LifecycleOwner owner = () -> lifecycle;
        // Building with an owner registers the player itself as an observer.
        TsPlayer player = new TsPlayer.Builder(context, owner).build();
        player.addListener(recorder);
        assertEquals(List.of(player), observers);

        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // Sets Wi-Fi as the active network. The broadcast below makes the player read it and
        // notify listeners.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // No data source was set, so the only event is the network change, carrying TYPE_WIFI.
        assertEquals(List.of("network " + ConnectivityManager.TYPE_WIFI), events);

        ((DefaultLifecycleObserver) player).onDestroy(owner);
        assertTrue(observers.isEmpty());
        player.release();
    }
}

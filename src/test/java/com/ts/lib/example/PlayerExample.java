/*
 * A manual run that plays one url through the cache proxy under Robolectric and prints prepared,
 * progress, seek, pause and cache state to stdout. Playback time moves only when the test idles
 * the main looper. The download runs on real threads, so the test waits in wall-clock time with
 * Thread.sleep. The steps run in order: play a quarter, seek to the middle, wait for the cache,
 * pause, then play to the end and release.
 */
package com.ts.lib.example;

import android.content.Context;

import com.ts.lib.player.BasePlayer;
import com.ts.lib.player.MediaDataSource;
import com.ts.lib.player.Player;
import com.ts.lib.player.TsPlayer;
import com.ts.lib.videocache.util.ProxyCacheUtils;
import com.ts.lib.videocache.util.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * The library's example: an app plays a url with the cache on. Robolectric plays the device, so
 * the main looper's clock moves playback on. Not part of the default test run:
 * {@code mvn -B -q test -Dtest=PlayerExample -Durl=<media url> -Dduration=<ms>}
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    @Test
    public void play() throws InterruptedException {
        String url = System.getProperty("url");
        // Without -Dduration, the clip is taken to be 10000 ms long.
        int duration = Integer.parseInt(System.getProperty("duration", "10000"));
        // The device's part: Robolectric's MediaPlayer decodes nothing, so it is told the clip's length.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(duration, 0));

        Context context = RuntimeEnvironment.getApplication();
        // The cast to BasePlayer gives access to positionInfo and getCachePercent, which the
        // printing below uses.
        BasePlayer player = (BasePlayer) new TsPlayer.Builder(context).enableCache().build();
        // Progress is reported once per second of looper time.
        player.positionInfo.setIntervalTimeMs(1000);
        player.addListener(new Player.PlayerListener() {
            @Override
            public void onPrepared() {
                System.out.println("prepared: " + player.getDuration() + " ms");
            }

            @Override
            public void onProgressChanged(Player.PositionInfo info) {
                System.out.println("progress: " + info.formatCurrentPositionElapsedTime() + " / "
                        + info.formatDurationTime() + ", cached " + player.getCachePercent() + " %");
            }

            @Override
            public void onCompletion() {
                System.out.println("completion");
            }

            @Override
            public void onError(int code, String info) {
                System.out.println("error " + code + ": " + info);
            }
        });
        player.setDataSource(MediaDataSource.fromUri(url));
        player.prepare();
        player.play();
        // Advancing the looper clock by duration / 4 plays 2500 ms with the default duration.
        // Prepare and progress callbacks fire during this idle.
        ShadowLooper.idleMainLooper(duration / 4, TimeUnit.MILLISECONDS);

        player.seekTo(duration / 2);
        // Idling for zero time runs the pending seek completion, so getCurrentPosition reports the
        // new position.
        ShadowLooper.idleMainLooper(0, TimeUnit.MILLISECONDS);
        System.out.println("seeked to " + player.getCurrentPosition() + " ms");
        // Waits at most 100 × 100 ms, about 10 s of real time, for the download to reach 100 %.
        // The loop then continues either way.
        for (int i = 0; i < 100 && player.getCachePercent() < 100; i++) {
            Thread.sleep(100);
        }
        player.pause();
        // The printed path is the cache folder plus the url's MD5, the same key that appears in
        // the proxy url.
        System.out.println("paused at " + player.getCurrentPosition() + " ms, cached " + player.getCachePercent()
                + " % in " + new File(StorageUtils.getVideoFileDir(context), ProxyCacheUtils.computeMD5(url)));

        player.play();
        // Idling a full duration from the middle is enough to reach completion.
        ShadowLooper.idleMainLooper(duration, TimeUnit.MILLISECONDS);
        player.release();
        System.out.println("released");
    }
}

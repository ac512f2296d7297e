/*
 * Checks PositionInfo's time strings and buffered fraction with fixed values, including the
 * zero-duration case.
 */
package com.ts.lib.player;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PositionInfoTest {

    @Test
    public void formatsTimesAndBufferedFraction() {
        Player.PositionInfo info = new Player.PositionInfo();
        info.currentPositionMs = 61_500;
        info.bufferedPositionMs = 30_000;
        info.durationMs = 120_000;

        // 61500 ms shows as 01:02, so half-seconds round up rather than being cut off.
        assertEquals("01:02", info.formatCurrentPositionElapsedTime());
        assertEquals("00:30", info.formatBufferedTime());
        assertEquals("02:00", info.formatDurationTime());
        // At an hour or more, an hour field is added without zero padding: 3723000 ms is 1:02:03.
        assertEquals("1:02:03", info.formatElapsedTime(3_723_000));
        // 30000 / 120000 gives 0.25.
        assertEquals(0.25f, info.getBufferedPercentage(), 0f);

        info.durationMs = 0;
        // A zero duration gives 0 rather than dividing by zero.
        assertEquals(0f, info.getBufferedPercentage(), 0f);
    }
}

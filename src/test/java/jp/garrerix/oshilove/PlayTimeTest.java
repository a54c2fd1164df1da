/*
 * Drives script play_time through its timed commands and checks each one by its local flags, the
 * phase, the shadowed vibrator and the SE0 track. Flags f1 to f3 come from waits on the wall
 * clock, so they are polled with waitUntil, while the delayed sound effect follows run, which
 * moves the game's own clock.
 */
package jp.garrerix.oshilove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Time: wait, wait2, timer, delay, vibration. */
@RunWith(RobolectricTestRunner.class)
public class PlayTimeTest {

    @Test
    public void waitsTimerDelayAndVibration() {
        AppRunner r = AppRunner.startToTitle();
        LocalData.Flags f = r.avg.localdata.flags;
        r.play("play_time");
        assertEquals(TStatus.PWaitTick, r.avg.getPhase());      // #wait 1000 (wall clock)
        assertNull(f.getLocalFlag("f1"));
        r.waitUntil(() -> f.getLocalFlag("f1") != null, 5000);
        r.waitUntil(() -> f.getLocalFlag("f2") != null, 5000);   // #wait2 100
        r.waitUntil(() -> f.getLocalFlag("f3") != null, 5000);   // #timer wait 200
        r.runUntil(() -> r.avg.getPhase() == TStatus.PKeyWaitTick, 100);

        Vibrator vibrator = (Vibrator) r.avg.getSystemService(Context.VIBRATOR_SERVICE);
        // The shadowed vibrator reports the length of its last vibration in milliseconds.
        assertEquals(150, shadowOf(vibrator).getMilliseconds());
        assertNull(r.playing(TMediaPlayer.TrackSE0));            // #delay 300 se play_se1
        // Once 300 ms have passed, the sound held by the delay must be on SE0.
        r.run(300);
        assertEquals("se/play_se1", r.playing(TMediaPlayer.TrackSE0));

        r.tap(640, 360);                         // a tap ends #wait and #wait2 early
        assertEquals(TStatus.PWaitTick, r.avg.getPhase());
        // This tap ends the wait that the previous tap began. Flag 4 then reads 1 and the script
        // stands in wait2, which the next tap ends so that flag 5 reads 1.
        r.tap(640, 360);
        assertEquals(1, f.getLocalFlag(4));
        assertEquals(TStatus.PWait2Tick, r.avg.getPhase());
        r.tap(640, 360);
        assertEquals(1, f.getLocalFlag(5));
    }
}

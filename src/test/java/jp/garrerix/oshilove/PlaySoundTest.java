package jp.garrerix.oshilove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** Sound: bgm (loop, fade-out, wait), se, se ex, se2, voice wait and stop. */
@RunWith(RobolectricTestRunner.class)
public class PlaySoundTest {

    @Test
    public void bgmSeAndVoice() throws Exception {
        AppRunner r = AppRunner.startToTitle();
        // The file only has to exist in the data path before play_sound starts; the assertions
        // check names only, so any bytes will do.
        try (FileOutputStream out = new FileOutputStream(new File(r.avg.tStorageBeta.getDataPath(), "play_bgm.snd"))) {
            out.write(new byte[] { 1, 2, 3 });   // BGM is read from the data path
        }
        LocalData.Flags f = r.avg.localdata.flags;
        r.play("play_sound");
        assertEquals("play_bgm.snd", r.playing(TMediaPlayer.TrackBGM));
        assertEquals("se/play_se1", r.playing(TMediaPlayer.TrackSE0));
        assertEquals("se/play_se2", r.playing(TMediaPlayer.TrackSE2));   // se ex 2
        r.run(1500);                             // each sound lasts 1 s
        // At 1.5 s the BGM is past its one-second length, so still playing shows it looped.
        assertEquals("play_bgm.snd", r.playing(TMediaPlayer.TrackBGM));   // loops
        assertNull(r.playing(TMediaPlayer.TrackSE0));                    // played once
        assertEquals("se/play_se2", r.playing(TMediaPlayer.TrackSE2));   // loop 0 repeats

        r.tap(640, 360);                         // bgm stop 1000, se ex 2 stop, se2, se wait
        assertEquals(TStatus.PSEWaitTick, r.avg.getPhase());
        assertTrue(Arrays.asList("play_se1", "play_se2", "play_se3").contains(r.playing(TMediaPlayer.TrackSE0)));
        assertEquals("play_bgm.snd", r.playing(TMediaPlayer.TrackBGM));   // fading out
        // The runs are bounded: a fade that never finishes fails the test instead of hanging it.
        r.runUntil(() -> r.playing(TMediaPlayer.TrackSE2) == null, 500);  // fading out
        r.runUntil(() -> f.getLocalFlag("f1") != null, 2000);           // the se wait is over
        // The BGM fade-out goes by the real clock, so the run clock cannot end it; 20000 is only
        // an upper bound.
        r.waitUntil(() -> r.playing(TMediaPlayer.TrackBGM) == null, 20000);   // 1 s, wall clock

        r.tap(640, 360);                         // #bgm play_bgm 1, #bgm wait
        assertEquals(TStatus.PBGMWaitTick, r.avg.getPhase());
        assertEquals("play_bgm.snd", r.playing(TMediaPlayer.TrackBGM));
        // Half of the one-second play: #bgm wait must still hold, so f2 is still unset.
        r.runClock(500);
        assertNull(f.getLocalFlag("f2"));
        r.runUntil(() -> f.getLocalFlag("f2") != null, 1000);
        // play_bgm 1 plays once, so nothing is left on the track when the wait ends.
        assertNull(r.playing(TMediaPlayer.TrackBGM));

        r.runUntil(() -> r.avg.getPhase() == TStatus.PVoiceWaitTick, 500);   // the voice plays on past its text
        assertEquals("voice/play_v1", r.playing(TMediaPlayer.TrackVoice));
        r.runUntil(() -> f.getLocalFlag("f3") != null, 1500);

        r.runUntil(() -> r.avg.getPhase() == TStatus.PKeyWaitTick, 500);   // #voice stop fades it out
        r.runUntil(() -> r.playing(TMediaPlayer.TrackVoice) == null, 500);

        // SE1 is checked by name here, unlike SE0 above, where any of the three may be playing.
        r.tap(640, 360);                         // se ex 1, se ex 1 wait
        assertEquals("se/play_se3", r.playing(TMediaPlayer.TrackSE1));
        assertEquals(TStatus.PSEWaitTick, r.avg.getPhase());
        r.runUntil(() -> f.getLocalFlag("f4") != null, 1500);
    }
}

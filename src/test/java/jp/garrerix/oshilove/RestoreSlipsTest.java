/*
 * Each test plays a short script and then either loads save slot 0 or pauses and resumes the
 * activity through the Robolectric controller. It then checks what comes back: the message
 * window's text and visibility, the BGM file, or the volumes of looping sound effects.
 */
package jp.garrerix.oshilove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** What comes back after loading a save, or after leaving the app and coming back. */
@RunWith(RobolectricTestRunner.class)
public class RestoreSlipsTest {
    /** Loads the autosave slot written by #savepoint, as the load list does. */
    private static void loadSlot0(AppRunner r) {
        // load(0) must report success. exListResult(1) then passes the list's result on, and one
        // second of game loop lets the restored scene settle before the caller asserts.
        assertTrue(r.avg.tSaveLoad.load(0));
        r.avg.tSaveLoadEx.exListResult(1);
        r.run(1000);
    }

    @Test
    public void messageWithABreakAndALocateComesBackFromASave() {
        AppRunner r = AppRunner.startToTitle();
        r.play("slip_mes_cr");
        r.run(1000);
        loadSlot0(r);
        assertTrue(r.avg.tMessageGamma.isShow());
        assertTrue(r.avg.tMessageGamma.getTMF(-1).getPlainText().startsWith("slip line before a break"));
    }

    @Test
    public void windowHiddenAtOnceStaysHiddenAfterALoad() {
        AppRunner r = AppRunner.startToTitle();
        r.play("slip_mes_off");
        r.run(1000);
        assertFalse(r.avg.tMessageGamma.isShow());
        loadSlot0(r);
        assertFalse(r.avg.tMessageGamma.isShow());
    }

    @Test
    public void bgmChangedAfterALoadIsTheOneBackAfterResume() throws IOException {
        AppRunner r = AppRunner.startToTitle();
        for (String name : new String[] {"slip_a.snd", "slip_b.snd"}) {
            // Both BGM files are created in the data path before the script runs, since BGM is
            // read from there.
            try (FileOutputStream out = new FileOutputStream(new File(r.avg.tStorageBeta.getDataPath(), name))) {
                out.write(1);
            }
        }
        r.play("slip_bgm");
        r.tap(640, 360);
        loadSlot0(r);
        // the loaded window waits for a tap, then #keywait does; then slip_b plays
        r.tap(640, 360);
        r.tap(640, 360);
        // Pause and resume come after the taps that start slip_b, so the BGM checked afterwards is
        // the one chosen after the load.
        r.controller.pause();
        r.controller.resume();
        r.run(100);
        assertEquals("slip_b.snd", r.avg.tmediaplayer.getFilenamePlayingBGM());
    }

    @Test
    public void loopingSoundEffectsComeBackAfterResumeWithTheirVolume() {
        AppRunner r = AppRunner.startToTitle();
        r.play("slip_se");
        r.run(100);
        // Volumes are read from the shadowed MediaPlayers of the first and last SE tracks. Because
        // the first must lie strictly between 0 and 1, a reset to full or silent volume on resume
        // would show up.
        float first = shadowOf(r.track(TMediaPlayer.TrackSE0).mediaPlayer).getLeftVolume();
        float last = shadowOf(r.track(TMediaPlayer.TrackSE5).mediaPlayer).getLeftVolume();
        assertTrue(first < 1f && first > 0f);
        r.controller.pause();
        r.controller.resume();
        r.run(100);
        assertTrue(r.avg.tmediaplayer.isPlaying(TMediaPlayer.TrackSE0));
        assertTrue(r.avg.tmediaplayer.isPlaying(TMediaPlayer.TrackSE5));
        // A delta of 0 demands the same float exactly after resume.
        assertEquals(first, shadowOf(r.track(TMediaPlayer.TrackSE0).mediaPlayer).getLeftVolume(), 0);
        assertEquals(last, shadowOf(r.track(TMediaPlayer.TrackSE5).mediaPlayer).getLeftVolume(), 0);
    }
}

/*
 * Plays gal_setmemory to the title and then checks each of the two memory modes in turn. In each
 * one a closed scene ignores taps, and an open scene replays the "yes" label of "scenario" with
 * the title BGM stopped. Reaching #endmemory returns to the title with the list shown again, and
 * BACK or the close bar dismisses it. The title menu must still respond afterwards. The file-level
 * touch and color helpers read the Android views the mode builds.
 */
package jp.garrerix.oshilove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TMemoryModeTest {
    /** A tap on the middle of view v. */
    static void touch(AppRunner r, View v) {
        // The view's window position is turned into game coordinates. Subtract the frame's window
        // offset and the screen's left/top margin, add half the view's size, then divide by the
        // magnification. For example, with magnification 1.5, margin 0, and a view at x 300 in the
        // frame with width 90, the tap lands at (300 + 45) / 1.5 = 230.
        int[] at = new int[2];
        int[] frame = new int[2];
        v.getLocationInWindow(at);
        r.avg.frameLayout.getLocationInWindow(frame);
        float m = r.avg.tScreenStatus.magnification;
        r.touch((int) ((at[0] - frame[0] - r.avg.tScreenStatus.left + v.getWidth() / 2) / m),
                (int) ((at[1] - frame[1] - r.avg.tScreenStatus.top + v.getHeight() / 2) / m));
    }

    /**
     * Returns the text colour of the first child of a row. ListView.getChildAt indexes only the
     * rows currently laid out, so row must be on screen.
     */
    static int color(ListView list, int row) {
        return ((TextView) ((ViewGroup) list.getChildAt(row)).getChildAt(0)).getCurrentTextColor();
    }

    @Test
    public void bothListsReplayAnOpenSceneAndComeBack() throws Exception {
        // the title BGM, which a replay must stop (BGM is read from the data path)
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        Files.write(new File(dir, "title.snd").toPath(), new byte[16]);
        AppRunner r = AppRunner.startToTitle();
        r.play("gal_setmemory");
        r.runUntil(() -> r.avg.getPhase() == TStatus.PTitleTick, 5000);
        r.run(300);
        assertTrue(r.avg.tmediaplayer.isPlayingBGM());
        r.touch(640, 456);                                   // extra
        int[] items = {390, 456};                            // memorymode, memorymode2
        TMemoryMode[] modes = {r.avg.tmemorymode, r.avg.tmemorymode2};
        // Both modes go through the same steps. They differ only in how the list is closed at the
        // end.
        for (int type = 0; type < 2; type++) {
            TMemoryMode mode = modes[type];
            r.touch(640, items[type]);
            r.run(400);
            ListView list = TCgModeTest.find(r, ListView.class);
            assertEquals(Color.WHITE, color(list, 0));       // scene 0 open
            assertEquals(Color.GRAY, color(list, 1));        // scene 1 closed: not selectable
            // Tapping a closed scene must leave the mode open and start no replay, so
            // memoryScriptFile stays null.
            touch(r, list.getChildAt(1));
            r.run(400);
            assertTrue(mode.isBusy());
            assertNull(r.avg.memoryScriptFile);

            touch(r, list.getChildAt(0));                    // scene 0: scenario from label "yes"
            // Waits for the script phase together with the memory-mode flag, then for a logged
            // message, because the scenario text reaches the log only after the script has run.
            r.runUntil(() -> r.avg.getPhase() == TStatus.PScriptTick && r.avg.isMemorymodeFlag(), 3000);
            r.runUntil(() -> r.avg.tlog.getLastMessage().message != null, 5000);
            assertEquals("scenario", r.avg.memoryScriptFile);
            assertEquals("yes", r.avg.memoryLabelName);
            assertTrue(r.avg.tlog.getLastMessage().message.contains("go on"));
            // The message includes the loop index, so a failure shows which memory mode played
            // BGM.
            assertFalse("title BGM in replay " + type, r.avg.tmediaplayer.isPlayingBGM());
            assertFalse(mode.isBusy());

            r.run(1000);
            r.touch(640, 360);                               // past the page: #endmemory
            // After #endmemory the title comes back with this same mode still busy, so its list
            // must be visible again.
            r.runUntil(() -> r.avg.getPhase() == TStatus.PTitleTick && mode.isBusy(), 5000);
            r.run(400);
            list = TCgModeTest.find(r, ListView.class);
            assertEquals(View.VISIBLE, list.getVisibility());

            if (type == 0) {
                r.key(KeyEvent.KEYCODE_BACK);                                    // BACK closes it
            } else {
                r.touch(640, 700);                           // the close bar closes it
            }
            r.run(400);
            assertFalse(mode.isBusy());
            // The list's container has no parent, which shows it was removed from the view tree
            // when the mode closed.
            assertNull(((View) list.getParent()).getParent());
            assertNull(r.avg.memoryScriptFile);
        }
        r.touch(640, 258);                                   // the title still answers: cgmode
        r.run(400);
        assertTrue(r.avg.tcgmode.isBusy());
    }
}

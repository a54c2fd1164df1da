/*
 * Tests global data. Flags, album, memory and select flags and read-text marks set during play
 * must still hold after a restart. A damaged global.save must stop start-up in the fail-wait phase
 * with a dialog shown.
 */
package jp.garrerix.oshilove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GlobalDataTest {
    @Test
    public void globalFlagsAndReadTextSurviveARestart() {
        AppRunner r = AppRunner.startToTitle();
        r.play("gd_keep");
        r.runUntil(() -> r.avg.getPhase() == TStatus.PSelectTick, 3000);
        // 165 + 140 + 40 = 345 is the y tapped, which the test treats as the second choice.
        r.tap(640, 165 + 140 + 40); // the second choice
        r.run(500);
        r.tap(640, 600); // read the message
        r.runUntil(() -> r.avg.getPhase() == TStatus.PTitleTick, 5000);
        // Destroying the activity ends this run, so the next runner has to read the global data
        // back from disk.
        r.controller.pause().stop().destroy();

        AppRunner again = AppRunner.startToTitle();
        GlobalData.Flags flags = again.avg.globaldata.flags;
        assertEquals(5, flags.getGlobalFlag(1));
        assertEquals("3", flags.getGlobalFlag("$title_se"));
        assertTrue(flags.getMemoryFlag(2));
        assertTrue(flags.getAlbumFlag(again.avg.albumdata.getAlbumGlobalIndex("bg01")));
        // Taking the second choice at select 4 sets bit 1, so the stored value is 2.
        assertEquals(1 << 1, flags.getSelectFlag(4));
        assertTrue(flags.getKidokuFlag("gd_keep", 0));
    }

    @Test
    public void damagedGlobalSaveAsksToDelete() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "save");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "global.save"))) {
            // These bytes are not a valid global save.
            out.write(new byte[]{1, 16, 2, 3, 4, 5, 6, 7});
        }
        AppRunner r = new AppRunner();
        // Not started to the title: start-up has to stop in the fail-wait phase with the delete
        // question showing.
        r.runUntil(() -> r.avg.getPhase() == TStatus.PGlobalSavedataFailWait, 3000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }
}

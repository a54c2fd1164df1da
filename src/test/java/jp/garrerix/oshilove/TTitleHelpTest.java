package jp.garrerix.oshilove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TTitleHelpTest {
    private static final int PAGE1 = 0xFFC02020;
    private static final int PAGE2 = 0xFF2020C0;

    @Test
    public void helpShowsOnceBeforeTheTitle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the title BGM ($title_bgm "title") is read from the data folder
        new File(app.getExternalFilesDir(null), "title.snd").createNewFile();

        // a first start shows the shipped help pages (text/titlehelp) over the title
        AppRunner r = new AppRunner();
        // A first start is given up to 20000 to reach the title.
        r.runUntil(() -> r.avg.getPhase() == TStatus.PTitleTick, 20000);
        r.run(100);
        // The title menu counts as busy while the help shows, and the BGM waits until the help
        // closes.
        assertTrue(r.avg.ttitlemenu.isBusy());
        assertEquals(PAGE1, r.pixel(100, 100));
        assertFalse(r.avg.tmediaplayer.isPlayingBGM());
        // Each tap turns one page, and the tap after the last page closes the help.
        r.tap(640, 360);
        assertEquals(PAGE2, r.pixel(100, 100));
        r.tap(640, 360);
        r.run(100);
        assertFalse(r.avg.ttitlemenu.isBusy());
        assertNotEquals(PAGE2, r.pixel(100, 100));
        assertTrue(r.avg.tmediaplayer.isPlayingBGM());
        // the menu works: "start" leaves the title
        r.tap(640, 255);
        r.run(100);
        assertNotEquals(TStatus.PTitleTick, r.avg.getPhase());
        // The activity is torn down, so the seen mark must outlive it for the second start to skip
        // the help.
        r.controller.pause().stop().destroy();

        // seen once: the next start goes straight to the menu
        AppRunner r2 = new AppRunner();
        r2.runUntil(() -> r2.avg.getPhase() == TStatus.PTitleTick, 20000);
        r2.run(100);
        assertFalse(r2.avg.ttitlemenu.isBusy());
        assertTrue(r2.avg.tmediaplayer.isPlayingBGM());
    }
}

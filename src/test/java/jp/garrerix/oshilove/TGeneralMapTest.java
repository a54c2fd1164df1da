/*
 * Runs the map_map script and uses pixel colours to check that the general map shows its places as
 * normal or disabled. It then checks that the game menu's Save list opens and closes over the map,
 * and that tapping a place plays a sound effect, stores the choice in local flags and moves the
 * script on.
 */
package jp.garrerix.oshilove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TGeneralMapTest {
    /**
     * Expected ARGB colours at sampled pixels: a selectable place, a disabled place, and the map
     * background.
     */
    private static final int NORMAL = 0xFF3060D0;
    private static final int DISABLED = 0xFF808080;
    private static final int BG = 0xFF204020;

    @Test
    public void mapGoesOnWithTheChosenPlace() throws Exception {
        AppRunner r = AppRunner.startToTitle();
        r.play("map_map");
        r.run(200);
        assertEquals(TStatus.PGeneralMapTick, r.avg.getPhase());
        // Saves the rendered frame as map_map.png so a failing pixel check can be inspected.
        StartApp.screenshot(r.avg, "map_map.png");
        assertEquals(BG, r.pixel(20, 20));
        assertEquals(NORMAL, r.pixel(110, 310));
        assertEquals(DISABLED, r.pixel(550, 310));
        assertEquals(NORMAL, r.pixel(990, 310));

        // the game menu offers Save while the map shows
        r.avg.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        r.run(500);
        // Item 0 of the game menu is the one that opens the save list checked next.
        r.avg.tGameMenuBeta.onItemClick(0);
        r.run(500);
        assertTrue(r.avg.tSaveLoadEx.isShowList());
        r.avg.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        r.run(500);

        // A tap in the middle of the screen must not end the map: the phase stays PGeneralMapTick.
        r.tap(640, 350);
        assertEquals(TStatus.PGeneralMapTick, r.avg.getPhase());

        r.tap(1080, 350);
        assertTrue(r.avg.tmediaplayer.isPlayingSE());
        r.run(100);
        // f1 is set from f0 by the script line after "#map start"
        assertEquals(3, r.avg.localdata.flags.getLocalFlag(0));
        assertEquals(3, r.avg.localdata.flags.getLocalFlag(1));
        // Once the script has gone on, the pixel at 20,20 no longer shows the map background.
        assertNotEquals(BG, r.pixel(20, 20));
    }
}

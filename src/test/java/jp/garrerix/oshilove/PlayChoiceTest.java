package jp.garrerix.oshilove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Choices: select, select2, fselect, the clickable map and the staff roll. */
@RunWith(RobolectricTestRunner.class)
public class PlayChoiceTest {

    /**
     * play_select runs #select, #select2 and #fselect in turn; each tap picks the row nearest its
     * y, and f0 holds the index of the picked row.
     */
    @Test
    public void choicesJumpSetF0AndRecordTheBranch() {
        AppRunner r = AppRunner.startToTitle();
        LocalData.Flags f = r.avg.localdata.flags;
        r.play("play_select");
        assertEquals(TStatus.PSelectTick, r.avg.getPhase());
        assertTrue(r.avg.tSelect.getVisible());
        assertEquals("Go left\nGo right", r.avg.tSelect.getCaptions());

        r.tap(640, 200);                          // "Go left", rows at y 165 and 305
        assertFalse(r.avg.tSelect.getVisible());
        assertEquals(0, f.getLocalFlag(0));
        assertEquals(1, f.getLocalFlag(1));
        assertNull(f.getLocalFlag("f9"));         // jumped past the other branch

        r.tap(640, 360);                          // #keywait, then #select2 with its sound
        assertEquals("Alpha\nBeta\nGamma", r.avg.tSelect.getCaptions());
        r.tap(640, 300);                          // "Beta", rows at y 165, 255 and 345
        assertEquals(1, f.getLocalFlag(0));
        assertEquals(1, f.getLocalFlag(2));
        assertEquals("se/play_se1", r.playing(1));
        // The select flag keeps one bit per option ever picked at that choice, so 0b11 means
        // options 0 and 1 are both on record.
        assertEquals(0b11, r.avg.globaldata.flags.getSelectFlag(3));   // branch 0, then branch 1

        r.tap(640, 360);                          // #fselect: Yankee hidden, only Zulu enabled
        assertEquals("Xray\nZulu", r.avg.tSelect.getCaptions());
        // A tap on a disabled row is ignored: the phase stays PSelectTick, so the test can tap
        // again.
        r.tap(640, 200);                          // Xray does nothing
        assertEquals(TStatus.PSelectTick, r.avg.getPhase());
        r.tap(640, 340);                          // Zulu
        // f0 is 1 for Zulu while the record below sets bit 2: f0 counts only the rows shown, and
        // the record also counts the hidden Yankee.
        assertEquals(1, f.getLocalFlag(0));
        assertEquals(1, f.getLocalFlag(3));
        assertEquals(0b100, r.avg.globaldata.flags.getSelectFlag(4));  // recorded as option 2
    }

    @Test
    public void clickableMapGivesTheColourOfThePoint() {
        AppRunner r = AppRunner.startToTitle();
        r.play("play_cmap");
        assertEquals(TStatus.PClickableMapTick, r.avg.getPhase());
        // x 900 is right of the middle of the 1280-wide screen.
        r.tap(900, 100);                          // right half of img/play_map is blue
        // f0 takes the RGB of the tapped point, here pure blue.
        assertEquals(0x0000ff, r.avg.localdata.flags.getLocalFlag(0));
        assertEquals(1, r.avg.localdata.flags.getLocalFlag(1));
    }

    /** Where the staff roll draws its first line now (canvas y). */
    private static float firstLineY(AppRunner r) {
        // NaN stays if "Director" is never drawn, and every comparison with NaN is false, so the
        // asserts then fail.
        float[] y = { Float.NaN };
        // The Canvas subclass only records drawText calls; nothing is drawn.
        r.avg.tStaffRoll.render(new Canvas() {
            @Override
            public void drawText(String text, int start, int end, float x, float ty, Paint paint) {
                if (text.equals("Director")) {
                    y[0] = ty;
                }
            }
        });
        return y[0];
    }

    @Test
    public void staffRollScrollsThenTheScriptGoesOn() {
        AppRunner r = AppRunner.startToTitle();
        r.play("play_staff");                     // 5 lines, 30 apart, over 1000 ms
        assertEquals(TStatus.PStaffRollTick, r.avg.getPhase());
        float y0 = firstLineY(r);
        r.runClock(400);
        float y1 = firstLineY(r);
        r.runClock(700);
        float y2 = firstLineY(r);
        assertTrue(y0 > y1 && y1 > y2);
        // 1100 ms is past the 1000 ms roll, so the first line has stopped at 720 - 5 × 30 = 570,
        // within half a pixel.
        assertEquals(720 - 5 * 30, y2, 0.5);
        // The scroll is over, but f1 is still unset: the roll waits for a tap before the script
        // goes on.
        assertNull(r.avg.localdata.flags.getLocalFlag("f1"));
        r.tap(640, 360);
        assertEquals(1, r.avg.localdata.flags.getLocalFlag(1));

        assertEquals(TStatus.PStaffRollTick, r.avg.getPhase());       // the second roll: a long press ends it
        // A press held 700 ms ends the second roll, as the tap ended the first.
        r.touch(MotionEvent.ACTION_DOWN, 640, 360);
        r.run(700);
        r.touch(MotionEvent.ACTION_UP, 640, 360);
        r.run(50);
        assertEquals(1, r.avg.localdata.flags.getLocalFlag(2));

        assertEquals(TStatus.PStaffRollTick, r.avg.getPhase());       // the third roll lasts 0 ms: it is over at once
        r.run(50);
        r.tap(640, 360);
        assertEquals(1, r.avg.localdata.flags.getLocalFlag(3));
    }

    @Test
    public void aDoubleTapIsReportedAsOne() {
        AppRunner r = AppRunner.startToTitle();
        r.play("play_select");
        // y 40 misses every row, so the choice stays open and this tap pairs with the next touch,
        // 30 ms later.
        r.tap(640, 40);                           // above the choices
        r.touch(MotionEvent.ACTION_DOWN, 640, 40);
        r.run(30);
        r.touch(MotionEvent.ACTION_UP, 640, 40);
        assertEquals(TKey.S_DoubleTap, r.avg.tKey.getStatus());
    }
}

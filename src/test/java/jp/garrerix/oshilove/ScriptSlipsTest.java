package jp.garrerix.oshilove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Slips in scripts, expressions, message text and the camera, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ScriptSlipsTest {
    @Test
    public void expressionsAndDeleteGiveTheRightValues() {
        AppRunner r = AppRunner.startToTitle();
        r.play("slip_expr");
        LocalData.Flags f = r.avg.localdata.flags;
        // binary minus ranks with plus
        assertEquals("9", f.getLocalFlag("$slip_minus"));
        // && and || pop both operands (eval, then if)
        assertEquals("5", f.getLocalFlag("$slip_and"));
        assertEquals("6", f.getLocalFlag("$slip_or"));
        // Both ifs must run their branch, which they would not if && or || left an operand behind.
        assertEquals(1, f.getLocalFlag(11));
        assertEquals(1, f.getLocalFlag(12));
        // deleting a value that is not in the list keeps the list
        assertEquals(2, f.getLocalFlagInt("$slip_l.count"));
        assertEquals("8", f.getLocalFlag("$slip_l1"));
    }

    @Test
    public void blankLineAfterTextKeepsTheNextLine() {
        AppRunner r = AppRunner.startToTitle();
        r.play("slip_blank");
        r.run(1000);
        r.tap(640, 360);
        r.run(500);
        assertEquals(1, r.avg.localdata.flags.getLocalFlag(13));
    }

    @Test
    public void backslashBeforeTheLastCharacterEscapesIt() {
        AppRunner r = AppRunner.startToTitle();
        r.play("slip_escape");
        r.run(1000);
        // The escaped '[' stays as text at the very end of the line.
        assertEquals("slip tail[", r.avg.tMessageGamma.getTMF(-1).getPlainText());
    }

    @Test
    public void cameraShakeAndQuakeWithIntervalZeroShakeTheScreen() {
        AppRunner r = AppRunner.startToTitle();
        r.play("slip_shake");
        // Interval 0 moves the camera at once: only y, by 6, in either direction.
        assertEquals(0, r.avg.tCanvasDelta.cameraOffsetX, 0);
        assertEquals(6, Math.abs(r.avg.tCanvasDelta.cameraOffsetY), 0);
        // 500 ms lets the shake end before the quake starts.
        r.run(500);
        r.play("slip_quake");
        boolean moved = false;
        // Up to 50 steps of 10 ms, 500 ms in all, for x to move; y must stay 0 at every step.
        for (int i = 0; i < 50 && !moved; i++) {
            r.run(10);
            moved = r.avg.tCanvasDelta.cameraOffsetX != 0;
            assertEquals(0, r.avg.tCanvasDelta.cameraOffsetY, 0);   // the first value is x
        }
        assertTrue(moved);
    }
}

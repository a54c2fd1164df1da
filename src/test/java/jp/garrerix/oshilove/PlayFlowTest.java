package jp.garrerix.oshilove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Flow and values: labels, jumps, calls, conditions, flag arithmetic, strings, lists. */
@RunWith(RobolectricTestRunner.class)
public class PlayFlowTest {

    @Test
    public void flowAndValues() {
        AppRunner r = AppRunner.startToTitle();
        r.play("play_flow");
        // The run is limited to 3000 ms; play_flow jumps into play_flow2, which ends in #keywait.
        r.runUntil(() -> r.avg.getPhase() == TStatus.PKeyWaitTick, 3000);   // #keywait at the end of play_flow2
        LocalData.Flags f = r.avg.localdata.flags;

        // Each of set, add, sub, mul, div, and, or and xor acts on f1 in turn; the chain ends at
        // 7.
        assertEquals(7, f.getLocalFlag(1));               // set add sub mul div and or xor
        // rnd 3 gives a value from 0 to 2.
        assertTrue(f.getLocalFlag(2) >= 0 && f.getLocalFlag(2) < 3);   // rnd
        assertEquals("72", f.getLocalFlag("$n"));         // eval
        assertEquals("72abc", f.getLocalFlag("$s"));      // string
        assertEquals("hello world", f.getLocalFlag("$t"));   // string2
        assertEquals("green", f.getLocalFlag("$pick"));   // arrayof
        // List counts and items are kept as strings, so the count is "2", not 2.
        assertEquals("2", f.getLocalFlag("$arr.count"));  // eval $arr[], delete, exchange
        assertEquals("11", f.getLocalFlag("$arr0"));
        assertEquals("44", f.getLocalFlag("$arr1"));
        assertNull(f.getLocalFlag("$arr2"));
        // clearvar drops $f.temp and $tf.temp but keeps $f.keep0.
        assertNull(f.getLocalFlag("$f.temp"));            // clearvar keeps only the named list
        assertNull(f.getLocalFlag("$tf.temp"));
        assertEquals("z", f.getLocalFlag("$f.keep0"));

        assertNull(f.getLocalFlag("f3"));                 // goto skipped it
        assertEquals(7, f.getLocalFlag(7));               // call play_flow2:sub, return
        assertEquals(1, f.getLocalFlag(4));               // if
        assertEquals(2, f.getLocalFlag(5));               // elseif
        assertEquals(2, f.getLocalFlag(10));              // else
        assertEquals(1, f.getLocalFlag(6));               // if <expr> <label>
        assertEquals(2, f.getLocalFlag(8));               // next, jump this, jump file label
        // The script ends in play_flow2 because the file jump moved it there.
        assertEquals("play_flow2", r.avg.localdata.script.getStatus().getName());

        r.tap(640, 360);                                  // #title
        r.runUntil(() -> r.avg.getPhase() == TStatus.PTitleTick, 3000);
    }

    @Test
    public void titleMenuAndGameEnd() {
        AppRunner r = AppRunner.startToTitle();
        r.play("play_titlemenu");
        r.runUntil(() -> r.avg.getPhase() == TStatus.PTitleTick, 1000);

        assertFalse(r.avg.isFinishing());
        r.play("play_gameend");
        // play_gameend finishes the activity at once.
        assertTrue(r.avg.isFinishing());
    }

    @Test
    public void gotoToAMissingTargetKeepsTheGameRunning() {
        AppRunner r = AppRunner.startToTitle();
        r.play("play_badgoto");                           // returns: the game loop is not stuck
        // A goto to a missing file shows a toast with the path and leaves the phase at
        // PScriptTick, so the loop goes on.
        assertEquals("file not found:script/play_nowhere", ShadowToast.getTextOfLatestToast());
        assertEquals(TStatus.PScriptTick, r.avg.getPhase());
    }
}

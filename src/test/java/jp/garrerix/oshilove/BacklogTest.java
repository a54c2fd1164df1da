/*
 * Robolectric tests of the backlog. The first test checks that a downward drag opens it listing
 * both messages, that only the voiced row is enabled and plays its voice when tapped, and that
 * both the bar's first button and BACK close it, back at the script tick phase. The second test
 * checks that a script's pages played with history off are left out of the list.
 */
package jp.garrerix.oshilove;

import static jp.garrerix.oshilove.SaveUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BacklogTest {
    @Test
    public void flingDownShowsTheMessagesAndATapPlaysAVoicedOnesVoice() throws Exception {
        AppRunner r = SaveUi.startPlay();
        Avg avg = r.avg;
        next(r);
        r.run(1000);
        assertFalse(avg.tmediaplayer.isPlayingVoice());

        drag(r, 640, 100, 640, 600);
        assertTrue(avg.tlog.getVisible());
        ListView log = null;
        // The backlog's list is taken to be the ListView whose parent is a LinearLayout; if
        // several match, the last one found wins.
        for (ListView lv : all(avg.frameLayout, ListView.class)) {
            if (lv.getParent() instanceof LinearLayout) log = lv;
        }
        assertEquals(2, log.getCount());
        assertEquals("【Alice】\nFirst line.", ((TLog.LogItem) log.getItemAtPosition(0)).message);
        assertTrue(((TLog.LogItem) log.getItemAtPosition(1)).message.contains("【Bob】Second line."));
        // Row 0 is enabled and row 1 is not, so only row 0 can be tapped to replay its voice.
        assertTrue(log.getAdapter().isEnabled(0));
        assertFalse(log.getAdapter().isEnabled(1));
        log.performItemClick(log.getChildAt(0), 0, 0);
        r.run(100);
        assertTrue(avg.tmediaplayer.isPlayingVoice());

        // The row below the list in its parent; its first child is the button expected to close
        // the backlog.
        LinearLayout bar = (LinearLayout) ((LinearLayout) log.getParent()).getChildAt(1);
        bar.getChildAt(0).performClick();
        r.run(500);
        assertFalse(avg.tlog.getVisible());

        drag(r, 640, 100, 640, 600);
        assertTrue(avg.tlog.getVisible());
        r.key(KeyEvent.KEYCODE_BACK);
        assertFalse(avg.tlog.getVisible());
        assertEquals(TStatus.PScriptTick, avg.getPhase());
    }

    @Test
    public void historyFalseKeepsItsPagesOutOfTheBacklog() {
        AppRunner r = AppRunner.startToTitle();
        r.play("slip_history");
        // Four pages in all; the first three are tapped on, and the fourth stays open when the
        // backlog is dragged out.
        for (int page = 0; page < 4; page++) {
            r.waitUntil(() -> r.avg.tMessageGamma.getTickStatus() == TMessageWindow.WaitAfterFinish, 20000);
            if (page < 3) r.tap(640, 300);
        }
        drag(r, 640, 100, 640, 600);
        ListView log = all(r.avg.frameLayout, ListView.class).stream()
                .filter(lv -> lv.getParent() instanceof LinearLayout).findFirst().get();
        StringBuilder pages = new StringBuilder();
        for (int i = 0; i < log.getCount(); i++) {
            pages.append(((TLog.LogItem) log.getItemAtPosition(i)).message.trim()).append('|');
        }
        // Page C is expected to be absent from the joined messages.
        assertEquals("Page A.|Page B.|Page D.|", pages.toString());
    }
}

/*
 * Plays the script "play_extra" from the title screen and checks, in script order, the text view
 * it creates, the last two backlog rows, the game menu with saving disabled and then with the menu
 * turned off and on, the save point written to slot 0, and auto mode stopping at #offskip. Each
 * tap or fling moves the script on, so the checks only hold in this order. The helpers walk the
 * live view tree: one finds the script's TextView inside a ScrollView, one finds a ListView by the
 * class of its first row, and one uses that to read a menu row's enabled state by caption.
 */
package jp.garrerix.oshilove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** #textview, #log, #menu, #savedisabled, #autosave, #savepoint, #savetitle, #savemessage, #offskip. */
@RunWith(RobolectricTestRunner.class)
public class PlayExtraTest {

    /**
     * Looks only at direct children of the frame layout and takes the TextView as the first child
     * of the first ScrollView; it returns null once #textview delete has removed it.
     */
    private static TextView scriptTextView(AppRunner r) {
        for (int i = 0; i < r.avg.frameLayout.getChildCount(); i++) {
            View v = r.avg.frameLayout.getChildAt(i);
            if (v instanceof ScrollView) {
                return (TextView) ((ViewGroup) v).getChildAt(0);
            }
        }
        return null;
    }

    /** The list on screen whose rows are of the given type. */
    private static ListView find(View v, Class<?> row) {
        // Matches on the class of the first row only, so an empty list is never matched; the
        // search is depth-first and returns the first hit in child order.
        if (v instanceof ListView && ((ListView) v).getAdapter().getCount() > 0
                && row.isInstance(((ListView) v).getAdapter().getItem(0))) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = find(((ViewGroup) v).getChildAt(i), row);
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    /** Whether the game menu row with this caption can be chosen. */
    private static boolean menuItemEnabled(AppRunner r, int caption) {
        // If no menu list is on screen, find returns null and getAdapter throws, so this must be
        // called while the game menu is shown.
        TGameMenuBeta.ListAdapter a = (TGameMenuBeta.ListAdapter) find(r.avg.getWindow().getDecorView(), TGameMenuBeta.MenuItem.class).getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Captions are compared with the resolved string resource, so the check follows
            // whatever strings the app currently loads.
            if (a.getItem(i).caption.equals(r.avg.getString(caption))) {
                return a.getItem(i).enabled;
            }
        }
        // A caption with no row fails the test, with the caption text as the message.
        throw new AssertionError(r.avg.getString(caption));
    }

    @Test
    public void textViewLogMenuAndSaveSettings() {
        AppRunner r = AppRunner.startToTitle();
        // The file name of save slot 0 is taken before the script runs; the #autosave check and
        // the #savepoint check below both read this slot.
        String autoSlot = r.avg.tSaveLoad.makeFileName(0);
        r.play("play_extra");
        assertEquals(TStatus.PKeyWaitTick, r.avg.getPhase());

        TextView tv = scriptTextView(r);                   // #textview create, set
        assertEquals("hello\nworld", tv.getText().toString());
        // Expected margin is the screen's left offset plus 100 script pixels scaled by
        // magnification, e.g. left 0 and magnification 1.5 give 150; it sits on the ScrollView
        // parent, not the TextView.
        assertEquals(r.avg.tScreenStatus.left + (int) (100 * r.avg.tScreenStatus.magnification),
                ((ViewGroup.MarginLayoutParams) ((View) tv.getParent()).getLayoutParams()).leftMargin);

        // A downward fling opens the backlog; the 200 ms run lets the list appear before the view
        // tree is searched.
        r.fling(640, 200, 640, 600);                        // the backlog shows both #log lines
        r.run(200);
        ListView log = find(r.avg.getWindow().getDecorView(), TLog.LogItem.class);
        int n = log.getAdapter().getCount();
        // The two #log lines are the newest entries, so they are the last two rows, in script
        // order.
        assertEquals("a_line_for_the_log", ((TLog.LogItem) log.getAdapter().getItem(n - 2)).message);
        TLog.LogItem tagged = (TLog.LogItem) log.getAdapter().getItem(n - 1);   // #log <voice> <text>
        assertEquals("a_tagged_line", tagged.message);
        // The voice field is a list of lists; a tagged #log line gives one entry holding one name.
        assertEquals(Collections.singletonList(Collections.singletonList("play_tag")), tagged.voice);
        // BACK closes the backlog so the MENU key below reaches the game.
        r.key(KeyEvent.KEYCODE_BACK);

        assertNull(r.avg.tStorageBeta.getTimeStampSavePath(autoSlot));   // #autosave off
        r.key(KeyEvent.KEYCODE_MENU);                                         // #savedisabled on
        assertTrue(r.avg.tGameMenuBeta.isShow());
        assertFalse(menuItemEnabled(r, R.string.tgamemenu_menu_caption_save));
        assertFalse(menuItemEnabled(r, R.string.tgamemenu_menu_caption_load));
        r.key(KeyEvent.KEYCODE_BACK);                                         // closes the menu

        r.tap(640, 360);
        assertNull(scriptTextView(r));                      // #textview delete
        r.key(KeyEvent.KEYCODE_MENU);                                         // #menu off
        // With #menu off, MENU does not make the menu busy at all.
        assertFalse(r.avg.tGameMenuBeta.isBusy());
        // Element 1 holds the title JSON and element 2 the message JSON written by #savepoint.
        String[] slot = r.avg.tStorageBeta.loadLocalDataStrings(autoSlot);   // #savepoint
        assertEquals("chapter_one", r.avg.tSaveLoad.jsonToTitle(slot[1]));
        assertEquals("at_the_gate", r.avg.tSaveLoad.jsonToMessage(slot[2]));

        r.tap(640, 360);                                    // #menu on
        r.key(KeyEvent.KEYCODE_MENU);
        assertTrue(r.avg.tGameMenuBeta.isShow());
        assertTrue(menuItemEnabled(r, R.string.tgamemenu_menu_caption_save));
        r.key(KeyEvent.KEYCODE_BACK);

        // A leftward fling starts auto; waitUntil allows 20000 ms of wall clock for f1, and the
        // 500 ms run then shows the next #keywait is not passed, since #offskip has ended auto.
        r.fling(900, 360, 300, 360);                        // auto passes the key wait, #offskip
        r.waitUntil(() -> r.avg.localdata.flags.getLocalFlag("f1") != null, 20000);
        assertFalse(r.avg.isAuto());
        r.run(500);
        assertEquals(TStatus.PKeyWaitTick, r.avg.getPhase());
    }
}

/*
 * Each test starts script save_play through SaveUi and works the game menu, the save list and
 * dialogs as a player would. It checks the save files, the slot cell text, flag 5 and what a load
 * or quick load brings back. Flag 5 reads 7 at the first message and 9 two pages later, so a load
 * is proven when 7 returns.
 */
package jp.garrerix.oshilove;

import static jp.garrerix.oshilove.SaveUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {
    @Test
    public void saveFillsAnEmptySlotAsksBeforeOverwritingAndLongPressDeletes() throws Exception {
        AppRunner r = SaveUi.startPlay();
        Avg avg = r.avg;
        r.key(KeyEvent.KEYCODE_MENU);
        r.menuItem("Save");
        assertTrue(avg.tSaveLoadEx.isShowList());
        // cellText ends every TextView of the cell with '|', so empty slot 1 reads number, "No
        // data" and an empty third text.
        assertEquals("1|No data||", cellText(avg, 1));

        slot(r, 1);
        assertTrue(saveFile(avg, "data01.save").exists());
        assertTrue(saveFile(avg, "thumb01.jpg").exists());
        // After a save the cell shows the number with '*', a four-digit year date with hours and
        // minutes, and the speaker with the first line. The thumbnail view must then hold a
        // drawable.
        assertTrue(cellText(avg, 1).matches("1\\*\\|\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d\\|【Alice】First line\\.\\|"));
        assertNotNull(all(slots(avg).getChildAt(1), ImageView.class).get(0).getDrawable());

        // Setting the time to 0 makes the overwrite visible: once the dialog is confirmed, the
        // file's modification time must be later than 0.
        saveFile(avg, "data01.save").setLastModified(0);
        slot(r, 1);
        button(r, avg.getString(R.string.dialog_overwrite));
        assertTrue(saveFile(avg, "data01.save").lastModified() > 0);

        // The long press raises the delete prompt within the 300 ms run. Confirming it removes
        // data01.save and returns the cell to its empty text.
        slots(avg).getChildAt(1).performLongClick();
        r.run(300);
        button(r, avg.getString(R.string.dialog_delete));
        assertFalse(saveFile(avg, "data01.save").exists());
        assertEquals("1|No data||", cellText(avg, 1));

        button(r, "\u2169");
        assertFalse(avg.tSaveLoadEx.isShowList());
    }

    @Test
    public void loadRestoresPositionFlagsBgmAndMessageWindow() throws Exception {
        AppRunner r = SaveUi.startPlay();
        Avg avg = r.avg;
        r.key(KeyEvent.KEYCODE_MENU);
        r.menuItem("Save");
        slot(r, 1);
        r.key(KeyEvent.KEYCODE_BACK);
        next(r);
        next(r);
        // The BGM is stopped after the save, so seeing save_bgm.snd play after the load shows that
        // the load started it again.
        avg.tmediaplayer.stop(0, false);
        assertEquals(9, avg.localdata.flags.getLocalFlag(5));

        r.key(KeyEvent.KEYCODE_MENU);
        r.menuItem("Load");
        slot(r, 1);
        r.run(1500);
        assertFalse(avg.tSaveLoadEx.isShowList());
        assertEquals(TStatus.PScriptTick, avg.getPhase());
        assertEquals(7, avg.localdata.flags.getLocalFlag(5));
        assertEquals("save_bgm.snd", avg.tmediaplayer.getFilenamePlayingBGM());
        assertTrue(avg.tMessageGamma.isShow());
        // The restored window puts the speaker and the first line on separate lines.
        assertEquals("【Alice】\nFirst line.", avg.tMessageGamma.getTMF(-1).getPlainText());
        next(r);
        assertTrue(avg.tMessageGamma.getTMF(-1).getPlainText().endsWith("【Bob】Second line."));
    }

    @Test
    public void quickLoadReturnsToTheQuickSave() throws Exception {
        AppRunner r = SaveUi.startPlay();
        Avg avg = r.avg;
        r.key(KeyEvent.KEYCODE_MENU);
        r.menuItem("Quick save");
        assertEquals("quick save.", ShadowToast.getTextOfLatestToast());
        next(r);
        next(r);
        assertEquals(9, avg.localdata.flags.getLocalFlag(5));

        r.key(KeyEvent.KEYCODE_MENU);
        r.menuItem("Quick load");
        r.run(1500);
        assertEquals(TStatus.PScriptTick, avg.getPhase());
        assertEquals(7, avg.localdata.flags.getLocalFlag(5));
    }

    @Test
    public void autosavesAtSavepointAndSelectAndTheTitleContinuesThem() throws Exception {
        AppRunner r = SaveUi.startPlay();
        Avg avg = r.avg;
        next(r);
        next(r);
        assertTrue(saveFile(avg, "data00.save").exists());
        next(r);
        assertEquals(TStatus.PSelectTick, avg.getPhase());

        r.key(KeyEvent.KEYCODE_MENU);
        r.menuItem("Title");
        // Going to the title asks first; the positive button accepts.
        answer(r, dialog(), AlertDialog.BUTTON_POSITIVE);
        r.runUntil(() -> avg.getPhase() == TStatus.PTitleTick, 5000);
        r.run(500);
        // The title item at this point opens the load list, whose slot 0 is marked AUTO.
        r.tap(640, 324);
        assertTrue(avg.tSaveLoadEx.isShowList());
        assertTrue(cellText(avg, 0).startsWith("AUTO|"));
        slot(r, 0);
        r.run(1500);
        // Loading slot 0 brings flag 5 back to 9, and one more page leads again to the choice,
        // visible on screen.
        assertEquals(9, avg.localdata.flags.getLocalFlag(5));
        next(r);
        assertEquals(TStatus.PSelectTick, avg.getPhase());
        assertTrue(avg.tSelect.getVisible());
    }
}

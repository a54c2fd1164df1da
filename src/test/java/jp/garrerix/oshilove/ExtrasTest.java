/*
 * Tests the title's Extra, Language and Site entries, the store dialog started from a script,
 * trial handling and the debug screen, all driven through AppRunner. The static helpers search the
 * live view tree: find returns the first visible view of a type, text returns the last visible
 * TextView with a given text, and lastOverlay returns the topmost child of the frame layout.
 * position finds an adapter row, and answer fills in and confirms the latest input dialog. Tests
 * wait on phases and flags that the app sets asynchronously, mostly through run and runUntil.
 */
package jp.garrerix.oshilove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {
    /**
     * Depth-first, parent before children, and the first match wins. A matching view that is not
     * VISIBLE is skipped, but its children are still searched. Returns null when nothing matches.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    static void dataFile(AppRunner r, String name) throws Exception {
        // Creates an empty file in the data path, or truncates one that already exists. The bgm
        // test only relies on the files being there.
        new FileOutputStream(new File(r.avg.tStorageBeta.getDataPath(), name)).close();
    }

    /** The last shown TextView under v (in drawing order) whose text is `text`, or null. */
    static TextView text(View v, String text) {
        // Unlike find, an invisible view hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares characters only, so styled text with the same characters still
        // matches.
        TextView found = v instanceof TextView && text.contentEquals(((TextView) v).getText()) ? (TextView) v : null;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = text(((ViewGroup) v).getChildAt(i), text);
                // A later match overrides an earlier one, and a child overrides its parent, so the
                // last match in drawing order is returned.
                found = t != null ? t : found;
            }
        }
        return found;
    }

    static View lastOverlay(AppRunner r) {
        // ViewGroup.getChildAt returns null for an out-of-range index, so an empty frame layout
        // gives null here.
        return r.avg.frameLayout.getChildAt(r.avg.frameLayout.getChildCount() - 1);
    }

    /**
     * A linear search that uses equals on the adapter items and returns the first match. A missing
     * item fails the test with its name.
     */
    static int position(AdapterView<?> list, String item) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        throw new AssertionError(item + " not listed");
    }

    /** Types `value` into the latest dialog's field and presses its positive button. */
    static void answer(AppRunner r, String value) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first visible EditText in the dialog's window is assumed to be its only input field.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives the app 50 to act on the answer before the caller checks anything.
        r.run(50);
    }

    @Test
    public void bgmModePlaysAnEntryAndBringsTheTitleBgmBack() throws Exception {
        AppRunner r = AppRunner.startToTitle();
        // The files are created after the title is up but before BGM Mode opens, so the list can
        // include them.
        dataFile(r, "title.snd");
        dataFile(r, "bgm01.snd");
        r.tapTitleItem(428); // Extra
        r.tapTitleItem(296); // BGM Mode
        r.run(500);
        ViewGroup overlays = r.avg.frameLayout;
        ListView list = find(overlays.getChildAt(overlays.getChildCount() - 1), ListView.class);
        // Row 1 is expected to be bgm01.snd; the next assertion checks it through the player's
        // current BGM name.
        list.performItemClick(list.getChildAt(1), 1, 1);
        r.run(500);
        assertEquals("bgm01.snd", r.avg.tmediaplayer.getFilenamePlayingBGM());
        r.key(KeyEvent.KEYCODE_BACK);
        r.run(800);
        assertEquals(TStatus.PTitleTick, r.avg.getPhase());
        // Leaving BGM Mode restarts the title's own BGM, here title.snd.
        assertEquals("title.snd", r.avg.tmediaplayer.getFilenamePlayingBGM());
    }

    @Test
    public void languageChoiceReloadsTheTitleInChineseAndIsKept() throws Exception {
        AppRunner r = AppRunner.startToTitle();
        r.tapTitleItem(560); // Language
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        choices.performItemClick(choices.getChildAt(2), 2, 2); // 简体中文
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The same two-step wait as after a purchase: first the title tick must be left, then
        // reached again.
        r.runUntil(() -> r.avg.getPhase() != TStatus.PTitleTick, 100); // the title script reloads
        r.runUntil(() -> r.avg.getPhase() == TStatus.PTitleTick, 20000);
        assertEquals(Locale.CHINA, Locale.getDefault());
        assertEquals(ResourcesCompat.getFont(r.avg, R.font.font_sc), r.avg.typeface);
        // The second line of the saved ext_lang text holds the language code.
        assertEquals("sc", r.avg.tStorageBeta.loadText("ext_lang").get(1));
        // A new AppRunner, never taken to the title, already reads back choice 2, which is the
        // index clicked above.
        assertEquals(2, new AppRunner().avg.tLanguage.getSelectedLanguage());
    }

    @Test
    public void purchaseListFromTheTitleAndTheGameMenu() throws Exception {
        AppRunner r = AppRunner.startToTitle();
        r.tapTitleItem(494); // Site
        r.run(500);
        assertNotNull(text(r.avg.frameLayout, "Full game"));
        TextView price = text(r.avg.frameLayout, "¥480"); // the billing stand-in's price
        price.performClick(); // a purchase request, which the stand-in answers as cancelled
        r.run(200);
        // A cancelled purchase leaves the price button shown and enabled and item 1 unbought.
        assertTrue(price.isShown() && price.isEnabled());
        assertFalse(r.avg.tBillingItem.isPurchased("1"));
        r.key(KeyEvent.KEYCODE_BACK);
        // Back closes the list and clears tBillingList before the title resumes.
        assertNull(r.avg.tBillingList);
        assertEquals(TStatus.PTitleTick, r.avg.getPhase());

        r.key(KeyEvent.KEYCODE_MENU);
        r.run(500);
        r.menuItem("Content");
        // Two levels up from the store title is the header row. Its second child holds the close
        // button.
        ViewGroup header = (ViewGroup) text(r.avg.frameLayout, "Visual Novel Store").getParent().getParent();
        ((ViewGroup) header.getChildAt(1)).getChildAt(0).performClick(); // the close button
        r.run(100);
        assertNull(r.avg.tBillingList);
        // Once the list is closed, no price text is left in the overlays.
        assertNull(text(r.avg.frameLayout, "¥480"));
    }

    @Test
    public void storeDialogInAScriptReportsItsCloseAndTheItemReadsUnpaid() {
        AppRunner r = AppRunner.startToTitle();
        r.play("ext_store"); // #storedialog f5 1, #buycheck 1 f6, #set f7 b1, #keywait
        r.run(500);
        assertNotNull(text(r.avg.frameLayout, "¥480"));
        // f6 stays unset while the list is open because #buycheck has not run yet.
        assertNull(r.avg.localdata.flags.getLocalFlag("f6")); // the script waits for the list
        r.key(KeyEvent.KEYCODE_BACK);
        r.run(200);
        assertEquals("1", r.avg.localdata.flags.getLocalFlag("f5")); // closed
        // With nothing bought, #buycheck writes "0" to f6, and #set then gives f7 the same value.
        assertEquals("0", r.avg.localdata.flags.getLocalFlag("f6"));
        assertEquals("0", r.avg.localdata.flags.getLocalFlag("f7"));
    }

    @Test
    public void aPurchaseTheStoreReportsIsMarkedAndReloadsTheTitle() throws Exception {
        AppRunner r = AppRunner.startToTitle();
        r.avg.tBillingItem.containsKey("0").visible = true; // the shipped list hides the trial row
        r.tapTitleItem(494); // Site
        r.run(500);
        r.reportPurchase("jp.garrerix.oshilove_full");
        // Once the purchase is reported, the row's button and the trial row's mark are both
        // disabled.
        assertFalse(text(r.avg.frameLayout, "Purchased").isEnabled());
        assertFalse(text(r.avg.frameLayout, "Trial").isEnabled()); // the mark, after the row's title
        r.key(KeyEvent.KEYCODE_BACK);
        r.runUntil(() -> r.avg.getPhase() != TStatus.PTitleTick, 100);
        r.runUntil(() -> r.avg.getPhase() == TStatus.PTitleTick, 20000);
        // After the title reloads, the Site entry's title-menu flag reads false.
        assertFalse(r.avg.globaldata.flags.getTitleMenuFlag(TTitleMenu.MenuSite));
    }

    @Test
    public void withTrialDisabledAndNothingBoughtTheTitleRefusesToStart() {
        // Not started to the title: trialDisabled has to be set after the settings exist and
        // before the title checks them.
        AppRunner r = new AppRunner();
        r.runUntil(() -> r.avg.tBillingItem != null, 5000); // the settings are read
        r.avg.settings.trialDisabled = true;
        r.runUntil(() -> ShadowDialog.getLatestDialog() != null, 20000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(r.avg.getString(R.string.titlemenu_not_certified), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        r.run(100);
        // Confirming the refusal dialog finishes the activity.
        assertTrue(r.avg.isFinishing());
    }

    @Test
    public void debugScreenEditsFlagsUnlocksTheAlbumTogglesSaveLoadAndJumps() throws Exception {
        // Turns on the debug menu entry. This overwrites any _config from an earlier test.
        try (FileWriter w = new FileWriter(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "_config"))) {
            w.write("debug=true\n");
        }
        AppRunner r = AppRunner.startToTitle();
        r.key(KeyEvent.KEYCODE_MENU);
        r.run(500);
        r.menuItem("Debug");
        ListView main = find(lastOverlay(r), ListView.class);
        main.performItemClick(null, 0, 0); // global flag
        GridView flags = (GridView) lastOverlay(r);
        // Rows read "name:value", so the row for $contents_update with value 0 is found and edited
        // to 5.
        int row = position(flags, "$contents_update:0");
        flags.performItemClick(null, row, row);
        answer(r, "5");
        assertEquals("$contents_update:5", ((TextView) flags.getChildAt(row)).getText().toString());
        r.key(KeyEvent.KEYCODE_BACK);

        assertFalse(r.avg.globaldata.flags.getAlbumFlag(0));
        main.performItemClick(null, 10, 10); // album all on
        // i counts the global album index across all groups, so every flag from 0 to the total
        // file count minus one must now be set.
        for (int g = 0, i = 0; g < r.avg.albumdata.getAlbumItemCount(); g++) {
            for (int n = 0; n < r.avg.albumdata.getAlbumFileCount(g); n++) {
                assertTrue(r.avg.globaldata.flags.getAlbumFlag(i++));
            }
        }
        main.performItemClick(null, 11, 11); // save load on
        // The SAVE text appears only while the save/load toggle is on.
        assertNotNull(text(r.avg.frameLayout, "SAVE"));
        main.performItemClick(null, 11, 11); // save load off
        assertNull(text(r.avg.frameLayout, "SAVE"));

        main.performItemClick(null, 6, 6); // script jump
        GridView scripts = (GridView) lastOverlay(r);
        int script = position(scripts, "ext_jump");
        scripts.performItemClick(null, script, script);
        answer(r, "3"); // line 3: #set f2 2, then #keywait
        r.run(500);
        assertFalse(r.avg.tDebug.getVisibility());
        assertEquals(TStatus.PKeyWaitTick, r.avg.getPhase());
        assertNull(r.avg.localdata.flags.getLocalFlag("f1"));
        assertEquals("2", r.avg.localdata.flags.getLocalFlag("f2"));

        // an emptied line field starts the script at its top
        r.key(KeyEvent.KEYCODE_MENU);
        r.run(500);
        r.menuItem("Debug");
        find(lastOverlay(r), ListView.class).performItemClick(null, 6, 6);
        ((GridView) lastOverlay(r)).performItemClick(null, script, script);
        answer(r, "");
        r.run(500);
        // An empty line field starts the script at its top, so the line that sets f1 runs this
        // time.
        assertEquals("1", r.avg.localdata.flags.getLocalFlag("f1"));
    }
}

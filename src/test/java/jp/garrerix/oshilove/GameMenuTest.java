/*
 * Tests the game menu, which opens with the menu key, a two-finger release or a drag. Its captions
 * differ between the title and play, and each entry does its own work. The dialog helpers and
 * startPlay come from SaveUi and are statically imported. Each test checks the state the app
 * leaves behind: started intents, files, dialog messages, the phase and isFinishing.
 */
package jp.garrerix.oshilove;

import static jp.garrerix.oshilove.AppRunner.menuCaptions;
import static jp.garrerix.oshilove.SaveUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GameMenuTest {
    @Test
    public void opensAndClosesWithItsPhasesItems() throws Exception {
        AppRunner r = AppRunner.startToTitle();
        Avg avg = r.avg;
        TGameMenuBeta menu = avg.tGameMenuBeta;

        r.key(KeyEvent.KEYCODE_MENU);
        assertTrue(menu.isShow());
        // At the title the menu offers data and config entries but no save or load.
        assertEquals(Arrays.asList("Delete data", "Config", "Content", "Share screen", "Help", "Information", "Exit", "Close"),
                menuCaptions(avg));
        r.menuItem("Close");
        assertFalse(menu.isBusy());

        // A two-finger release opens the same menu, and a tap closes it without making it busy.
        twoFingerRelease(r);
        assertTrue(menu.isShow());
        r.tap(900, 300);
        assertFalse(menu.isBusy());

        // A drag opens it as well, and Back closes it and returns to the title tick.
        drag(r, 5, 300, 300, 300);
        assertTrue(menu.isShow());
        r.key(KeyEvent.KEYCODE_BACK);
        assertFalse(menu.isBusy());
        assertEquals(TStatus.PTitleTick, avg.getPhase());

        r.play("save_play");
        r.run(1500);
        r.key(KeyEvent.KEYCODE_MENU);
        // During play the list gains save, load, quick save and quick load and a Title entry, and
        // loses Delete data and Content.
        assertEquals(Arrays.asList("Save", "Load", "Quick save", "Quick load", "Config", "Share screen", "Title", "Help",
                "Information", "Exit", "Close"), menuCaptions(avg));
    }

    @Test
    public void titleHelpInformationAndShareDoTheirWork() throws Exception {
        AppRunner r = SaveUi.startPlay();
        Avg avg = r.avg;

        r.key(KeyEvent.KEYCODE_MENU);
        r.menuItem("Help");
        Intent help = shadowOf(avg).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // Help opens a browser intent on the settings' help URL with an l query parameter added.
        assertTrue(help.getDataString().startsWith(avg.settings.helpURL + "?l="));

        r.key(KeyEvent.KEYCODE_MENU);
        r.menuItem("Information");
        AlertDialog info = dialog();
        // The information dialog's scroll view holds the text; its first TextView must end with
        // the version line.
        TextView text = all((ScrollView) shadowOf(info).getView(), TextView.class).get(0);
        assertTrue(text.getText().toString().endsWith("avg version 1.05"));
        answer(r, info, AlertDialog.BUTTON_POSITIVE);

        r.key(KeyEvent.KEYCODE_MENU);
        r.menuItem("Share screen");
        Intent share = shadowOf(avg).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share intent carries a fixed text and a FileProvider URI of a screenshot file.
        assertEquals("#visualnovel https://example.com/", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri shot = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("jp.garrerix.oshilove.fileprovider", shot.getAuthority());
        // The screenshot is written to cache/screenshots under the URI's last path segment.
        assertTrue(new File(new File(avg.getCacheDir(), "screenshots"), shot.getLastPathSegment()).isFile());

        r.key(KeyEvent.KEYCODE_MENU);
        r.menuItem("Title");
        AlertDialog ask = dialog();
        assertEquals(avg.getString(R.string.tgamemenu_message_gotitle), message(ask));
        answer(r, ask, AlertDialog.BUTTON_POSITIVE);
        // Confirming the Title dialog runs the game back to the title tick.
        r.runUntil(() -> avg.getPhase() == TStatus.PTitleTick, 5000);
    }

    @Test
    public void exitAsksThenFinishes() throws Exception {
        AppRunner r = SaveUi.startPlay();
        r.key(KeyEvent.KEYCODE_MENU);
        r.menuItem("Exit");
        AlertDialog ask = dialog();
        assertEquals(r.avg.getString(R.string.tgamemenu_message_askfinish), message(ask));
        answer(r, ask, AlertDialog.BUTTON_POSITIVE);
        assertTrue(r.avg.isFinishing());
    }

    @Test
    public void deleteDataRemovesTheSavesThenFinishes() throws Exception {
        AppRunner r = SaveUi.startPlay();
        Avg avg = r.avg;
        r.key(KeyEvent.KEYCODE_MENU);
        r.menuItem("Quick save");
        // Quick save writes data51.save; the test then returns to the title, where Delete data is
        // offered.
        assertTrue(saveFile(avg, "data51.save").exists());
        r.key(KeyEvent.KEYCODE_MENU);
        r.menuItem("Title");
        answer(r, dialog(), AlertDialog.BUTTON_POSITIVE);
        r.runUntil(() -> avg.getPhase() == TStatus.PTitleTick, 5000);

        r.key(KeyEvent.KEYCODE_MENU);
        r.menuItem("Delete data");
        AlertDialog which = dialog();
        assertEquals(avg.getString(R.string.tgamemenu_select_deletedata), message(which));
        // The neutral button picks save deletion, as the next dialog's message confirms.
        answer(r, which, AlertDialog.BUTTON_NEUTRAL);
        AlertDialog ask = dialog();
        assertEquals(avg.getString(R.string.tgamemenu_ask_delete_save), message(ask));
        answer(r, ask, AlertDialog.BUTTON_POSITIVE);
        assertFalse(saveFile(avg, "data51.save").exists());
        // A last dialog follows the deletion; confirming it finishes the activity.
        answer(r, dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(avg.isFinishing());
    }

    @Test
    public void backInPlayAsksThenQuits() throws Exception {
        AppRunner r = SaveUi.startPlay();
        r.key(KeyEvent.KEYCODE_BACK);
        AlertDialog ask = dialog();
        assertEquals(r.avg.getString(R.string.avg_ask_finish), message(ask));
        answer(r, ask, AlertDialog.BUTTON_POSITIVE);
        assertTrue(r.avg.isFinishing());
    }
}

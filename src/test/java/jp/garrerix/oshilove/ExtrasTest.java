package jp.garrerix.oshilove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.content.res.ResourcesCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {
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
        new FileOutputStream(new File(r.avg.tStorageBeta.getDataPath(), name)).close();
    }

    @Test
    public void bgmModePlaysAnEntryAndBringsTheTitleBgmBack() throws Exception {
        AppRunner r = AppRunner.startToTitle();
        dataFile(r, "title.snd");
        dataFile(r, "bgm01.snd");
        r.tapTitleItem(428); // Extra
        r.tapTitleItem(296); // BGM Mode
        r.run(500);
        ViewGroup overlays = r.avg.frameLayout;
        ListView list = find(overlays.getChildAt(overlays.getChildCount() - 1), ListView.class);
        list.performItemClick(list.getChildAt(1), 1, 1);
        r.run(500);
        assertEquals("bgm/bgm01.snd", r.avg.tmediaplayer.getFilenamePlayingBGM());
        r.key(KeyEvent.KEYCODE_BACK);
        r.run(800);
        assertEquals(6, r.avg.getPhase());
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
        r.runUntil(() -> r.avg.getPhase() != 6, 100); // the title script reloads
        r.runUntil(() -> r.avg.getPhase() == 6, 20000);
        assertEquals(Locale.CHINA, Locale.getDefault());
        assertEquals(ResourcesCompat.getFont(r.avg, R.font.font_sc), r.avg.typeface);
        assertEquals("sc", r.avg.tStorageBeta.loadText("ext_lang").get(1));
        assertEquals(2, new AppRunner().avg.tLanguage.getSelectedLanguage());
    }
}

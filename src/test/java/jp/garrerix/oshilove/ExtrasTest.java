package jp.garrerix.oshilove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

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
}

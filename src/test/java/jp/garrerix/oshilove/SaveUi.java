/*
 * Helpers that act as a player. They synthesize taps, drags and a two-finger release, find views
 * of a class by walking the view tree, and press save-list cells and buttons. Each action then
 * runs the game loop for a fixed time, so its effect is in place before the caller asserts. drag
 * takes canvas points and maps them to window pixels through the screen magnification and offsets.
 * slots, slot and cellText assume the save or load list is open, because they take the first
 * GridView under tSaveLoadEx.
 */
package jp.garrerix.oshilove;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** What a player does with the game menu, the save list, the backlog and dialogs. */
class SaveUi {
    /** Starts the app and plays script save_play until its first message shows. */
    static AppRunner startPlay() throws Exception {
        // An empty save_bgm.snd in the data path gives the script's BGM a file. The 1.5 s run lets
        // the first message show.
        AppRunner r = AppRunner.startToTitle();
        new File(r.avg.tStorageBeta.getDataPath(), "save_bgm.snd").createNewFile();
        r.play("save_play");
        r.run(1500);
        return r;
    }

    /** A tap on the page: the script moves on. */
    static void next(AppRunner r) {
        // A canvas point low on the page, followed by 1.5 s so the next page can stand.
        r.tap(640, 600);
        r.run(1500);
    }

    /**
     * all collects every view of class c under v, v included, in depth-first pre-order, so get(0)
     * is the first one met.
     */
    static <T extends View> List<T> all(View v, Class<T> c) {
        List<T> out = new ArrayList<>();
        collect(v, c, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> c, List<T> out) {
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), c, out);
        }
    }

    /** A drag through the window, from canvas point (x0, y0) to (x1, y1). */
    static void drag(AppRunner r, int x0, int y0, int x1, int y1) {
        Avg avg = r.avg;
        // A canvas point becomes a window pixel as left + x * magnification. For example, with
        // magnification 1.5 and left 0, canvas x 640 lands at 960.
        float m = avg.tScreenStatus.magnification;
        float l = avg.tScreenStatus.left, tp = avg.tScreenStatus.top;
        View decor = avg.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, l + x0 * m, tp + y0 * m, 0));
        // Five moves 10 ms apart step in equal fifths from start to end. Dividing by 5f keeps the
        // steps fractional rather than truncated.
        for (int i = 1; i <= 5; i++) {
            decor.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    l + (x0 + (x1 - x0) * i / 5f) * m, tp + (y0 + (y1 - y0) * i / 5f) * m, 0));
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, l + x1 * m, tp + y1 * m, 0));
        r.run(500);
    }

    /** Two fingers down on the page, then one of them lifted. */
    static void twoFingerRelease(AppRunner r) {
        // Pointer 1 gets id 1 next to pointer 0's default id 0. These events go straight to
        // avg.onTouchEvent in raw window pixels, without the magnification mapping.
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[1].id = 1;
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        pc[0].x = 500; pc[0].y = 300; pc[1].x = 700; pc[1].y = 300;
        MotionEvent.PointerProperties[] p1 = {pp[0]};
        MotionEvent.PointerCoords[] c1 = {pc[0]};
        // Pointer index 1 shifted into the action bits makes POINTER_DOWN and POINTER_UP refer to
        // the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        long t = SystemClock.uptimeMillis();
        r.avg.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, p1, c1, 0, 0, 1, 1, 0, 0, 0, 0));
        r.avg.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        r.avg.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_POINTER_UP | second, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        r.avg.onTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 1, p1, c1, 0, 0, 1, 1, 0, 0, 0, 0));
        r.run(600);
    }

    /** The grid of the open save or load list. */
    static GridView slots(Avg avg) {
        return all(avg.tSaveLoadEx, GridView.class).get(0);
    }

    static void slot(AppRunner r, int position) {
        GridView g = slots(r.avg);
        // The clicked cell's position doubles as its id.
        g.performItemClick(g.getChildAt(position), position, position);
        r.run(300);
    }

    static String cellText(Avg avg, int position) {
        StringBuilder sb = new StringBuilder();
        // A '|' follows every text, the last included, so an empty text appears as an empty field
        // between bars.
        for (TextView tv : all(slots(avg).getChildAt(position), TextView.class)) sb.append(tv.getText()).append('|');
        return sb.toString();
    }

    /** Presses the save list's button (close or a dialog button) with this label. */
    static void button(AppRunner r, String label) {
        for (TSaveLoadExButton b : all(r.avg.tSaveLoadEx, TSaveLoadExButton.class)) {
            // contentEquals compares the label with the button's CharSequence by content. Down and
            // up at (5, 5), 30 ms apart, form a tap. If no button matches, the helper fails with
            // AssertionError.
            if (label.contentEquals(b.getText())) {
                long t = SystemClock.uptimeMillis();
                b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
                b.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 5, 5, 0));
                r.run(300);
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    static File saveFile(Avg avg, String name) {
        // Save files sit in the "save" folder of the app's external files dir.
        return new File(new File(avg.getExternalFilesDir(null), "save"), name);
    }

    static AlertDialog dialog() {
        // Robolectric's shadow keeps the latest AlertDialog shown in the test.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    static void answer(AppRunner r, AlertDialog d, int which) {
        // After the click, 50 ms of game loop let the choice take effect.
        d.getButton(which).performClick();
        r.run(50);
    }
}

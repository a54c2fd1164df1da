package jp.garrerix.oshilove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TConfigTest {

    @Test
    public void titleConfigOpensAndClosesByCloseBarAndBack() {
        AppRunner r = AppRunner.startToTitle();
        r.tap(640, 390); // the title's config item
        r.run(400);
        assertTrue(r.avg.tconfig.getVisible());
        r.tap(640, 258); // start, under the open screen: the title waits
        closeBar(r).performClick();
        r.run(400);
        assertFalse(r.avg.tconfig.getVisible());
        assertEquals(6, r.avg.getPhase());

        r.tap(640, 390);
        r.run(400);
        r.avg.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        r.run(400);
        assertFalse(r.avg.tconfig.getVisible());
        r.tap(640, 258); // the title goes on: start leaves it
        r.run(100);
        assertTrue(r.avg.getPhase() != 6);
    }

    @Test
    public void gameMenuConfigHoldsTheScriptUntilClosed() {
        AppRunner r = AppRunner.startToTitle();
        r.play("cfg_menu");
        r.run(1000);
        openFromGameMenu(r);
        assertTrue(r.avg.tconfig.getVisible());
        r.tap(640, 360); // would turn the page, but the script waits
        r.run(300);
        assertEquals(0, r.avg.localdata.flags.getLocalFlag(1));
        r.avg.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        r.run(400);
        assertFalse(r.avg.tconfig.getVisible());
        r.tap(640, 360);
        r.run(300);
        assertEquals(1, r.avg.localdata.flags.getLocalFlag(1));
    }

    // ---- the screen as a player works it ----

    /** MENU opens the game menu; a touch on its Config row opens the screen. */
    static void openFromGameMenu(AppRunner r) {
        r.avg.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        r.run(400);
        View item = findText(r.avg.frameLayout, r.avg.getString(R.string.tgamemenu_menu_caption_config), false);
        View list = item;
        while (!(list instanceof android.widget.ListView)) {
            list = (View) list.getParent();
        }
        View rowView = item;
        while (rowView.getParent() != list) {
            rowView = (View) rowView.getParent();
        }
        float x = rowView.getLeft() + rowView.getWidth() / 2f;
        float y = rowView.getTop() + rowView.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
        r.run(600);
    }

    /** The row (label and control) whose label is the string labelRes. */
    static ViewGroup row(AppRunner r, int labelRes) {
        View label = findText(r.avg.frameLayout, r.avg.getString(labelRes), false);
        return (ViewGroup) label.getParent();
    }

    static void slide(AppRunner r, int labelRes, int value) {
        SeekBar seekBar = (SeekBar) row(r, labelRes).getChildAt(1);
        Bundle args = new Bundle();
        args.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, value);
        assertTrue(seekBar.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, args));
        r.run(20);
    }

    static void choose(AppRunner r, int labelRes, int choiceRes) {
        RadioGroup group = (RadioGroup) row(r, labelRes).getChildAt(1);
        findText(group, r.avg.getString(choiceRes), true).performClick();
        r.run(20);
    }

    static View closeBar(AppRunner r) {
        // row -> list -> scroll view -> screen; the close bar follows the scroll view
        ViewGroup layout = (ViewGroup) row(r, R.string.tconfig_bgm_volume).getParent().getParent().getParent();
        return ((ViewGroup) layout.getChildAt(1)).getChildAt(0);
    }

    private static View findText(View v, String text, boolean radio) {
        if (v instanceof TextView && (v instanceof RadioButton) == radio && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findText(g.getChildAt(i), text, radio);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

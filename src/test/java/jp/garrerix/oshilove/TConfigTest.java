/*
 * Opens the config screen from the title or through the game menu, works its rows as a player
 * would, and checks that each setting reaches the game. The settings covered are the title's
 * phase, the held script, BGM volume on the MediaPlayer shadow, voice cut and voice mode, typing
 * and auto speed, effects, skip, vibration, the navigation bar, and persistence across a restart.
 * A row is found by its label text, and its control is the row's second child, a SeekBar or
 * RadioGroup. Typing and auto follow the real clock, so untilReal polls real time in short
 * game-loop steps.
 */
package jp.garrerix.oshilove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TConfigTest {

    @Test
    public void titleConfigOpensAndClosesByCloseBarAndBack() {
        AppRunner r = AppRunner.startToTitle();
        r.tap(640, 390); // the title's config item
        r.run(400);
        assertTrue(r.avg.tconfig.getVisible());
        // This tap on start lands while the screen is open, and the phase checked after closing
        // shows that the title ignored it.
        r.tap(640, 258); // start, under the open screen: the title waits
        closeBar(r).performClick();
        r.run(400);
        assertFalse(r.avg.tconfig.getVisible());
        assertEquals(TStatus.PTitleTick, r.avg.getPhase());

        r.tap(640, 390);
        r.run(400);
        // BACK goes straight to onKeyDown, without the key helper.
        r.avg.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        r.run(400);
        assertFalse(r.avg.tconfig.getVisible());
        // After closing by BACK the title takes input again, so start leaves PTitleTick within 100
        // ms.
        r.tap(640, 258); // the title goes on: start leaves it
        r.run(100);
        assertTrue(r.avg.getPhase() != TStatus.PTitleTick);
    }

    @Test
    public void gameMenuConfigHoldsTheScriptUntilClosed() {
        AppRunner r = AppRunner.startToTitle();
        pageOf(r, "cfg_menu");
        openFromGameMenu(r);
        assertTrue(r.avg.tconfig.getVisible());
        r.tap(640, 360); // would turn the page, but the script waits
        r.run(300);
        // While the screen is open, flag 1 stays 0. The same tap after closing sets it to 1, so
        // the script moves on only once the screen is gone.
        assertEquals(0, r.avg.localdata.flags.getLocalFlag(1));
        r.avg.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        r.run(400);
        assertFalse(r.avg.tconfig.getVisible());
        r.tap(640, 360);
        r.run(300);
        assertEquals(1, r.avg.localdata.flags.getLocalFlag(1));
    }

    @Test
    public void soundSettingsReachThePlayer() throws Exception {
        // the title BGM, where the data folder keeps BGM
        new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "title.snd").createNewFile();
        AppRunner r = AppRunner.startToTitle();
        r.run(300);
        MediaPlayer bgm = r.track(TMediaPlayer.TrackBGM).mediaPlayer;
        assertTrue(bgm.isPlaying());
        r.tap(640, 390);
        r.run(400);
        slide(r, R.string.tconfig_bgm_volume, 30);
        // Progress 30 taken as 0.3, times 0.5, gives 0.15, checked within 0.001.
        assertEquals(0.15f, shadowOf(bgm).getLeftVolume(), 0.001f); // BGM's scale ends at 0.5
        closeBar(r).performClick();
        r.run(400);

        // voices that last until the page is turned
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        pageOf(r, "cfg_voice");
        assertTrue(r.avg.tmediaplayer.isPlayingVoice());
        r.tap(640, 360);
        // This is checked straight after the tap, without running the loop, so the stop comes from
        // the tap itself.
        assertFalse(r.avg.tmediaplayer.isPlayingVoice()); // voice cut: the page turn stops it

        openFromGameMenu(r);
        // With voice cut off, the same tap leaves the voice playing. stopVoice then clears it
        // before the next part.
        choose(r, R.string.tconfig_voice_cut, R.string.tconfig_off);
        closeBar(r).performClick();
        r.run(400);
        pageOf(r, "cfg_voice");
        r.tap(640, 360);
        assertTrue(r.avg.tmediaplayer.isPlayingVoice());
        r.avg.tmediaplayer.stopVoice(false);

        openFromGameMenu(r);
        // With voice mode off, the page stands without the voice starting at all.
        choose(r, R.string.tconfig_voice_mode, R.string.tconfig_off);
        closeBar(r).performClick();
        r.run(400);
        pageOf(r, "cfg_voice");
        assertFalse(r.avg.tmediaplayer.isPlayingVoice());
    }

    /** Plays script name until its first page stands in full. */
    private static void pageOf(AppRunner r, String name) {
        r.play(name);
        untilReal(r, () -> r.avg.tMessageGamma.getTickStatus() == TMessageWindow.WaitAfterFinish);
    }

    @Test
    public void fastMessageSpeedTypesTextSooner() {
        AppRunner r = AppRunner.startToTitle();
        r.tap(640, 390);
        r.run(400);
        // Slow is set from the title and fast from the game menu. Fast must take less than half of
        // slow, and the failure message shows both times.
        choose(r, R.string.tconfig_message_speed, R.string.tconfig_slow);
        closeBar(r).performClick();
        r.run(400);
        long slow = typingTime(r);
        openFromGameMenu(r);
        choose(r, R.string.tconfig_message_speed, R.string.tconfig_fast);
        closeBar(r).performClick();
        r.run(400);
        long fast = typingTime(r);
        assertTrue(slow + " ms slow, " + fast + " ms fast", fast * 2 < slow);
    }

    /** Real time (the message window's clock) from the start of cfg_speed until its 20 characters stand. */
    private static long typingTime(AppRunner r) {
        // Timing starts before play, so it includes the script's start as well as typing. The same
        // overhead falls on both runs.
        long start = System.currentTimeMillis();
        r.play("cfg_speed");
        untilReal(r, () -> r.avg.tMessageGamma.getTickStatus() == TMessageWindow.WaitAfterFinish);
        return System.currentTimeMillis() - start;
    }

    @Test
    public void effectsOffEndWaitAndShakeAtOnce() {
        AppRunner r = AppRunner.startToTitle();
        r.play("cfg_wait");
        r.run(500);
        // After 500 ms flag 1 is still 0, so the next 500 ms can end the wait only through the
        // effect setting.
        assertEquals(0, r.avg.localdata.flags.getLocalFlag(1)); // #wait 60000 holds
        openFromGameMenu(r);
        choose(r, R.string.tconfig_effect, R.string.tconfig_off);
        closeBar(r).performClick();
        r.run(500);
        assertEquals(1, r.avg.localdata.flags.getLocalFlag(1));
    }

    @Test
    public void skipAllPassesUnreadText() {
        AppRunner r = AppRunner.startToTitle();
        r.play("cfg_skip");
        r.run(1000);
        openFromGameMenu(r);
        choose(r, R.string.tconfig_skip, R.string.tconfig_skip_all);
        closeBar(r).performClick();
        r.run(400);
        // Setting the key code on tKey stands in for the fling without a touch.
        r.avg.tKey.setKeyCode(KeyEvent.KEYCODE_DPAD_RIGHT); // a fling right: skip
        r.run(1000);
        assertEquals(1, r.avg.localdata.flags.getLocalFlag(1)); // passed the unread last page
    }

    @Test
    public void autoWaitVibrationAndNavigationBar() {
        AppRunner r = AppRunner.startToTitle();
        View decor = r.avg.getWindow().getDecorView();
        Vibrator vibrator = (Vibrator) r.avg.getSystemService(Context.VIBRATOR_SERVICE);
        r.play("cfg_menu");
        r.run(300);
        openFromGameMenu(r);
        slide(r, R.string.tconfig_auto_speed, 0);
        choose(r, R.string.tconfig_vibration, R.string.tconfig_off);
        choose(r, R.string.tconfig_navigation_bar, R.string.tconfig_hide);
        // Hide sets SYSTEM_UI_FLAG_HIDE_NAVIGATION on the decor and navigationBarHide, and show
        // clears both, within choose's 20 ms run.
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        assertTrue(r.avg.tScreenStatus.navigationBarHide);
        choose(r, R.string.tconfig_navigation_bar, R.string.tconfig_show);
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        assertFalse(r.avg.tScreenStatus.navigationBarHide);
        closeBar(r).performClick();
        r.run(400);

        long noWait = autoTime(r);
        // With vibration off, the script's vibration never reaches the shadowed vibrator, which
        // still reads 0.
        assertEquals(0, shadowOf(vibrator).getMilliseconds()); // no #vibration 700
        openFromGameMenu(r);
        slide(r, R.string.tconfig_auto_speed, 100);
        closeBar(r).performClick();
        r.run(400);
        long longWait = autoTime(r);
        // 100: 3 s a page, counted from when the page stood, a moment before the fling
        assertTrue(noWait + " ms, " + longWait + " ms", noWait < 1000 && longWait >= 2500);
    }

    /** Real time (the message window's clock) auto takes to turn cfg_auto's first page once it stands. */
    private static long autoTime(AppRunner r) {
        pageOf(r, "cfg_auto");
        long start = System.currentTimeMillis();
        // The time runs from the moment the page stood until auto sets flag 1 to 1.
        r.avg.tKey.setKeyCode(KeyEvent.KEYCODE_DPAD_LEFT); // a fling left: auto
        untilReal(r, () -> r.avg.localdata.flags.getLocalFlag(1) == 1);
        return System.currentTimeMillis() - start;
    }

    @Test
    public void settingsSurviveARestart() {
        AppRunner r = AppRunner.startToTitle();
        r.tap(640, 390);
        r.run(400);
        slide(r, R.string.tconfig_se_volume, 40);
        choose(r, R.string.tconfig_message_speed, R.string.tconfig_slow);
        choose(r, R.string.tconfig_skip, R.string.tconfig_skip_all);
        choose(r, R.string.tconfig_navigation_bar, R.string.tconfig_hide);
        closeBar(r).performClick();
        r.run(400);

        // A second AppRunner starts the app again and waits up to 20000 for the title. The saved
        // values must be read back both into the environment and into the new screen's controls:
        // progress 40 and slow checked.
        AppRunner again = new AppRunner();
        again.runUntil(() -> again.avg.getPhase() == TStatus.PTitleTick, 20000);
        GlobalData.Environment e = again.avg.globaldata.environment;
        assertEquals(40, e.getSEVolume());
        assertEquals(TData.MesSpeedSlow, e.getMessageSpeed());
        assertTrue(e.getSkipMode());
        assertTrue(again.avg.settings.navigationBarHide);
        again.tap(640, 390);
        again.run(400);
        assertEquals(40, ((SeekBar) row(again, R.string.tconfig_se_volume).getChildAt(1)).getProgress());
        RadioGroup speed = (RadioGroup) row(again, R.string.tconfig_message_speed).getChildAt(1);
        assertTrue(((RadioButton) findText(speed, again.avg.getString(R.string.tconfig_slow), true)).isChecked());
    }

    // ---- the screen as a player works it ----

    /** Runs the game until done, for up to a minute of real time: typing and auto go by the real clock. */
    private static void untilReal(AppRunner r, BooleanSupplier done) {
        // The deadline is one real minute. Each pass runs the game loop for 10 ms, and the phase
        // in the failure message shows where it stuck.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("not reached in a minute, phase " + r.avg.getPhase(), System.currentTimeMillis() < end);
            r.run(10);
        }
    }

    /** MENU opens the game menu; a touch on its Config row opens the screen. */
    static void openFromGameMenu(AppRunner r) {
        r.key(KeyEvent.KEYCODE_MENU);
        r.run(350);
        // The game menu item is matched by the config caption string.
        r.menuItem(r.avg.getString(R.string.tgamemenu_menu_caption_config));
        r.run(100);
    }

    /** The row (label and control) whose label is the string labelRes. */
    static ViewGroup row(AppRunner r, int labelRes) {
        View label = findText(r.avg.frameLayout, r.avg.getString(labelRes), false);
        // The label's parent is the row, which holds the label at index 0 and the control at index
        // 1.
        return (ViewGroup) label.getParent();
    }

    static void slide(AppRunner r, int labelRes, int value) {
        SeekBar seekBar = (SeekBar) row(r, labelRes).getChildAt(1);
        Bundle args = new Bundle();
        // The progress is set through the accessibility set-progress action with the value as a
        // float argument. If the bar does not handle the action, performAccessibilityAction
        // returns false and the test fails.
        args.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, value);
        assertTrue(seekBar.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, args));
        r.run(20);
    }

    static void choose(AppRunner r, int labelRes, int choiceRes) {
        RadioGroup group = (RadioGroup) row(r, labelRes).getChildAt(1);
        // Only RadioButtons in the group are matched, then clicked.
        findText(group, r.avg.getString(choiceRes), true).performClick();
        r.run(20);
    }

    static View closeBar(AppRunner r) {
        // row -> list -> scroll view -> screen; the close bar follows the scroll view
        ViewGroup layout = (ViewGroup) row(r, R.string.tconfig_bgm_volume).getParent().getParent().getParent();
        // The close bar is the first child of the screen's second child. Both casts and indexes
        // depend on that nesting.
        return ((ViewGroup) layout.getChildAt(1)).getChildAt(0);
    }

    private static View findText(View v, String text, boolean radio) {
        // Comparing (v instanceof RadioButton) with radio keeps labels and choices apart, so a
        // label never matches a radio choice with the same text. The search is depth-first, the
        // first match wins, and it returns null when nothing matches.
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

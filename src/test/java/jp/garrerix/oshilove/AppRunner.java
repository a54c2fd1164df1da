package jp.garrerix.oshilove;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: starts Avg under Robolectric and drives its 10 ms game loop. */
class AppRunner {
    final ActivityController<Avg> controller;
    final Avg avg;

    AppRunner() {
        // a device knows its media: every sound plays for a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildActivity(Avg.class).setup();
        avg = controller.get();
    }

    /** Starts the app and runs it until the title menu ticks (phase 6), tapping through the help pages of a first start. */
    static AppRunner startToTitle() {
        AppRunner r = new AppRunner();
        // 20000 ms is at most 2000 loop steps of 10 ms.
        r.runUntil(() -> r.avg.getPhase() == TStatus.PTitleTick, 20000);
        r.run(50);
        // At most 10 taps; stops as soon as the help is gone.
        for (int page = 0; page < 10 && r.avg.ttitlemenu.isBusy(); page++) {
            r.tap(640, 360);
        }
        // text at once: the message window types on the real clock, which this loop outruns
        r.avg.globaldata.environment.setMessageSpeed(TData.MesSpeedFast);
        return r;
    }

    void run(long ms) {
        // Rounds up to whole 10 ms steps, e.g. run(25) idles 3 times, 30 ms.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    void runUntil(BooleanSupplier done, long maxMs) {
        for (long t = 0; t < maxMs; t += 10) {
            if (done.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Checked once more, so a condition met in the last step still passes.
        if (!done.getAsBoolean()) {
            throw new AssertionError("not reached in " + maxMs + " ms, phase " + avg.getPhase());
        }
    }

    /** Leaves the title and runs script `name` from its start, as the debug script jump does. */
    void play(String name) {
        // Order matters: the title goes, the old script is cleared, then the new one is queued
        // before the phase starts it.
        avg.ttitlemenu.hide();
        avg.cleanScript();
        avg.tScript.nextScript(name, 0);
        avg.setPhase(TStatus.PScriptStart);
        run(50);
    }

    /** A tap at canvas point (x, y). */
    void tap(int x, int y) {
        // Canvas to screen: e.g. left 0 and magnification 1.5 put x 640 at 960.
        float sx = avg.tScreenStatus.left + x * avg.tScreenStatus.magnification;
        float sy = avg.tScreenStatus.top + y * avg.tScreenStatus.magnification;
        long t = SystemClock.uptimeMillis();
        // Goes to the activity directly, skipping the views; touch(x, y) lets views see it first.
        avg.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0));
        run(30);
        avg.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, sx, sy, 0));
        run(50);
    }

    /** The store reports that productId was bought (the billing stand-in's test call). */
    void reportPurchase(String productId) throws ReflectiveOperationException {
        java.lang.reflect.Field store = TBillingGoogle.class.getDeclaredField("mBilling");
        store.setAccessible(true);
        ((ext.billing.library.BillingManager) store.get(avg.tBillingBase)).reportPurchase(productId);
        run(100);
    }

    /** A press of a hardware key (BACK, MENU). */
    void key(int keyCode) {
        long t = SystemClock.uptimeMillis();
        avg.onKeyDown(keyCode, new KeyEvent(t, t, KeyEvent.ACTION_DOWN, keyCode, 0));
        avg.onKeyUp(keyCode, new KeyEvent(t, t + 50, KeyEvent.ACTION_UP, keyCode, 0));
        run(50);
    }

    /** The game menu's list (the only ListView straight inside its own frame). */
    static ListView menuList(Avg avg) {
        for (ListView lv : SaveUi.all(avg.frameLayout, ListView.class)) {
            if (lv.getAdapter() instanceof TGameMenuBeta.ListAdapter) return lv;
        }
        throw new AssertionError("no game menu");
    }

    static List<String> menuCaptions(Avg avg) {
        ListView lv = menuList(avg);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            out.add(((TGameMenuBeta.MenuItem) lv.getAdapter().getItem(i)).caption);
        }
        return out;
    }

    /** Touches the open game menu's row with this caption, scrolling it into view first. */
    void menuItem(String caption) {
        ListView lv = menuList(avg);
        int pos = menuCaptions(avg).indexOf(caption);
        // Scrolls only when the row is off screen; one run lets the list lay out the new rows.
        if (pos < lv.getFirstVisiblePosition() || pos > lv.getLastVisiblePosition()) {
            lv.setSelection(pos);
            run(50);
        }
        // Child indices count from the first visible row, e.g. pos 12 with row 9 at the top is
        // child 3.
        View row = lv.getChildAt(pos - lv.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
        run(500);
    }

    /** A tap on the title item whose top is at canvas y (items are 300x56 at x 490). */
    void tapTitleItem(int top) {
        // 28 is half the 56 item height, so the tap lands mid-item.
        tap(640, top + 28);
    }

    /** Like runUntil, for work on other threads (network): runs the loop until done, bounded by real time. */
    void waitUntil(BooleanSupplier done, long maxRealMs) {
        long end = System.currentTimeMillis() + maxRealMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached in " + maxRealMs + " ms (real), phase " + avg.getPhase());
            }
            // Advances the loop, and the short sleep gives other threads real time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The colour on screen at canvas point (x, y); needs @GraphicsMode(NATIVE). */
    int pixel(int x, int y) {
        android.view.View root = avg.getWindow().getDecorView();
        // Renders the whole window each call, so sample few points.
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(
                root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(b));
        return b.getPixel((int) (avg.tScreenStatus.left + x * avg.tScreenStatus.magnification),
                (int) (avg.tScreenStatus.top + y * avg.tScreenStatus.magnification));
    }

    /** A tap at canvas point (x, y) that the window's views see first, as a finger's does. */
    void touch(int x, int y) {
        int[] at = new int[2];
        // dispatchTouchEvent wants window coordinates, so the frame's own offset is added.
        avg.frameLayout.getLocationInWindow(at);
        float sx = at[0] + avg.tScreenStatus.left + x * avg.tScreenStatus.magnification;
        float sy = at[1] + avg.tScreenStatus.top + y * avg.tScreenStatus.magnification;
        long t = SystemClock.uptimeMillis();
        avg.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0));
        run(30);
        avg.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, sx, sy, 0));
        run(150);
    }


    /** One touch event (MotionEvent.ACTION_…) at canvas point (x, y). */
    void touch(int action, int x, int y) {
        float sx = avg.tScreenStatus.left + x * avg.tScreenStatus.magnification;
        float sy = avg.tScreenStatus.top + y * avg.tScreenStatus.magnification;
        long t = SystemClock.uptimeMillis();
        // Sends one event and doesn't run the loop; callers pace the events.
        avg.onTouchEvent(MotionEvent.obtain(t, t, action, sx, sy, 0));
    }

    /** A quick swipe from (x1, y1) to (x2, y2) in canvas units. */
    void fling(int x1, int y1, int x2, int y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        run(10);
        touch(MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
        run(10);
        // MOVE and UP come with no step between them so the swipe ends fast.
        touch(MotionEvent.ACTION_MOVE, x2, y2);
        touch(MotionEvent.ACTION_UP, x2, y2);
        run(50);
    }

    /** The state of TMediaPlayer track `track`, with its MediaPlayer (TMediaPlayer keeps it private). */
    TMediaPlayer.MediaStatus track(int track) {
        try {
            java.lang.reflect.Field f = TMediaPlayer.class.getDeclaredField("mediaStatus");
            f.setAccessible(true);
            return ((TMediaPlayer.MediaStatus[]) f.get(avg.tmediaplayer))[track];
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The file that TMediaPlayer track `track` is playing, or null when it is silent. */
    String playing(int track) {
        return avg.tmediaplayer.isPlaying(track) ? track(track).currentFile : null;
    }

    /** Runs the game loop until the app's clock (SystemClock) has moved on by ms; run(ms) can move it further. */
    void runClock(long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        // The bound equals ms because each step moves the looper clock 10 ms.
        runUntil(() -> SystemClock.uptimeMillis() >= end, ms);
    }
}

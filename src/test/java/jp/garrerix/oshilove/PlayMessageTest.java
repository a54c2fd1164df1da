package jp.garrerix.oshilove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Messages: text, speaker, page end and append, wait marker, window commands, auto/skip. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayMessageTest {

    private static TMessageWindow window(AppRunner r) {
        // The message window is child 0 of tMessageGamma.
        return (TMessageWindow) r.avg.tMessageGamma.getChildAt(0);
    }

    private static View child(AppRunner r, Class<?> type) {
        ViewGroup w = window(r);
        for (int i = 0; i < w.getChildCount(); i++) {
            if (type.isInstance(w.getChildAt(i))) {
                return w.getChildAt(i);
            }
        }
        // The test fails and names the view type the window lacks.
        throw new AssertionError(type.getSimpleName());
    }

    private static String text(AppRunner r) {
        return r.avg.tMessageGamma.getTMF(-1).getPlainText();
    }

    private static boolean waitMarkerShown(AppRunner r) {
        return child(r, TMessageWaitView.class).getVisibility() == View.VISIBLE;
    }

    /** The colour on screen at the middle of the skip/auto icon's coloured band. */
    private static int iconPixel(AppRunner r) {
        View root = r.avg.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // The pixel is 115 left and 45 up from the bottom right of the surface, shifted by the
        // surface's left and top. Alpha is masked off.
        return b.getPixel(r.avg.tScreenStatus.left + r.avg.tScreenStatus.surfaceWidth - 115,
                r.avg.tScreenStatus.top + r.avg.tScreenStatus.surfaceHeight - 45) & 0xffffff;
    }

    /**
     * Each of the three 8-bit channels may differ by up to 8. For example, 0x00897B and 0x058F80
     * differ by 5, 6 and 5, so they match.
     */
    private static boolean near(int colour, int pixel) {
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((colour >> shift & 0xff) - (pixel >> shift & 0xff)) > 8) {
                return false;
            }
        }
        return true;
    }

    private static void assertNoIcon(AppRunner r) {
        int p = iconPixel(r);
        // Neither the auto colour 0x00897B nor the skip colour 0xE65100 is at the icon spot.
        assertTrue(!near(0x00897B, p) && !near(0xE65100, p));
    }

    /** Runs until the window has faded in (wall clock) and its text is out, waiting for a tap. */
    private static void shown(AppRunner r) {
        // 20 s of wall clock at most, since the fade runs on real time.
        r.waitUntil(() -> r.avg.tMessageGamma.getTickStatus() == TMessageWindow.WaitAfterFinish, 20000);
        r.run(30);                               // the wait marker shows from the next frame
    }

    @Test
    public void speakerPagesAppendAndTextCommands() {
        AppRunner r = AppRunner.startToTitle();
        // The voice lasts 60 s, so it is still playing at the tap that must cut it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));   // a long voice
        r.play("play_message");
        shown(r);
        assertTrue(r.avg.tMessageGamma.isShow());
        assertEquals("【Alice】\nHello there.", text(r));
        assertEquals(View.VISIBLE, child(r, TMessageNameView.class).getVisibility());
        assertTrue(waitMarkerShown(r));

        r.tap(640, 300);                         // ** continues the line
        shown(r);
        assertEquals("【Alice】\nHello there.And more.", text(r));
        assertTrue(waitMarkerShown(r));

        r.tap(640, 300);                         // #mes clear, a voiced line with a new speaker
        shown(r);
        assertEquals("【Bob】\nA voiced line.", text(r));
        assertEquals("voice/play_v1", r.playing(7));

        r.tap(640, 300);                         // the tap cuts the voice; #mes clear, #mes cr
        shown(r);
        assertNull(r.playing(7));
        TMessageItem items = window(r).message.mesItem;
        assertEquals('U', items.items.get(0).c);
        assertEquals(0, items.items.get(0).x);
        assertEquals(28 + 36, items.items.get(0).y);    // one line down

        r.tap(640, 300);                         // #mes locate 200 90, #fontsize 40
        shown(r);
        // 'B' starts the last 9 items, so this offset depends on the length of the script's text
        // after #mes locate.
        TMessageItem.Item b = items.items.get(items.items.size() - 9);
        assertEquals('B', b.c);
        assertEquals(200, b.x);
        assertEquals(90, b.y);
        assertEquals(40, b.size);

        r.tap(640, 300);                         // #fontsize default, appended on that line
        shown(r);
        // Likewise 'N' is 12 items from the end; changing the script text moves it.
        TMessageItem.Item n = items.items.get(items.items.size() - 12);
        assertEquals('N', n.c);
        assertEquals(28, n.size);
        // The appended text keeps y 90 from #mes locate on that line.
        assertEquals(90, n.y);

        r.tap(640, 300);
        r.run(100);
        assertEquals("1", r.avg.localdata.flags.getLocalFlag("f1"));
        // After the last page the wait marker is gone.
        assertFalse(waitMarkerShown(r));
    }

    @Test
    public void crAfterTextPutsTheNextTextOneLineLower() {
        AppRunner r = AppRunner.startToTitle();
        r.play("slip_cr_text");
        shown(r);
        r.tap(640, 300);                         // #mes cr, then the next text
        shown(r);
        // trim drops the line breaks around the text of this backlog entry.
        assertEquals("After a cr.", r.avg.tlog.getLastMessage().message.trim());   // its own backlog entry
        for (TMessageItem.Item item : window(r).message.mesItem.items) {
            if (item.c == 'A') {
                assertEquals(128, item.y);       // y 64 without the cr
                return;
            }
        }
        throw new AssertionError("no text after the cr");
    }

    @Test
    public void windowOffOnShakeAndKeyWaits() {
        AppRunner r = AppRunner.startToTitle();
        r.play("play_window");
        shown(r);
        r.tap(640, 300);                         // #mes off 100, then #keywait
        r.waitUntil(() -> r.avg.getPhase() == TStatus.PKeyWaitTick, 20000);
        r.waitUntil(() -> !r.avg.tMessageGamma.isShow(), 20000);   // fades out (wall clock)

        r.tap(640, 300);                         // #mes on 100, #mes shake, #mes shake wait
        assertTrue(r.avg.tMessageGamma.isShow());
        r.waitUntil(() -> r.avg.tCanvasDelta.isMessageWindowShake(), 20000);
        r.run(20);
        // mesWait is false here, so the hold comes from the shake wait, not from #keywaitex.
        assertFalse(r.avg.tScript.mesWait);      // #mes shake wait holds the script before #keywaitex
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) r.avg.tMessageGamma.getLayoutParams();
        // While shaking, the window's margins are moved off zero.
        assertNotEquals(0, Math.abs(lp.leftMargin) + Math.abs(lp.topMargin));
        r.runUntil(() -> !r.avg.tCanvasDelta.isMessageWindowShake(), 2000);
        r.run(50);
        assertEquals(0, lp.leftMargin);

        assertTrue(r.avg.tScript.mesWait);       // #keywaitex holds the script
        r.run(500);
        // #keywaitex holds through 500 ms; only the tap below releases it.
        assertNull(r.avg.localdata.flags.getLocalFlag("f1"));
        r.tap(640, 300);
        r.run(50);
        assertEquals("1", r.avg.localdata.flags.getLocalFlag("f1"));
    }

    @Test
    public void skippingEndsAFadeAtOnce() {
        AppRunner r = AppRunner.startToTitle();
        r.play("mes_skipfade");
        shown(r);
        // A short press passes the first page.
        r.touch(MotionEvent.ACTION_DOWN, 640, 300);
        r.run(30);
        r.touch(MotionEvent.ACTION_UP, 640, 300);
        // #mes off 60000, then #wait2; frames on the wall clock, as a frame with no time ends a fade
        r.waitUntil(() -> r.avg.getPhase() == TStatus.PWait2Tick, 20000);
        // A 60 s fade has barely begun, so the window is still shown.
        assertTrue(r.avg.tMessageGamma.isShow());
        r.touch(MotionEvent.ACTION_DOWN, 640, 300);   // a long press skips while held
        r.waitUntil(r.avg::isSkip, 20000);
        // Once skipping starts, the 60 s fade ends within 2 s.
        r.waitUntil(() -> !r.avg.tMessageGamma.isShow(), 2000);
        r.touch(MotionEvent.ACTION_UP, 640, 300);
    }

    /** The box of the drawn pixels in the message text bitmap. */
    private static Rect inked(AppRunner r) {
        Bitmap b = ((BitmapDrawable) ((ImageView) child(r, TMessageCanvasView.class)).getDrawable()).getBitmap();
        // The box starts inverted, with left at the width and right at 0, so the first union sets
        // it. With no inked pixel it stays empty, which isEmpty catches.
        Rect box = new Rect(b.getWidth(), b.getHeight(), 0, 0);
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                if (Color.alpha(b.getPixel(x, y)) > 0) {
                    box.union(x, y, x + 1, y + 1);
                }
            }
        }
        return box;
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-xhdpi")   // magnification 2
    public void verticalShadowSitsUnderItsGlyph() {
        AppRunner r = AppRunner.startToTitle();
        // The config is changed in place before each play, so each run draws with the style set
        // just before it.
        TMessageConfig.Config c = r.avg.tMessageGamma.getConfig(0);   // as a mesconfig entry sets it
        c.vertical = true;
        c.mes.color = 0;                         // no fill: the border or the shadow alone shows
        c.mes.style = TMessageConfig.Border;
        r.play("mes_vertical");
        shown(r);
        Rect border = inked(r);
        c.mes.style = TMessageConfig.Shadow;
        r.play("mes_vertical");
        shown(r);
        Rect shadow = inked(r);
        assertFalse(shadow.isEmpty());
        // The shadow's box is centred on the border's box within 3 px at magnification 2, so the
        // shadow sits under its glyph, not beside it.
        assertEquals(border.exactCenterX(), shadow.exactCenterX(), 3);
        assertEquals(border.exactCenterY(), shadow.exactCenterY(), 3);
    }

    @Test
    public void autoAndSkipWithTheirIcons() {
        AppRunner r = AppRunner.startToTitle();
        r.play("play_auto");
        shown(r);
        assertNoIcon(r);

        // A rightward fling starts skip, which stops at text not yet read and clears the skip
        // flag.
        r.fling(300, 300, 900, 300);             // skip stops at text never read
        shown(r);
        assertEquals("\nTwo.", text(r));
        assertFalse(r.avg.getSkipFlag());

        r.fling(900, 300, 300, 300);             // auto reads on by itself up to the choice
        assertTrue(r.avg.isAuto());
        assertTrue(near(0x00897B, iconPixel(r)));
        // Limited to 20 s of wall clock.
        r.waitUntil(() -> r.avg.getPhase() == TStatus.PSelectTick, 20000);   // 1.5 s a page at auto speed 50
        assertEquals("1", r.avg.localdata.flags.getLocalFlag("f3"));
        assertFalse(r.avg.isAuto());
        assertNoIcon(r);

        // The second run of the same script finds every line read, so skip goes on to #wait2.
        r.play("play_auto");                     // all read now: skip runs on to the wait
        shown(r);
        r.fling(300, 300, 900, 300);
        assertEquals(TStatus.PWait2Tick, r.avg.getPhase());
        assertTrue(r.avg.getSkipFlag());
        assertTrue(near(0xE65100, iconPixel(r)));

        r.play("play_auto");                     // a long press skips while held
        shown(r);
        r.touch(MotionEvent.ACTION_DOWN, 640, 300);
        // Holding for 700 ms is enough to skip on to #wait2.
        r.run(700);
        assertEquals(TStatus.PWait2Tick, r.avg.getPhase());
        r.touch(MotionEvent.ACTION_UP, 640, 300);
    }
}

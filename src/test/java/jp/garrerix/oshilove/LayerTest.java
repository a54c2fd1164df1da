package jp.garrerix.oshilove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

/** The picture layers of `#layer` scripts (src/test/assets/script/layer_*.txt), as drawn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayerTest {
    /**
     * Opaque ARGB colours of the test images; BG is the canvas-sized background.
     */
    static final int BG = 0xff203040, RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff,
            YELLOW = 0xffffff00, WHITE = 0xffffffff;

    private Bitmap screen;
    private AppRunner r;

    /**
     * Starts the app, runs the script from its start as AppRunner.play does and steps frame by
     * frame until layer `last` exists, so avg.currentTime is then the time of the script's frame.
     */
    private void play(String script, String last) {
        r = AppRunner.startToTitle();
        r.avg.ttitlemenu.hide();
        r.avg.cleanScript();
        r.avg.tScript.nextScript(script, 0);
        r.avg.setPhase(TStatus.PScriptStart);
        // Steps frame by frame, so the script frame that created `last` is the current one when
        // this returns.
        r.runUntil(() -> r.avg.tCanvasDelta.isLayer(last), 3000);
    }


    /** Draws the screen as the player sees it. */
    private void shoot() {
        View root = r.avg.getWindow().getDecorView();
        // ARGB_8888 so getPixel returns the drawn colour without loss.
        screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
    }

    /** Colour at canvas point (x, y) of the last shot. */
    private int at(int x, int y) {
        TScreenStatus s = r.avg.tScreenStatus;
        // Samples the middle of canvas pixel (x, y) on screen. With magnification 1.5 and left 0,
        // x = 1 reads screen column (int) 2.25 = 2.
        return screen.getPixel((int) (s.left + (x + 0.5f) * s.magnification), (int) (s.top + (y + 0.5f) * s.magnification));
    }

    private void assertColour(int expected, int x, int y) {
        // Hex strings make a failing colour readable; the message names the canvas point, not the
        // screen point.
        assertEquals(String.format("colour at %d,%d", x, y), Integer.toHexString(expected), Integer.toHexString(at(x, y)));
    }

    @Test
    public void titleShowsItsBackgroundLayerBehindTheMenuAndStartFindsBlack() {
        r = AppRunner.startToTitle();
        r.runClock(300);
        shoot();
        // title_bg is #263238
        assertColour(0xff263238, 5, 5);
        assertColour(0xff263238, 1274, 714);
        // Start puts the layer "black" up: img/black is there, so no file-not-found dialog
        r.tap(640, 258);
        r.runClock(1500);
        assertEquals(TStatus.PScriptTick, r.avg.getPhase());
        // Null means no alert dialog was shown at any point in this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void setPlacesEachImageWhereItsArgumentsSay() throws Exception {
        play("layer_set", "white");
        r.runClock(100);
        shoot();
        StartApp.screenshot(r.avg, "layer_set.png");
        // a canvas-sized bg at 0 0 fills the canvas exactly
        assertColour(BG, 0, 0);
        assertColour(BG, 1279, 719);
        // x,y = image centre from the canvas centre: red 200x100 at -400,-200 covers 140..339 x 110..209
        assertColour(RED, 140, 110);
        assertColour(RED, 339, 209);
        assertColour(BG, 139, 160);
        assertColour(BG, 340, 160);
        assertColour(BG, 240, 109);
        // tl: top-left at 1000,500
        assertColour(GREEN, 1000, 500);
        assertColour(GREEN, 1099, 599);
        assertColour(BG, 999, 550);
        assertColour(BG, 1100, 550);
        // scale 2: blue 200x200 around 940,160
        assertColour(BLUE, 841, 61);
        // Checked one pixel inside the edges (840..1039), so rounding of a scaled image does not
        // fail the test.
        assertColour(BLUE, 1038, 258);
        assertColour(BG, 1045, 160);
        // rotation 90: yellow 200x40 stands upright around 340,510
        assertColour(YELLOW, 340, 420);
        assertColour(YELLOW, 340, 600);
        assertColour(BG, 420, 510);
        // opacity 128: white half over bg
        int c = at(640, 360);
        // Half white over BG: red (0x20 + 0xff) / 2 ≈ 0x90, blue (0x40 + 0xff) / 2 ≈ 0xa0, within
        // 2 for rounding.
        assertEquals(0x90, (c >> 16) & 0xff, 2);
        assertEquals(0xa0, c & 0xff, 2);
    }

    @Test
    public void showMoveScaleRotateAndFadeRunToTheirTargets() throws Exception {
        play("layer_anim", "white2");
        long start = r.avg.currentTime;
        // Runs to 500 ms after the script's frame, less the time already passed since then.
        r.runClock(500 - (SystemClock.uptimeMillis() - start));
        shoot();
        // half way: red has moved from x=540 (centre) to about 840
        assertColour(RED, 840, 160);
        assertColour(BG, 545, 160);
        // green is about 1.5 times its size: 150 px around 640,560
        assertColour(GREEN, 700, 560);
        assertColour(BG, 730, 560);
        // white is half faded
        assertEquals(0x90, (at(240, 560) >> 16) & 0xff, 12);
        r.runClock(600);
        shoot();
        StartApp.screenshot(r.avg, "layer_anim.png");
        // show → : blue slid in to -400,0 at full opacity
        assertColour(BLUE, 191, 311);
        assertColour(BLUE, 288, 408);
        assertColour(BG, 295, 360);
        // move: red at 400,-200 = 940..1139
        assertColour(RED, 941, 160);
        assertColour(BG, 935, 160);
        // scale: green 200x200 around 640,560
        assertColour(GREEN, 735, 655);
        assertColour(BG, 745, 560);
        // rotate 90: yellow upright around 1040,560
        assertColour(YELLOW, 1040, 650);
        assertColour(BG, 1100, 560);
        // fade to 0: white gone
        assertColour(BG, 240, 560);
        // 出左 preset: white2 ends at -200,-100 at full opacity
        assertColour(WHITE, 391, 211);
        assertColour(WHITE, 488, 308);
        assertColour(BG, 385, 260);
    }

    @Test
    public void syncWaitsUntilTheMoveHasEndedAtItsTarget() {
        play("layer_sync", "red");
        // the move started in the frame that set red
        long start = r.avg.currentTime;
        r.runUntil(() -> r.avg.tCanvasDelta.isLayer("done"), 2000);
        long waited = r.avg.currentTime - start;
        // The wait must not end before 500 ms and may overshoot by at most 50 ms of frame steps.
        assertTrue("waited " + waited, waited >= 500 && waited <= 550);
        shoot();
        // red 200x100 at 400,0: 940..1139
        assertColour(RED, 940, 360);
        assertColour(RED, 1139, 360);
        assertColour(BG, 939, 360);
    }

    @Test
    public void shakeSwingsTheLayerAndStops() {
        play("layer_shake", "red");
        boolean left = false, right = false;
        // Twelve samples 10 ms apart must catch the layer at both the -20 and the +20 offset.
        for (int i = 0; i < 12; i++) {
            r.run(10);
            shoot();
            // red 540..739 shifted by -20 or +20
            left |= at(525, 360) == RED && at(730, 360) == BG;
            right |= at(750, 360) == RED && at(550, 360) == BG;
        }
        assertTrue(left && right);
        // Once the shake ends, red is back at exactly 540..739 with no leftover offset.
        r.runClock(300);
        shoot();
        assertColour(RED, 540, 360);
        assertColour(RED, 739, 360);
        assertColour(BG, 535, 360);
        assertColour(BG, 745, 360);
    }

    @Test
    public void quakeStoppedAndStartedAgainBeginsInPlace() {
        play("layer_quake", "red");
        r.runClock(400);       // the first offset, up to 200 px to the left
        r.tap(640, 360);       // stopaction, and the quake again: no offset for its first 300 ms
        // Shot at once after the tap: a restarted quake has not moved the layer yet.
        shoot();
        assertColour(RED, 540, 360);
        assertColour(RED, 739, 360);
        assertColour(BG, 535, 360);
        assertColour(BG, 745, 360);
    }

    @Test
    public void deleteAfterDeleteAndHide() {
        play("layer_delete", "blue");
        // Green is gone as soon as blue exists; a plain delete does not wait.
        assertFalse(r.avg.tCanvasDelta.isLayer("green"));
        r.runClock(100);
        // afterdelete waits for the fade
        assertTrue(r.avg.tCanvasDelta.isLayer("red"));
        r.runClock(300);
        assertFalse(r.avg.tCanvasDelta.isLayer("red"));
        // hide fades out and keeps the layer
        assertTrue(r.avg.tCanvasDelta.isLayer("blue"));
        shoot();
        assertColour(BG, 640, 360);
        assertColour(BG, 940, 360);
        assertColour(BG, 340, 360);
    }

    @Test
    public void loopingAndEndlessEffectsDoNotHoldASync() {
        play("layer_loop", "done");
        // the loop goes on: red is seen at two places
        boolean moved = false;
        shoot();
        int first = at(840, 360);
        // At most 20 steps of 10 ms; stops early once the sampled pixel changes.
        for (int i = 0; i < 20 && !moved; i++) {
            r.run(10);
            shoot();
            moved = at(840, 360) != first;
        }
        assertTrue(moved);
        // A looping effect does not count as a running action, which is why the script could reach
        // "done".
        assertFalse(r.avg.tCanvasDelta.isLayerAction());
    }

    @Test
    public void cameraMovesAllButNocameraLayers() throws Exception {
        play("layer_camera", "green");
        r.runClock(100);
        shoot();
        StartApp.screenshot(r.avg, "layer_camera.png");
        // camera centre at 100,0: red (540..739) and bg are drawn 100 to the left
        assertColour(RED, 440, 360);
        assertColour(BG, 645, 360);
        assertColour(BG, 1179, 100);
        // At 1180 the background, drawn 100 to the left, no longer covers the point.
        assertNotEquals(BG, at(1180, 100));
        // nocamera: green stays at 590..689
        assertColour(GREEN, 685, 560);
    }

    @Test
    public void tempLoadRestoresTheLayersOfTempSave() {
        play("layer_temp", "red");
        r.runClock(100);
        assertFalse(r.avg.tCanvasDelta.isLayer("blue"));
        shoot();
        assertColour(RED, 240, 160);
        assertColour(BG, 640, 360);
        // The first tab-separated field of the param, past its first two characters, is the image
        // path.
        assertEquals("img/layer_red", r.avg.tCanvasDelta.layerMap.get("red").getParam().split("\t")[0].substring(2));
    }

    @Test
    public void aSavedGameLoadsWithTheSameLayers() throws Exception {
        play("layer_save", "yellow");
        r.runClock(100);
        // Taken before saving, to compare with the layers after loading.
        Map<String, String> saved = params();
        r.avg.tSaveLoad.save(1);
        shoot();
        Bitmap before = screen;

        // Another script replaces the layers, so matching results can only come from the load.
        r.play("layer_set");
        r.runUntil(() -> r.avg.tCanvasDelta.isLayer("white"), 3000);
        assertTrue(r.avg.tSaveLoad.load(1));
        r.avg.tSaveLoadEx.exListResult(1);
        r.runUntil(() -> r.avg.getPhase() == TStatus.PScriptTick && r.avg.tCanvasDelta.isLayer("red"), 3000);
        r.runClock(600);

        assertEquals(saved.keySet(), params().keySet());
        for (String name : saved.keySet()) {
            // Yellow loops, so its parameters differ with time and are not compared.
            if (!name.equals("yellow")) {
                assertEquals(saved.get(name), params().get(name));
            }
        }
        shoot();
        StartApp.screenshot(r.avg, "layer_loaded.png");
        // everything but the looping yellow (below y=440) looks the same
        for (int y = 0; y < 440; y += 7) {
            for (int x = 0; x < 1280; x += 7) {
                assertEquals(x + "," + y, Integer.toHexString(before.getPixel(x, y)), Integer.toHexString(screen.getPixel(x, y)));
            }
        }
        // the loop runs on after the load
        boolean moved = false;
        int first = at(840, 560);
        for (int i = 0; i < 20 && !moved; i++) {
            r.run(10);
            shoot();
            moved = at(840, 560) != first;
        }
        assertTrue(moved);
    }

    /**
     * Maps each layer name to its current parameter string.
     */
    private Map<String, String> params() {
        Map<String, String> m = new HashMap<>();
        for (Map.Entry<String, TImageDelta> e : r.avg.tCanvasDelta.layerMap.entrySet()) {
            m.put(e.getKey(), e.getValue().getParam());
        }
        return m;
    }
}

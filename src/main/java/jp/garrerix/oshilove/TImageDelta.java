/*
 * Holds one layer's bitmap and everything that moves it, and draws it through a single Matrix.
 * Static setters change base values. Timed setters queue steps in four TAction queues (move,
 * scale, rotate, opacity), setShow adds a preset on top, and shake and quake add a pixel offset.
 * tick(now) advances all of these and reports whether a redraw is needed; render then draws the
 * current values. Optional extras are a mask baked into a second bitmap, a frame-strip overlay,
 * and snow mode, which draws the bitmap once per flake. getParam and setParam convert the layer to
 * one tab-separated save line and back.
 */
package jp.garrerix.oshilove;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One picture layer of TCanvasDelta, drawn by hand into the canvas-sized back buffer.
 * (x,y) is the image centre measured from the canvas centre; with topLeft it is the image's
 * top-left corner measured from the canvas top-left. Scale and rotation turn about that point
 * moved by center. The camera (cameraX/Y = the point shown at the canvas centre, cameraScale)
 * applies unless nocamera, the camera's shake/quake offsets unless noshift.
 */
public class TImageDelta {
    private final Avg avg;
    private final String name;
    private boolean character;
    private int level;
    private String ownerId;
    private String filename;
    private Bitmap image;				// 画像
    private Bitmap maskedImage;			// マスク適用後の画像
    private String mask;
    /**
     * Pivot offset: scaling and rotation turn about the image centre (or top-left) moved by this
     * amount. The draw position adds the same amount back, so at scale 1 and rotation 0 it does
     * not move the image.
     */
    private int centerX, centerY;
    private boolean topLeft, nocamera, noshift;
    private boolean visible = true;
    private boolean hide;				// 不透明度アニメ終了後に非表示
    private boolean afterDelete;		// アニメ終了後に削除
    /**
     * Set by changes that tick cannot otherwise detect; tick reports it once, then clears it.
     */
    private boolean dirty = true;		// 再描画要求
    /**
     * Neutral starting values: no offset, scale 1, no rotation, full opacity 255.
     */
    private final TAction move = new TAction(0, 0);
    private final TAction scale = new TAction(1, 1);
    private final TAction rotate = new TAction(0);
    private final TAction opacity = new TAction(255);
    private final TShake tShake = new TShake();
    private final TQuake tQuake = new TQuake();
    /**
     * The summed shake and quake offset, kept so a redraw happens only when it changes.
     */
    private int shakeX, shakeY;
    // 出/消 preset (TScript.tTransParams) on top of the layer's own values
    private TScript.TTransParams trans;
    private long transStart, transEnd;
    /**
     * The preset's contribution; deleteTrans resets it to the neutral 0, 1 and 255.
     */
    private float transX, transY, transScaleX = 1, transScaleY = 1, transOpacity = 255;
    // snow: offset x, offset y and speed (px/s) of each flake
    private float[][] snow;
    /**
     * Time of the previous tick, so flakes advance by the real time elapsed.
     */
    private long snowTime;
    // anim: a strip of frames side by side, count = "frames[,ms per frame]"
    private String animFile, animCount;
    /**
     * animOpacity scales the overlay relative to the layer's own alpha.
     */
    private int animOpacity, animFrames, animInterval;
    private long animStart;
    private Bitmap animImage;
    /**
     * Bitmap filtering smooths scaled and rotated drawing.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint animPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    TImageDelta(Avg avg, String name) {
        this.avg = avg;
        this.name = name;
    }

    void setIsCharacter(boolean b) {
        character = b;
    }

    boolean isCharacter() {
        return character;
    }

    void setLevel(int l) {
        level = l;
    }

    int getLevel() {
        return level;
    }

    int getOrder() {
        return level;
    }

    void setOwnerId(String id) {
        ownerId = id;
    }

    void imageRecycle() {
        if (image != null) image.recycle();
        if (maskedImage != null) maskedImage.recycle();
        if (animImage != null) animImage.recycle();
        image = maskedImage = animImage = null;
    }

    String getDebugString() {
        return String.format(Locale.US, "%s (%d,%d) %.2f,%.2f %d %d%s", filename, getXY().x, getXY().y,
                scale.base[0], scale.base[1], getRotate(), getOpacity(), visible ? "" : " hidden");
    }

    //////////////////////////////////////////////////////////////////////////
    // 画像
    //////////////////////////////////////////////////////////////////////////
    void setFilename(String f) {
        filename = f;
        // The old bitmap is recycled before loading, and makeMask reapplies any mask to the new
        // image.
        if (image != null) image.recycle();
        image = avg.tStorageBeta.loadImage(f);
        makeMask();
    }

    /** Without the img/ chr/ movie/ group, as tempSave's "set" line adds it again. */
    String getFilename() {
        // "chr/a/b.png" gives "a/b.png"; a name with no slash comes back whole, because indexOf
        // returns -1.
        return filename.substring(filename.indexOf('/') + 1);
    }

    void capture() {
        if (image != null) image.recycle();
        // Freezes what the back buffer holds so far; any mask is applied to the copy.
        image = avg.tCanvasDelta.backImage.copy(Bitmap.Config.ARGB_8888, false);
        makeMask();
    }

    void setMask(String f) {
        mask = f;
        makeMask();
    }

    // The mask's low byte (as in the wipe masks), stretched to the image, scales the alpha.
    private void makeMask() {
        // dirty is set before the early returns, so a layer whose mask was dropped redraws without
        // the old masked bitmap.
        dirty = true;
        if (maskedImage != null) maskedImage.recycle();
        maskedImage = null;
        if (mask == null || image == null) return;
        Bitmap m = avg.tStorageBeta.loadImage(mask);
        if (m == null) return;
        int w = image.getWidth();
        int h = image.getHeight();
        // The mask is stretched to the image size. createScaledBitmap may return the mask itself
        // when the sizes already match, so only a distinct copy is recycled.
        Bitmap ms = Bitmap.createScaledBitmap(m, w, h, true);
        int[] p = new int[w * h];
        int[] q = new int[w * h];
        image.getPixels(p, 0, w, 0, 0, w, h);
        ms.getPixels(q, 0, w, 0, 0, w, h);
        for (int i = 0; i < p.length; i++) {
            // Only alpha changes: the new alpha is alpha × mask byte / 255, and the colour bits
            // are kept. Alpha 200 under mask byte 128 gives 25600 / 255 = 100.
            p[i] = (((p[i] >>> 24) * (q[i] & 0xff) / 255) << 24) | (p[i] & 0xffffff);
        }
        maskedImage = Bitmap.createBitmap(p, w, h, Bitmap.Config.ARGB_8888);
        if (ms != m) ms.recycle();
        m.recycle();
    }

    void setAnim(String file, int opacity, String count) {
        if (animImage != null) animImage.recycle();
        animFile = file;
        animOpacity = opacity;
        animCount = count;
        animImage = avg.tStorageBeta.loadImage(file);
        // "8" gives 8 frames at 100 ms each; "8,50" gives 8 frames at 50 ms. Values that are 0 or
        // unparsable become 1, because TF.strToInt yields 0 and max(1, …) raises it.
        String[] c = count.split(",");
        animFrames = Math.max(1, TF.strToInt(c[0]));
        animInterval = c.length > 1 ? Math.max(1, TF.strToInt(c[1])) : 100;
        // Frames count from here, so a new setAnim restarts at frame 0.
        animStart = avg.currentTime;
        dirty = true;
    }

    /** Ends the anim overlay and the snow. */
    void stopAnim() {
        if (animImage != null) animImage.recycle();
        animImage = null;
        animFile = null;
        snow = null;
        dirty = true;
    }

    void setSnow(int max) {
        float w = avg.tScreenStatus.canvasWidth;
        float h = avg.tScreenStatus.canvasHeight;
        snow = new float[max][];
        for (int i = 0; i < max; i++) {
            // Offsets lie within one canvas around the layer position; on a 1280-wide canvas, x
            // falls in [-640, 640). Speeds run from 50 up to 150 px/s.
            snow[i] = new float[]{ (float)(Math.random() - 0.5) * w, (float)(Math.random() - 0.5) * h, 50 + (float)Math.random() * 100 };
        }
        snowTime = avg.currentTime;
        dirty = true;
    }

    //////////////////////////////////////////////////////////////////////////
    // 静的パラメータ
    //////////////////////////////////////////////////////////////////////////
    void setXY(int x, int y) {
        move.set(x, y);
    }

    TPoint getXY() {
        // Reports the base rather than the drawn value; during a keep move this is already the
        // target.
        return new TPoint(Math.round(move.base[0]), Math.round(move.base[1]));
    }

    void setScale(float sx, float sy) {
        scale.set(sx, sy);
    }

    TFPoint getScale() {
        return new TFPoint(scale.base[0], scale.base[1]);
    }

    void setRotate(int r) {
        rotate.set(r);
    }

    int getRotate() {
        return Math.round(rotate.base[0]);
    }

    void setOpacity(int o) {
        opacity.set(o);
    }

    int getOpacity() {
        return Math.round(opacity.base[0]);
    }

    void setCenter(int cx, int cy) {
        centerX = cx;
        centerY = cy;
        dirty = true;
    }

    void setTopLeft(boolean b) {
        topLeft = b;
        dirty = true;
    }

    void setNocamera(boolean b) {
        nocamera = b;
        dirty = true;
    }

    void setNoshift(boolean b) {
        noshift = b;
        dirty = true;
    }

    void setVisible(boolean b) {
        visible = b;
        hide = false;
        dirty = true;
    }

    void setHide() {
        // While opacity steps remain, hiding waits for tick to see them finish, so a fade-out is
        // visible before the layer disappears.
        if (opacity.command.isEmpty()) setVisible(false);
        else hide = true;
    }

    void setAfterDelete() {
        afterDelete = true;
    }

    //////////////////////////////////////////////////////////////////////////
    // 時間指定アニメーション (mode: 1 = linear, the only one known)
    //////////////////////////////////////////////////////////////////////////
    void setMove(int x, int y, int time, int mode, long now, boolean keep) {
        move.add(new float[]{ x, y }, time, now, keep);
    }

    void setMoveOffset(int dx, int dy, int time, int mode, long now, boolean keep) {
        // The offset is added to the last queued target, or to the current value when none is
        // queued; a queued (100, 0) plus (50, 0) gives (150, 0).
        float[] p = move.last();
        move.add(new float[]{ p[0] + dx, p[1] + dy }, time, now, keep);
    }

    void setScale(float sx, float sy, int time, int mode, long now, boolean keep) {
        scale.add(new float[]{ sx, sy }, time, now, keep);
    }

    void setRotate(int r, int time, int mode, long now, boolean keep) {
        rotate.add(new float[]{ r }, time, now, keep);
    }

    void setOpacity(int o, int time, int mode, long now, boolean keep) {
        opacity.add(new float[]{ o }, time, now, keep);
    }

    void setMoveLoop(boolean b) {
        move.loop = b;
    }

    void setScaleLoop(boolean b) {
        scale.loop = b;
    }

    void setRotateLoop(boolean b) {
        rotate.loop = b;
    }

    void setOpacityLoop(boolean b) {
        opacity.loop = b;
    }

    /** amove: each step is "x,y,ms[,mode]", a move from the previous step's end. */
    void setActionMove(List<String> steps, boolean loop, long now) {
        // Earlier steps are dropped without keeping their progress. Without loop, each step moves
        // base to its target (keep); with loop, base stays where it is.
        move.stop(false);
        for (String s : steps) {
            String[] v = s.split(",");
            setMove(TF.strToInt(v[0]), TF.strToInt(v[1]), TF.strToInt(v[2]), v.length > 3 ? TF.strToInt(v[3]) : 1, now, !loop);
        }
        move.loop = loop;
    }

    /** ms = -1: the preset's own time. */
    void setShow(String preset, int ms, long now) {
        deleteTrans();
        // An unknown preset name leaves no preset running.
        trans = avg.tScript.tTransParams.get(preset);
        if (trans == null) return;
        transStart = now;
        transEnd = now + (ms < 0 ? trans.time : ms);
        // A preset ending visible shows the layer at once; one ending at opacity 0 changes
        // visibility only when it finishes.
        if (trans.endopacity != 0) setVisible(true);
        // Applies the start values now, so the first frame already shows the preset's start.
        tickTrans(now);
    }

    void deleteTrans() {
        trans = null;
        transX = transY = 0;
        transScaleX = transScaleY = 1;
        transOpacity = 255;
        dirty = true;
    }

    // A preset that ends at opacity 0 hides the layer.
    private boolean tickTrans(long now) {
        if (trans == null) return false;
        // Start 1000, end 1500 and now 1200 give r = 0.4, so startx -100 and endx 0 give transX
        // -60. A zero-length preset reaches r = 1 at once, without dividing by zero.
        float r = now >= transEnd ? 1 : Math.max(0, (now - transStart) / (float)(transEnd - transStart));
        transX = trans.startx + (trans.endx - trans.startx) * r;
        transY = trans.starty + (trans.endy - trans.starty) * r;
        transScaleX = trans.startscalex + (trans.endscalex - trans.startscalex) * r;
        transScaleY = trans.startscaley + (trans.endscaley - trans.startscaley) * r;
        transOpacity = trans.startopacity + (trans.endopacity - trans.startopacity) * r;
        if (now >= transEnd) {
            if (trans.endopacity == 0) setVisible(false);
            deleteTrans();
        }
        return true;
    }

    /** Axes: callers give X first, TShake and TQuake take the vertical value first. */
    void setShake(int sx, int sy, int ix, int iy, int dur, long now) {
        tShake.set(sy, sx, iy, ix, dur, now);
    }

    void setQuake(int ax, int ay, int interval, int dur, long now) {
        tQuake.set(ay, ax, interval, dur, now);
    }

    void stopMove(boolean end) {
        move.stop(end);
    }

    void stopScale(boolean end) {
        scale.stop(end);
    }

    void stopRotate(boolean end) {
        rotate.stop(end);
    }

    void stopOpacity(boolean end) {
        opacity.stop(end);
    }

    void stopAnimation(boolean end) {
        stopMove(end);
        stopScale(end);
        stopRotate(end);
        stopOpacity(end);
        deleteTrans();
        stopShake();
    }

    void stopShake() {
        tShake.clear();
        tQuake.clear();
        shakeX = shakeY = 0;
        dirty = true;
    }

    /** True while a timed effect runs; looping and endless (duration 0) ones do not count. */
    boolean isAction() {
        // Duration 0 (startTime equal to endTime) marks an endless shake or quake; getParam saves
        // those instead.
        return move.isAction() || scale.isAction() || rotate.isAction() || opacity.isAction() || trans != null
                || (tShake.isAction() && tShake.startTime != tShake.endTime)
                || (tQuake.isAction() && tQuake.startTime != tQuake.endTime);
    }

    //////////////////////////////////////////////////////////////////////////
    // フレーム処理
    //////////////////////////////////////////////////////////////////////////
    boolean tick(long now) {
        // The non-short-circuit | advances every queue and the preset each frame, even after one
        // has already reported a change.
        boolean redraw = move.tick(now) | scale.tick(now) | rotate.tick(now) | opacity.tick(now) | tickTrans(now);
        if (hide && opacity.command.isEmpty()) setVisible(false);

        int sx = 0;
        int sy = 0;
        if (tShake.isAction()) {
            // A null from tShake.get adds nothing.
            TPoint p = tShake.get(now);
            if (p != null) {
                sx += p.x;
                sy += p.y;
            }
        }
        if (tQuake.isAction()) {
            TPoint p = tQuake.get(now);
            sx += p.x;
            sy += p.y;
        }
        if (sx != shakeX || sy != shakeY) {
            shakeX = sx;
            shakeY = sy;
            redraw = true;
        }

        if (snow != null && image != null) {
            // Flakes wrap once past half the canvas plus the image height, so they leave fully
            // before restarting. A 720 px canvas and a 64 px image give 424, and the flake
            // restarts at -424 with a new random x.
            float h = avg.tScreenStatus.canvasHeight / 2f + image.getHeight();
            for (float[] f : snow) {
                // Speed × elapsed ms / 1000: at 100 px/s, 16 ms moves a flake 1.6 px.
                f[1] += f[2] * (now - snowTime) / 1000f;
                if (f[1] > h) {
                    f[1] = -h;
                    f[0] = (float)(Math.random() - 0.5) * avg.tScreenStatus.canvasWidth;
                }
            }
            redraw = true;
        }
        snowTime = now;
        // A frame strip changes with time alone, so it forces a redraw every frame.
        if (animImage != null) redraw = true;

        // レイヤの削除はTCanvasDeltaのtick後に行う
        if (afterDelete && !isAction()) {
            afterDelete = false;
            avg.tCanvasDelta.deleteList.add(name);
        }
        redraw |= dirty;
        dirty = false;
        return redraw;
    }

    void render(Canvas canvas) {
        Bitmap b = maskedImage != null ? maskedImage : image;
        // Layer opacity and preset opacity multiply: 200 with transOpacity 127.5 gives 100. Values
        // above 255 are capped.
        int alpha = Math.min(255, Math.round(opacity.value[0] * transOpacity / 255));
        if (!visible || b == null || alpha <= 0) return;
        paint.setAlpha(alpha);
        // 128 at layer alpha 100 gives 128 × 100 / 255 = 50.
        animPaint.setAlpha(animOpacity * alpha / 255);
        if (snow == null) {
            draw(canvas, b, 0, 0);
        } else {
            for (float[] f : snow) draw(canvas, b, f[0], f[1]);
        }
    }

    private void draw(Canvas canvas, Bitmap b, float dx, float dy) {
        float w = avg.tScreenStatus.canvasWidth;
        float h = avg.tScreenStatus.canvasHeight;
        TCanvasDelta cd = avg.tCanvasDelta;
        Matrix m = new Matrix();
        // Moves the pivot (image centre or top-left, plus center) to the origin, so scaling and
        // rotation turn about it.
        m.setTranslate(-(topLeft ? 0 : b.getWidth() / 2f) - centerX, -(topLeft ? 0 : b.getHeight() / 2f) - centerY);
        m.postScale(scale.value[0] * transScaleX, scale.value[1] * transScaleY);
        m.postRotate(rotate.value[0]);
        // Puts the pivot back at the canvas centre (the origin with topLeft), plus move, preset
        // offset, center and snow offset. On a 1280×720 canvas with all offsets 0, a 200×100
        // image's centre lands at (640, 360).
        m.postTranslate((topLeft ? 0 : w / 2) + move.value[0] + transX + centerX + dx,
                (topLeft ? 0 : h / 2) + move.value[1] + transY + centerY + dy);
        if (!nocamera) {
            // Shifts the point at canvas centre plus (cameraX, cameraY) to the origin, scales it
            // by cameraScale and returns it to the centre; cameraX 100 at scale 1 moves everything
            // 100 px left.
            m.postTranslate(-w / 2 - cd.cameraX, -h / 2 - cd.cameraY);
            m.postScale(cd.cameraScale, cd.cameraScale);
            m.postTranslate(w / 2, h / 2);
        }
        // Camera offsets honour noshift; the layer's own shake always applies.
        if (!noshift) m.postTranslate(cd.cameraOffsetX, cd.cameraOffsetY);
        m.postTranslate(shakeX, shakeY);
        canvas.drawBitmap(b, m, paint);
        if (animImage != null) {
            int fw = animImage.getWidth() / animFrames;
            // With 8 frames of 50 ms, 430 ms after setAnim gives 430 / 50 = 8, and 8 % 8 = 0, so
            // the first frame shows again. An 800 px strip gives 100 px frames.
            int i = (int)((avg.currentTime - animStart) / animInterval % animFrames);
            canvas.save();
            // Concatenating the layer matrix makes the overlay start at the layer's local origin
            // and move, scale and turn with it. restore keeps that matrix away from later drawing.
            canvas.concat(m);
            canvas.drawBitmap(animImage, new Rect(fw * i, 0, fw * (i + 1), animImage.getHeight()), new Rect(0, 0, fw, animImage.getHeight()), animPaint);
            canvas.restore();
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // セーブデータ: key=value fields separated by tabs
    //////////////////////////////////////////////////////////////////////////
    String getParam() {
        StringBuilder s = new StringBuilder();
        s.append("f=").append(filename);
        // Base values are saved, so a running one-shot step is stored at its target if it keeps
        // and at the fallback value otherwise.
        s.append("\tx=").append(move.base[0]).append("\ty=").append(move.base[1]);
        s.append("\tsx=").append(scale.base[0]).append("\tsy=").append(scale.base[1]);
        s.append("\tr=").append(rotate.base[0]).append("\to=").append(opacity.base[0]);
        s.append("\tlv=").append(level);
        // a layer on its way out by a 消 preset is saved hidden
        s.append("\tv=").append(visible && !(trans != null && trans.endopacity == 0));
        s.append("\tchr=").append(character);
        s.append("\tcx=").append(centerX).append("\tcy=").append(centerY);
        s.append("\ttl=").append(topLeft).append("\tnc=").append(nocamera).append("\tns=").append(noshift);
        if (ownerId != null) s.append("\town=").append(ownerId);
        if (mask != null) s.append("\tmask=").append(mask);
        if (snow != null) s.append("\tsnow=").append(snow.length);
        if (animFile != null) s.append("\taf=").append(animFile).append("\tao=").append(animOpacity).append("\tac=").append(animCount);
        // Only looping queues are saved; a one-shot step survives only through base.
        if (move.loop) s.append("\tml=").append(move.save());
        if (scale.loop) s.append("\tsl=").append(scale.save());
        if (rotate.loop) s.append("\trl=").append(rotate.save());
        if (opacity.loop) s.append("\tol=").append(opacity.save());
        // endless shake and quake
        if (tShake.isAction() && tShake.startTime == tShake.endTime)
            s.append(String.format(Locale.US, "\tsk=%d,%d,%d,%d", tShake.vertical, tShake.horizontal, tShake.vinterval, tShake.hinterval));
        // Both effects are written vertical value first, the order TShake and TQuake take, so
        // setParam passes them back unchanged.
        if (tQuake.isAction() && tQuake.startTime == tQuake.endTime)
            s.append(String.format(Locale.US, "\tqk=%d,%d,%d", tQuake.vertical, tQuake.horizontal, tQuake.interval));
        if (afterDelete) s.append("\tad=true");
        return s.toString();
    }

    /** Restores the layer from getParam's line; false when the line does not parse. */
    boolean setParam(String line) {
        Map<String, String> p = new HashMap<String, String>();
        // Each field splits at its first '=', so a value may itself contain '='. Fields without a
        // key are skipped.
        for (String kv : line.split("\t")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(kv.substring(0, i), kv.substring(i + 1));
        }
        if (p.get("f") == null) return false;
        long now = avg.currentTime;
        try {
            // The file loads before setMask so that makeMask has an image to work on.
            setFilename(p.get("f"));
            // A missing number reaches parseFloat or parseInt as null and throws, ending in false.
            // Fields restored before that point keep their new values.
            move.set(Float.parseFloat(p.get("x")), Float.parseFloat(p.get("y")));
            scale.set(Float.parseFloat(p.get("sx")), Float.parseFloat(p.get("sy")));
            rotate.set(Float.parseFloat(p.get("r")));
            opacity.set(Float.parseFloat(p.get("o")));
            level = Integer.parseInt(p.get("lv"));
            // Boolean.parseBoolean(null) is false, so a line without v loads hidden.
            visible = Boolean.parseBoolean(p.get("v"));
            character = Boolean.parseBoolean(p.get("chr"));
            centerX = Integer.parseInt(p.get("cx"));
            centerY = Integer.parseInt(p.get("cy"));
            topLeft = Boolean.parseBoolean(p.get("tl"));
            nocamera = Boolean.parseBoolean(p.get("nc"));
            noshift = Boolean.parseBoolean(p.get("ns"));
            ownerId = p.get("own");
            if (p.containsKey("mask")) setMask(p.get("mask"));
            if (p.containsKey("snow")) setSnow(Integer.parseInt(p.get("snow")));
            if (p.containsKey("af")) setAnim(p.get("af"), Integer.parseInt(p.get("ao")), p.get("ac"));
            // Loops restart from now, so their phase at save time is lost.
            if (p.containsKey("ml")) move.load(p.get("ml"), now);
            if (p.containsKey("sl")) scale.load(p.get("sl"), now);
            if (p.containsKey("rl")) rotate.load(p.get("rl"), now);
            if (p.containsKey("ol")) opacity.load(p.get("ol"), now);
            if (p.containsKey("sk")) {
                String[] v = p.get("sk").split(",");
                // Duration 0 makes the restored shake endless again, matching what getParam wrote.
                tShake.set(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]), Integer.parseInt(v[3]), 0, now);
            }
            if (p.containsKey("qk")) {
                String[] v = p.get("qk").split(",");
                tQuake.set(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]), 0, now);
            }
            afterDelete = p.containsKey("ad");
        } catch (RuntimeException e) {
            return false;
        }
        return true;
    }

    //////////////////////////////////////////////////////////////////////////
    // TAction (after TCanvasDelta.TAction): timed steps run one after another, each from the end
    // of the one before; with loop a finished step goes to the back. base is the value the layer
    // keeps when no step runs: keep moves it to each new target at once, otherwise the value
    // returns to it when the steps end. value is what is drawn.
    //////////////////////////////////////////////////////////////////////////
    private class TAction {
        private final List<TCommand> command = new ArrayList<TCommand>();
        private boolean loop;
        /**
         * The axis count is fixed at construction: two for move and scale, one for rotate and
         * opacity.
         */
        private float[] base;
        private float[] value;

        private class TCommand {
            float[] start;
            float[] end;
            long startTime, endTime;
            TCommand(float[] _start, float[] _end, long _startTime, long _endTime) {
                start = _start;
                end = _end;
                startTime = _startTime;
                endTime = _endTime;
            }
        }

        private TAction(float... v) {
            base = v.clone();
            value = v.clone();
        }

        private void set(float... v) {
            command.clear();
            loop = false;
            base = v.clone();
            value = v.clone();
            dirty = true;
        }

        // where the next step starts
        private float[] last() {
            // With no steps this returns the live value array itself, which add clones before
            // storing.
            return command.isEmpty() ? value : command.get(command.size() - 1).end;
        }

        // time 0 with nothing running applies at once
        private void add(float[] end, int time, long now, boolean keep) {
            // With nothing queued and time 0, keep makes the target the base and value at once and
            // clears loop; without keep, the call changes nothing.
            if (command.isEmpty() && time <= 0) {
                if (keep) set(end);
                return;
            }
            // With an empty queue and now 1000, a 500 ms step runs 1000–1500 from the current
            // value. A following 300 ms step runs 1500–1800 from that step's end.
            long startTime = command.isEmpty() ? now : command.get(command.size() - 1).endTime;
            command.add(new TCommand(last().clone(), end, startTime, startTime + time));
            // Moving base to the target at once makes getXY and getParam report where the step
            // will end.
            if (keep) base = end.clone();
        }

        private boolean tick(long now) {
            if (command.isEmpty()) return false;
            while (!command.isEmpty()) {
                TCommand cmd = command.get(0);
                // Finished steps are removed, or sent to the back when looping, until the first
                // step still running is found.
                if (now >= cmd.endTime) {
                    next();
                    continue;
                }
                // r stays at 0 for a queued step whose start is still in the future.
                float r = Math.max(0, (now - cmd.startTime) / (float)(cmd.endTime - cmd.startTime));
                for (int i = 0; i < value.length; i++) {
                    value[i] = cmd.start[i] + (cmd.end[i] - cmd.start[i]) * r;
                }
                return true;
            }
            // When every step is done the value falls back to base, and true asks for one last
            // redraw.
            value = base.clone();
            return true;
        }

        private void next() {
            TCommand cmd = command.remove(0);
            if (loop) {
                // The cycle runs from this step's start to the end of the last queued step. With
                // steps 0–500 and 500–800, the first is re-queued as 800–1300.
                long length = (command.isEmpty() ? cmd.endTime : command.get(command.size() - 1).endTime) - cmd.startTime;
                // a cycle of zero length would never pass the current time
                length = Math.max(1, length);
                cmd.startTime += length;
                cmd.endTime += length;
                command.add(cmd);
            }
        }

        // end: the value reached so far is kept; otherwise it falls back to base
        private void stop(boolean end) {
            // With end, the value reached becomes the new base; otherwise the value jumps back to
            // the old base.
            if (end && !command.isEmpty()) base = value.clone();
            command.clear();
            loop = false;
            value = base.clone();
            dirty = true;
        }

        private boolean isAction() {
            // Loops never finish, so they are not counted as running.
            return !loop && !command.isEmpty();
        }

        // the steps of a loop: start values, end values, duration; steps separated by ';'
        private String save() {
            StringBuilder s = new StringBuilder();
            for (TCommand c : command) {
                if (s.length() > 0) s.append(';');
                // A move from (0,0) to (100,0) over 500 ms is saved as "0.0,0.0,100.0,0.0,500".
                for (float v : c.start) s.append(v).append(',');
                for (float v : c.end) s.append(v).append(',');
                s.append(c.endTime - c.startTime);
            }
            return s.toString();
        }

        private void load(String s, long now) {
            // n is the axis count: start values are v[0..n-1], end values v[n..2n-1] and the
            // duration v[2n].
            int n = base.length;
            long t = now;
            for (String step : s.split(";")) {
                String[] v = step.split(",");
                float[] start = new float[n];
                float[] end = new float[n];
                for (int i = 0; i < n; i++) {
                    start[i] = Float.parseFloat(v[i]);
                    end[i] = Float.parseFloat(v[n + i]);
                }
                long time = Long.parseLong(v[2 * n]);
                // Steps are re-timed back to back from now and appended to any steps already
                // queued.
                command.add(new TCommand(start, end, t, t + time));
                t += time;
            }
            loop = true;
        }
    }
}

package jp.garrerix.oshilove;

import android.graphics.Canvas;

import java.util.List;

// SKELETON (issue 4 finishes it): one picture layer of TCanvasDelta.
public class TImageDelta {
    private final Avg avg;
    private final String name;
    private boolean character;
    private int level;
    private String filename;
    private int x, y, rotate, opacity = 255;
    private float scaleX = 1, scaleY = 1;

    TImageDelta(Avg avg, String name) {
        this.avg = avg;
        this.name = name;
    }

    void setIsCharacter(boolean b) { character = b; }
    boolean isCharacter() { return character; }
    void setLevel(int l) { level = l; }
    int getLevel() { return level; }
    int getOrder() { return level; }
    void setOwnerId(String id) { }
    void imageRecycle() { }
    String getDebugString() { return name; }
    void setFilename(String f) { filename = f; }
    String getFilename() { return filename; }
    void capture() { }
    void setMask(String f) { }
    void setAnim(String file, int opacity, String count) { }
    void stopAnim() { }
    void setSnow(int max) { }
    void setXY(int x, int y) { this.x = x; this.y = y; }
    TPoint getXY() { return new TPoint(x, y); }
    void setScale(float sx, float sy) { scaleX = sx; scaleY = sy; }
    TFPoint getScale() { return new TFPoint(scaleX, scaleY); }
    void setRotate(int r) { rotate = r; }
    int getRotate() { return rotate; }
    void setOpacity(int o) { opacity = o; }
    int getOpacity() { return opacity; }
    void setCenter(int cx, int cy) { }
    void setTopLeft(boolean b) { }
    void setNocamera(boolean b) { }
    void setNoshift(boolean b) { }
    void setVisible(boolean b) { }
    void setHide() { }
    void setAfterDelete() { }
    void setMove(int x, int y, int time, int mode, long now, boolean keep) { }
    void setMoveOffset(int dx, int dy, int time, int mode, long now, boolean keep) { }
    void setScale(float sx, float sy, int time, int mode, long now, boolean keep) { }
    void setRotate(int r, int time, int mode, long now, boolean keep) { }
    void setOpacity(int o, int time, int mode, long now, boolean keep) { }
    void setMoveLoop(boolean b) { }
    void setScaleLoop(boolean b) { }
    void setRotateLoop(boolean b) { }
    void setOpacityLoop(boolean b) { }
    void setActionMove(List<String> steps, boolean loop, long now) { }
    void setShow(String preset, int ms, long now) { }
    void deleteTrans() { }
    void setShake(int sx, int sy, int ix, int iy, int dur, long now) { }
    void setQuake(int ax, int ay, int interval, int dur, long now) { }
    void stopMove(boolean end) { }
    void stopScale(boolean end) { }
    void stopRotate(boolean end) { }
    void stopOpacity(boolean end) { }
    void stopAnimation(boolean end) { }
    void stopShake() { }
    boolean isAction() { return false; }
    boolean tick(long now) { return false; }
    void render(Canvas canvas) { }
    String getParam() { return ""; }
    boolean setParam(String s) { return false; }
}

package jp.garrerix.oshilove;

import android.graphics.Canvas;

// SKELETON (issue 11 finishes it): the map screen of #map.
public class TGeneralMap {
    TGeneralMap(Avg avg) { }
    void initialize() { }
    void hide() { }
    void setBG(String file) { }
    void setItem(int num, String file, int x, int y, Object ref) { }
    void setSe(String se) { }
    void setDisabled(int num) { }
    void setEnabled(int num) { }
    void setWindow(int a, int b, int c) { }
    void setTrans(int a, int b) { }
    void start(int a, int b, int c, int d) { }
    void tick(TKey tKey) { }
    void end() { }
    void render(Canvas canvas) { }
}

package jp.garrerix.oshilove;

import android.widget.FrameLayout;

// SKELETON (issue 10 finishes it): replay of seen scenes.
public class TMemoryMode {
    TMemoryMode(Avg avg, FrameLayout frameLayout, TScreenStatus tScreenStatus, int type) { }
    void show() { }
    boolean tick(TKey tKey) { return false; }
    boolean isBusy() { return false; }
}

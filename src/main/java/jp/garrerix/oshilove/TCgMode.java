package jp.garrerix.oshilove;

import android.widget.FrameLayout;

// SKELETON (issue 9 finishes it): the CG gallery.
public class TCgMode {
    TCgMode(Avg avg, FrameLayout frameLayout, TScreenStatus tScreenStatus) { }
    void show() { }
    boolean tick(TKey tKey) { return false; }
    boolean isBusy() { return false; }
}

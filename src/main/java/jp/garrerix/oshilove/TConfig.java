package jp.garrerix.oshilove;

import android.widget.FrameLayout;

// SKELETON (issue 8 finishes it): the settings screen.
public class TConfig {
    TConfig(Avg avg, FrameLayout frameLayout, TScreenStatus tScreenStatus) { }
    boolean getVisible() { return false; }
    void show() { }
    void hide() { }
    boolean tick() { return false; }
}

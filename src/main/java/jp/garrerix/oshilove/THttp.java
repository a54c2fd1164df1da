package jp.garrerix.oshilove;

import android.widget.FrameLayout;

// SKELETON (issue 13 finishes it): the list request of downloads.
public class THttp {
    THttp(Avg avg, FrameLayout frameLayout) { }
    void destroy() { }
    boolean tick(int phase) { return false; }
    void cancel(boolean b) { }
    int getErrorStatus() { return 0; }
    void clearErrorStatus() { }
    boolean isBusy() { return false; }
    void executeCgi3(String name, String postBody, boolean flag) { }
}

package jp.garrerix.oshilove;

import android.graphics.Rect;
import android.view.Gravity;
import android.widget.FrameLayout;

// FrameLayout parameters for a rectangle: its size, placed by margins from the top left.
public class MakeFLP extends FrameLayout.LayoutParams {
    public MakeFLP(int left, int top, int width, int height) {
        super(width, height);
        leftMargin = left;
        topMargin = top;
        gravity = Gravity.TOP | Gravity.LEFT;
    }

    public MakeFLP(Rect r) {
        // e.g. a Rect from (10,20) to (110,70) gives 100 by 50 placed at 10,20.
        this(r.left, r.top, r.width(), r.height());
    }
}

/*
 * Places one scrollable text box over the main frame layout for scripts, sized and positioned in
 * canvas units. createTextView scales the given rectangle by magnification and shifts it by the
 * canvas offset. setText fills the box and scrolls back to the top, and deleteTextview or clear
 * removes it again.
 */
package jp.garrerix.oshilove;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

class TScriptExtra {
    private Avg avg;
    private ScrollView textViewScrollView;
    private TextView textView;

    TScriptExtra(Avg avg) {
        this.avg = avg;
    }

    void clear() {
        deleteTextview();
    }

    /**
     * Example: x = 100 at magnification 2 with a left offset of 40 gives a left margin of 240 px.
     * The inner text is 16 scaled units narrower than the box.
     */
    void createTextView(int x, int y, int width, int height, int backgroundColor, int textSize, int textColor) {
        textViewScrollView = new ScrollView(avg);
        textViewScrollView.setBackgroundColor(backgroundColor);
        textViewScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                (int)(width * avg.tScreenStatus.magnification),
                (int)(height * avg.tScreenStatus.magnification));
        layoutParams.leftMargin = avg.tScreenStatus.left + (int)(x * avg.tScreenStatus.magnification);
        layoutParams.topMargin = avg.tScreenStatus.top + (int)(y * avg.tScreenStatus.magnification);
        avg.frameLayout.addView(textViewScrollView, layoutParams);

        textView = new TextView(avg);
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setTypeface(avg.typeface);
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * avg.tScreenStatus.magnification);
        textViewScrollView.addView(textView, new FrameLayout.LayoutParams(layoutParams.width - (int)(16.0f * avg.tScreenStatus.magnification), ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Does nothing when no box exists, so it can be called repeatedly.
     */
    void deleteTextview() {
        if (textViewScrollView != null) {
            textViewScrollView.removeView(textView);
            textView = null;

            avg.frameLayout.removeView(textViewScrollView);
            textViewScrollView = null;
        }
    }

    /**
     * Ignored when no box exists.
     */
    void setText(String text) {
        if (textView != null) {
            textView.setText(text);
            textViewScrollView.scrollTo(0, 0);
        }
    }
}

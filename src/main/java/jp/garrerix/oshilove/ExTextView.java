/*
 * A TextView whose setExText shows a null string as empty text instead of handing null to setText.
 */
package jp.garrerix.oshilove;

import android.content.Context;
import android.widget.TextView;

public class ExTextView extends TextView {
    public ExTextView(Context context) {
        super(context);
    }

    public void setExText(String text) {
        setText(text == null ? "" : text);
    }
}

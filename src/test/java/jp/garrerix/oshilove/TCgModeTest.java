package jp.garrerix.oshilove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TCgModeTest {
    /** The full-width view of class c in the app's frame (or first in a layout there), or null. */
    static <T extends View> T find(AppRunner r, Class<T> c) {
        for (int i = 0; i < r.avg.frameLayout.getChildCount(); i++) {
            View v = r.avg.frameLayout.getChildAt(i);
            // A group that is not itself of class c stands in for its first child, one level deep
            // only.
            if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0 && !c.isInstance(v)) {
                v = ((ViewGroup) v).getChildAt(0);
            }
            // The full-width check keeps out smaller views of the same class, such as grid cells.
            if (c.isInstance(v) && v.getWidth() == r.avg.tScreenStatus.surfaceWidth) {
                return c.cast(v);
            }
        }
        return null;
    }

    @Test
    public void galleryShowsSeenCgAndClosesBackToTitle() {
        AppRunner r = AppRunner.startToTitle();
        r.play("gal_showcg");
        // gal_showcg runs on to the title; 5000 ms is a limit.
        r.runUntil(() -> r.avg.getPhase() == TStatus.PTitleTick, 5000);
        r.run(300);

        r.touch(640, 456);                       // extra
        r.touch(640, 258);                       // cgmode
        r.run(400);
        GridView grid = find(r, GridView.class);
        assertNotNull(grid);
        // An unseen entry shows a plain color, not its image.
        assertTrue(((ImageView) grid.getChildAt(0)).getDrawable() instanceof ColorDrawable); // bg01 unseen: locked
        // A seen entry shows a 160-pixel-wide thumbnail.
        assertEquals(160, ((BitmapDrawable) ((ImageView) grid.getChildAt(1)).getDrawable()).getBitmap().getWidth());

        // Canvas points of the grid's first and second cells.
        r.touch(160, 90);                        // the locked entry opens nothing
        assertNull(find(r, ImageView.class));
        r.touch(480, 90);                        // the seen one: its CG full screen
        ImageView cg = find(r, ImageView.class);
        // The full-screen CG is 1280 wide, against the thumbnail's 160.
        assertEquals(1280, ((BitmapDrawable) cg.getDrawable()).getBitmap().getWidth());
        r.touch(640, 360);                       // past its last CG: back to the grid
        assertNull(find(r, ImageView.class));

        r.key(KeyEvent.KEYCODE_BACK);                                // BACK closes the gallery
        r.run(400);
        assertFalse(r.avg.tcgmode.isBusy());
        // The grid's holder is off the frame, not merely hidden.
        assertNull(((View) grid.getParent()).getParent());   // taken off the screen
        r.touch(640, 258);                       // the title still answers: cgmode again
        r.run(400);
        assertTrue(r.avg.tcgmode.isBusy());
        r.touch(640, 700);                       // and its close bar closes it
        r.run(400);
        assertFalse(r.avg.tcgmode.isBusy());
    }
}

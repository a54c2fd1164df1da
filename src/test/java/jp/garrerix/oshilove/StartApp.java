package jp.garrerix.oshilove;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches Avg under Robolectric on the shipped data, runs its game loop until the
 * title menu shows and writes the screen to target/screen.png (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppRunner r = AppRunner.startToTitle();
        // 500 ms lets the title menu draw before the capture.
        r.run(500);
        File png = screenshot(r.avg, "screen.png");
        System.out.println("Title menu screen: " + png.getAbsolutePath());
    }

    static File screenshot(Avg avg, String name) throws Exception {
        View root = avg.getWindow().getDecorView();
        // @GraphicsMode NATIVE makes draw render real pixels into this bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; target must exist or FileOutputStream throws.
        File png = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}

/*
 * Draws a tappable image scaled by the screen magnification and reports taps through a Callback
 * with the button's tag. The pressed and disabled looks come from one of two sources: frames
 * stacked vertically in one image, or a focus image drawn over the plain one when one is given.
 * Touch events from pointer 0 change the shown frame and fire the callback when the finger lifts
 * inside the button.
 */
package jp.garrerix.oshilove;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

//イメージボタン
public class TImageButton extends View {
    interface Callback {
        void buttonResult(int value);
    }

    private final Avg avg;
    private final Callback callback;
    private final int tag;

    private final Bitmap imageBitmap;
    private final Bitmap focusBitmap;
    private final int imageWidth;
    private final int imageHeight;

    private final Rect srcRect;
    private final Rect destRect;
    private Paint paint = new Paint();

    private int mode;
    private int disabled;

    /**
     * part is the number of frames stacked in plainImage. x and y are unscaled positions that
     * become scaled margins.
     */
    public TImageButton(Context context, Callback callback, String plainImage, String focusImage, int x, int y, int part,  int tag) {
        super(context);
        avg = (Avg) context;
        this.callback = callback;
        this.tag = tag;

        //画像読み込み
        imageBitmap = avg.tStorageBeta.loadImage("img", plainImage);
        focusBitmap = (focusImage != null) ? avg.tStorageBeta.loadImage("img", focusImage) : null;
        imageWidth = imageBitmap.getWidth();
        // Example: a 240-pixel-tall image with part 3 gives 80-pixel frames, and frame 1 spans
        // rows 80 to 160.
        imageHeight = imageBitmap.getHeight() / part;
        srcRect = new Rect(0, 0, imageWidth, imageHeight);
        // destRect starts at 0,0 and also sizes the view, so it covers exactly the view's own
        // area.
        destRect = new Rect(0, 0, (int) (imageWidth * avg.tScreenStatus.magnification), (int) (imageHeight * avg.tScreenStatus.magnification));

        //表示位置、サイズ設定
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(destRect.right, destRect.bottom);
        params.leftMargin=(int) (x * avg.tScreenStatus.magnification);
        params.topMargin=(int) (y * avg.tScreenStatus.magnification);
        setLayoutParams(params);

        mode = 0;
        disabled = 0;
    }

    /**
     * The disabled value doubles as the frame index passed to changeImage, and 0 returns to the
     * normal frame.
     */
    void setDisabled(int value) {
        if (disabled != value) {
            disabled = value;
            changeImage(disabled);
        }
    }

    /**
     * Only the plain image is drawn with this paint; the focus image is drawn without it.
     */
    void setAlpha(int value) {
        paint.setAlpha(value);
        invalidate();
    }

    private void changeImage(int m) {
        if (mode != m) {
            if (focusBitmap == null) {
                // With a focus image, srcRect stays on frame 0 and onDraw overlays the focus image
                // instead.
                srcRect.top = imageHeight * m;
                srcRect.bottom = imageHeight * (m + 1);
            }
            mode = m;
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);

        // Events from other pointers are consumed without effect.
        if (pointerId == 0) {
            int x = (int) event.getX(pointerId);
            int y = (int) event.getY(pointerId);

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // A disabled button passes the down event on to View instead of claiming the
                    // gesture.
                    if (disabled == 0) {
                        changeImage(1);
                        return true;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    changeImage(isEnterDest(x, y) ? 1 : 0);
                    return true;

                case MotionEvent.ACTION_CANCEL:
                    changeImage(0);
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // Fires only when the finger lifts inside the button; lifting outside calls
                    // nothing.
                    if (isEnterDest(x, y)) {
                        changeImage(0);
                        if (callback != null) {
                            callback.buttonResult(tag);
                        }
                    }
                    return true;
            }
            return super.onTouchEvent(event);
        }
        return true;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(imageBitmap, srcRect, destRect, paint);
        if (focusBitmap != null &&
                ((mode == 1) || (disabled != 0))) canvas.drawBitmap(focusBitmap, srcRect, destRect, null);
    }


    private boolean isEnterDest(int x, int y) {
        // The right and bottom edges are exclusive.
        return (x >= destRect.left && x < destRect.right && y >= destRect.top && y < destRect.bottom);
    }

}

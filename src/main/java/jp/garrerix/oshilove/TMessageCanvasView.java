/*
 * Draws one message's characters, one at a time, into an offscreen bitmap that this ImageView
 * shows at the configured rectangle, with every coordinate scaled by the screen magnification. The
 * constructor allocates the bitmap, canvas, layout params and the three paints. clear() wipes the
 * bitmap and rewinds to the first item. tick() is then called repeatedly with elapsed time and
 * passes each due item to drawChar, which layers the shadow, border and fill passes. release()
 * nulls the canvas and bitmap, which clear() and drawChar both dereference.
 */
package jp.garrerix.oshilove;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.widget.ImageView;

class TMessageCanvasView extends ImageView {
    private Avg avg ;

    private Canvas canvas;
    private Bitmap bitmap;
    private TMessageConfig.MesParam config;

    /**
     * Every drawText call reads from this one-element array, which is refilled with the current
     * character.
     */
    private final char[] charBuffer = new char[1];
    private char lastChr;

    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    TMessageItem tMessageItem;

    private boolean vertical;
    /**
     * Index of the next entry in tMessageItem.items to process; clear() resets it to zero.
     */
    private int itemIndex;
    /**
     * Time still owed before the next item may be drawn. Each drawn character sets it, and tick()
     * pays it from the elapsed time.
     */
    private int remainTime;

    TMessageCanvasView(Avg avg, TMessageConfig.MesParam config, TMessageItem tMessageItem, boolean vertical) {
        super(avg);
        this.avg        = avg ;
        this.config = config;
        this.tMessageItem = tMessageItem;
        this.vertical = vertical;

        try {
            bitmap = Bitmap.createBitmap(getScaled(config.rect_width), getScaled(config.rect_height), Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError outOfMemoryError) {
            // ARGB_4444 needs two bytes per pixel instead of four. At magnification 2, the default
            // 700x160 rect becomes 1400x320, about 1.8 MB in ARGB_8888 or 0.9 MB in ARGB_4444.
            bitmap = Bitmap.createBitmap(getScaled(config.rect_width), getScaled(config.rect_height), Bitmap.Config.ARGB_4444);
        }
        canvas = new Canvas(bitmap);

        setImageBitmap(bitmap);
        clear();

        MakeFLP makeFLP = new MakeFLP(
                getScaled(config.rect_x),
                getScaled(config.rect_y),
                bitmap.getWidth(), bitmap.getHeight());

        // NO_GRAVITY leaves the margins from MakeFLP as the only thing placing the view.
        makeFLP.gravity = Gravity.NO_GRAVITY;
        setLayoutParams(makeFLP);

        textPaint.setTypeface(avg.typeface);

        shadowPaint.setAntiAlias(true);
        shadowPaint.setStrokeWidth(1.5f);
        shadowPaint.setTypeface(avg.typeface);
        shadowPaint.setStyle(Paint.Style.FILL);

        borderPaint.setAntiAlias(true);
        // The width is given in unscaled units, so at magnification 2 it is 6 pixels.
        // FILL_AND_STROKE fattens the glyph, and the fill pass drawn after it leaves only the rim
        // visible as an outline.
        borderPaint.setStrokeWidth(getScaled(BorderStrokeWidth));
        borderPaint.setTypeface(avg.typeface);
        borderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    /**
     * After this call, clear() and tick() would dereference the nulled canvas or bitmap.
     */
    void release() {
        canvas = null;
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    void clear() {
        if(!avg.tDebugConfig.messagelayout)
        {
            bitmap.eraseColor(0x00000000);
        }
        else {
            // The layout debug mode fills the bitmap with half-alpha red and draws a yellow
            // vertical line at x = frame_width across the full rect height.
            bitmap.eraseColor(0x7F7F0000);
            Paint detectionLinePaint = new Paint();
            detectionLinePaint.setColor(Color.argb(0xFF, 0xFF, 0xFF, 0x00));
            detectionLinePaint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(getScaled(config.frame_width),0,getScaled(config.frame_width),getScaled(config.rect_height),detectionLinePaint);
        }
        // remainTime is not reset here, so any delay still pending carries over to the redraw.
        itemIndex = 0;
        clearLastChr();
    }

    /**
     * Advances the typewriter effect by useTime. Each item's delay is paid before it is drawn, and
     * leftover time carries into the next item, so one large tick can draw several characters. A
     * mesSpeed of zero or less draws everything at once. Returns Busy while characters remain and
     * Finish once all items are drawn.
     */
    int tick(int useTime, int mesSpeed, boolean nopush) {
        while (itemIndex < tMessageItem.items.size()) {

            // Example: remainTime 30 and useTime 50 draws the item and leaves useTime 20. If the
            // item then sets remainTime 40, the next pass takes the else branch: remainTime
            // becomes 20 and tick returns Busy.
            if (mesSpeed <= 0 || remainTime <= useTime) {
                useTime -= remainTime;
                remainTime = 0;
                TMessageItem.Item item = tMessageItem.items.get(itemIndex++);
                switch (item.type) {
                    case TMessageItem.TypeVoice: {
                        // voice playback
                        if (!nopush) {
                            // Voice plays only when nopush is false, voice volume is above zero,
                            // voice mode is on and skipping is off. The item is consumed either
                            // way.
                            if ((avg.globaldata.environment.getVoiceVolume()>0) && (avg.globaldata.environment.getVoiceMode())){
                                if(!avg.isSkip()) avg.tmediaplayer.playVoice(item.com);
                            }
                        }
                    }
                    break;
                    // Command items draw nothing and set no delay, so the next item is processed
                    // in the same pass.
                    case TMessageItem.TypeCom:
                    break;
                    default: {
                        drawChar(item, 0, 0);
                        if (item.ruby != null) {
                            for (TMessageItem.Item subItem : item.ruby) {
                                // Each ruby item is placed relative to its base character, and the
                                // base's x plus y minus the ruby's own size puts it above the base
                                // cell.
                                drawChar(subItem, item.x, item.y - subItem.size);
                            }
                        }
                        // A speed of SpeedUser means the item follows the current message speed
                        // instead of its own delay.
                        remainTime = (item.speed == TMessageFormat.SpeedUser) ? mesSpeed : item.speed;
                    }
                    break;
                }
            } else {
                remainTime -= useTime;
                return TMessageWindow.Busy;
            }
        }
        return TMessageWindow.Finish;
    }

    private void drawChar(TMessageItem.Item item, int offsetX, int offsetY) {
        char chr = item.c;

        charBuffer[0] = chr;
        textPaint.setTextSize(getScaled(item.size));
        float dx = (config.offset_x + item.x + offsetX);
        // item.y is the top of the cell while drawText takes a baseline, so item.size is added to
        // reach the bottom of the cell.
        float dy = (config.offset_y + item.y + item.size + offsetY);

        if (vertical) {
            if (chr == '\u3001' || chr == '\u3002'
                    || chr == '\uFF0E') {
                // Integer division in unscaled units: size 28 moves these marks 14 right and 14
                // up.
                dx += item.size / 2;
                dy -= item.size / 2;
            }

            if (chr == '\u3041' || chr == '\u3043' || chr == '\u3045'
                    || chr == '\u3047' || chr == '\u3049' || chr == '\u3063'
                    || chr == '\u3083' || chr == '\u3085' || chr == '\u3087'
                    || chr == '\u30A1' || chr == '\u30A3' || chr == '\u30A5'
                    || chr == '\u30A7' || chr == '\u30A9' || chr == '\u30C3'
                    || chr == '\u30E3' || chr == '\u30E5' || chr == '\u30E7'
                    || chr == '\u30F6') {
                // Size 28 gives a shift of 2 right and 3 up, after integer division.
                dx += item.size / 10;
                dy -= item.size / 8;
            }
        }

        float textX = dx;
        float textY = dy;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Ascent is negative. These offsets move a rotated glyph back into its cell after the
        // canvas is turned 90 degrees about the baseline point.
        float drawX = fm.ascent + fm.descent / 2f;
        float drawY = fm.descent / 2f;

        // characters that are drawn rotated in vertical writing
        boolean rotated = ((this.vertical) && ((chr == '\u30FC')
                || (chr == '\u2015') || (chr == '\uFF5E')
                || (chr == '\u2026') || (chr == '\uFF08')
                || (chr == '\uFF09') || (chr == '\u300C')
                || (chr == '\u300D') || (chr == '\u300E')
                || (chr == '\u300F') || (chr == '\u3010') || (chr == '\u3011')));

        int scaledX = getScaled(textX);
        int scaledXPlus1 = getScaled(textX + 1f);
        int scaledXMinus1 = getScaled(textX - 1f);
        int scaledY = getScaled(textY);
        int scaledYPlus1 = getScaled(textY + 1f);
        int scaledYMinus1 = getScaled(textY - 1f);

        // Passes are drawn in a fixed order: shadow (one unscaled unit down and right), then
        // border, then fill on top. Each +90 rotation is undone with -90 before the next draw.
        if ((config.style & TMessageConfig.Shadow) != 0) {
            shadowPaint.setTextSize(getScaled(item.size));
            shadowPaint.setColor(item.shadowColor);
            if (rotated) {
                canvas.rotate(90, scaledX, scaledY);
                canvas.drawText(charBuffer, 0, 1, getScaled(textX + 1f + drawX), getScaled(textY + 1f - drawY), shadowPaint);
                canvas.rotate(-90, scaledX, scaledY);
            } else {
                canvas.drawText(charBuffer, 0, 1, scaledXPlus1, scaledYPlus1, shadowPaint);
            }
        }
        if ((config.style & TMessageConfig.Border) != 0) {
            borderPaint.setTextSize(getScaled(item.size));
            borderPaint.setColor(item.borderColor);
            if (rotated) {
                canvas.rotate(90, scaledX, scaledY);
                canvas.drawText(charBuffer, 0, 1, getScaled(textX + drawX), getScaled(textY - drawY), borderPaint);
                canvas.rotate(-90, scaledX, scaledY);
            } else {
                canvas.drawText(charBuffer, 0, 1, scaledX, scaledY, borderPaint);
            }
        }

        textPaint.setColor(item.color);
        lastChr  = chr ;

        // The debug overlay draws a blue box one pitch wide and one size tall, a green line at
        // ascent and a yellow line at descent, both relative to the scaled cell bottom vy1.
        if(avg.tDebugConfig.messagelayout) {
            float vx = config.offset_x + item.x + offsetX;
            float vy = (config.offset_y + item.y + offsetY) ;
            float vx0 = getScaled(vx);
            float vx1 = getScaled(vx+ item.pitch );
            float vy0 = getScaled(vy);
            float vy1 = getScaled(vy + item.size );
            float vy2 = vy1 + fm.ascent;
            float vy3 = vy1 + fm.descent ;

            Paint detectionPaint = new Paint() ;
            detectionPaint.setColor(Color.argb(0xFF, 0x00, 0x00, 0xFF));
            detectionPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(vx0,vy0,vx1,vy1,detectionPaint);

            detectionPaint.setColor(Color.argb(0xFF, 0x00, 0xFF, 0x00));
            canvas.drawLine(vx0,vy2,vx1,vy2,detectionPaint);
            detectionPaint.setColor(Color.argb(0xFF, 0xFF, 0xFF, 0x00));
            canvas.drawLine(vx0,vy3,vx1,vy3,detectionPaint);
        }

        if (rotated) {
            canvas.rotate(90, scaledX, scaledY);
            canvas.drawText(charBuffer, 0, 1, getScaled(textX + drawX), getScaled(textY - drawY), textPaint);
            canvas.rotate(-90, scaledX, scaledY);
        } else {
            canvas.drawText(charBuffer, 0, 1, scaledX, scaledY, textPaint);

            // In horizontal mode this character is drawn a second time at the same position with
            // the same paint.
            if (chr == '\u2015') {
                canvas.drawText(charBuffer, 0, 1, scaledX, scaledY, textPaint);
            }
        }


        // These fields record the last character's unscaled baseline position and its pitch.
        lastX   = textX ;
        lastY   = textY ;
        lastPitch = item.pitch ;
    }

    float lastX ;
    float lastY ;
    int lastPitch ;

    static private final float BorderStrokeWidth = 3f;

    /**
     * The cast truncates toward zero: magnification 1.5 times 27 gives 40.5, which becomes 40.
     */
    private int getScaled(float v) {
        return (int) (avg.tScreenStatus.magnification * v);
    }

    void clearLastChr() {
        lastChr = 0;
    }
}

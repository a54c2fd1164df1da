/*
 * Turns a tap into a colour lookup. setBitmap loads the hit-map image, then start clears pending
 * input and switches to the clickable-map phase. Each tick then waits for a completed tap; a tap
 * inside the image stores that pixel's RGB in local flag 0 and returns to the script phase.
 */
package jp.garrerix.oshilove;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Locale;

// Clickable support class
class TClickableMap {
	private Avg avg;

	TClickableMap(Context context) {
		avg = (Avg)context;
	}

	private Bitmap bitmap;
	private String bitmapname;
	void setBitmap(String filename) {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		bitmapname = filename;
		bitmap = avg.tStorageBeta.loadImage(filename);
	}

	void start() {
		avg.tKey.clear();
		avg.tKey.clearKeyCode();
		avg.setPhase(TStatus.PClickableMapTick);
		if (avg.debugFlag) {
			avg.tCanvasDelta.setLayer("_clickablemap_debug_", bitmapname, 0, 0, 1.0f, 1.0f, 0, 128, 31, false);
		}
	}

	void tick(TKey tKey) {
		TPoint point = keyAction(tKey);
		if (point != null) {
			// A tap outside the image is dropped, because keyAction has already cleared it, and
			// the phase stays unchanged until the next tap.
			if (point.x >= 0 && point.x < bitmap.getWidth() &&
					point.y >= 0 && point.y < bitmap.getHeight()) {
				int c = bitmap.getPixel(point.x, point.y);
				// Alpha is dropped, so an opaque green pixel 0xFF00FF00 is stored as 0x00FF00.
				c &= 0xffffff;	// RGBのみ
				avg.localdata.flags.setLocalFlag(0, c);
				avg.setPhase(TStatus.PScriptTick);
				if (avg.debugFlag) {
					avg.tCanvasDelta.deleteLayer("_clickablemap_debug_");
				}
				LogUtil.log(String.format(Locale.US, "point %d,%d,%06x", point.x, point.y, c));
			}
		}
	}

	// 確定したキー操作の位置を返す
	private TPoint keyAction(TKey tKey) {
		switch (tKey.getStatus()) {
			case TKey.S_SingleTap:
			case TKey.S_DoubleTap:
			case TKey.S_LongTap:
				break;

			default:
				return null;
		}

		TPoint point = tKey.getUpPoint();
		tKey.clear();
		tKey.clearKeyCode();

		return point;
	}

}

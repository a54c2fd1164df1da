/*
 * Shows a map made of a background bitmap and numbered place images, and turns one touch into the
 * choice of a place. Scripts fill it through setBG, setItem, setSe and the enable calls. start()
 * then makes it visible and switches the phase to PGeneralMapTick, where tick() reads touches. A
 * release on a focused, enabled place stores its number, plays the optional sound and moves to
 * PGeneralMapEnd. end() writes the number to local flag 0 and returns to the script phase. Every
 * bitmap held here is recycled when it is replaced or on initialize().
 */
package jp.garrerix.oshilove;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.Map;
import java.util.TreeMap;

// The map screen of #map: a background and numbered places, one of which is chosen
public class TGeneralMap {
	private Avg avg;
	private Bitmap bg;
	/**
	 * Keyed by place number, so rendering and hit tests run in ascending number order and a higher
	 * number is drawn over a lower one.
	 */
	private final Map<Integer, MapItem> items = new TreeMap<>();
	private String se;
	private boolean visible;
	/**
	 * start() resets this to 0, which is what end() stores if no place was chosen.
	 */
	private int selected;
	// #map window / trans / start の値（保持のみ）
	private final int[] window = new int[3];
	private final int[] trans = new int[2];
	private final int[] startParam = new int[4];

	TGeneralMap(Avg avg) {
		this.avg = avg;
	}

	void initialize() {
		hide();
		if (bg != null) {
			bg.recycle();
			bg = null;
		}
		for (MapItem item : items.values()) {
			item.recycle();
		}
		items.clear();
		se = null;
	}

	void hide() {
		visible = false;
		avg.tCanvasDelta.invalidate();
	}

	void setBG(String file) {
		if (bg != null) {
			bg.recycle();
		}
		bg = avg.tStorageBeta.loadImage(file);
	}

	// x,y はキャンバス座標
	void setItem(int num, String file, int x, int y, Object ref) {
		// Setting the same number again replaces that place and recycles the replaced image.
		MapItem old = items.put(num, new MapItem(num, avg.tStorageBeta.loadImage(file), x, y));
		if (old != null) {
			old.recycle();
		}
	}

	void setSe(String se) {
		this.se = se;
	}

	void setDisabled(int num) {
		// Unknown numbers are ignored; a disabled place draws its third row and cannot be hit.
		MapItem item = items.get(num);
		if (item != null) {
			item.enabled = false;
		}
	}

	void setEnabled(int num) {
		MapItem item = items.get(num);
		if (item != null) {
			item.enabled = true;
		}
	}

	void setWindow(int a, int b, int c) {
		window[0] = a;
		window[1] = b;
		window[2] = c;
	}

	void setTrans(int a, int b) {
		trans[0] = a;
		trans[1] = b;
	}

	void start(int a, int b, int c, int d) {
		startParam[0] = a;
		startParam[1] = b;
		startParam[2] = c;
		startParam[3] = d;
		selected = 0;
		visible = true;
		// Pending key state is cleared so a touch from before the map opened is not read as a
		// choice.
		avg.tKey.clear();
		avg.tKey.clearKeyCode();
		avg.setPhase(TStatus.PGeneralMapTick);
		avg.tCanvasDelta.invalidate();
	}

	void tick(TKey tKey) {
		MapItem item = keyAction(tKey);
		if (item != null) {
			selected = item.num;
			if (se != null) {
				avg.tmediaplayer.play(TMediaPlayer.TrackSE0, "se/" + se, false, 1);
			}
			avg.setPhase(TStatus.PGeneralMapEnd);
		}
	}

	void end() {
		// Flag 0 carries the result back to the script; choosing place 3 sets it to 3.
		avg.localdata.flags.setLocalFlag(0, selected);
		hide();
		avg.setPhase(TStatus.PScriptTick);
	}

	void render(Canvas canvas) {
		if (!visible) return;
		if (bg != null) {
			canvas.drawBitmap(bg, 0, 0, null);
		}
		for (MapItem item : items.values()) {
			item.render(canvas);
		}
	}

	// 押下でフォーカス、有効な場所の上で離すと決定（TTitleMenuと同じ操作）
	private MapItem keyAction(TKey tKey) {
		// Only a tap status returns a place. Down focuses the first place under the press point.
		// Move keeps focus only on places containing both the press point and the current point.
		// Fling drops all focus.
		MapItem result = null;
		int status = tKey.getStatus();
		if (status == TKey.S_Down) {
			TPoint loc = tKey.getDownPoint();
			for (MapItem item : items.values()) {
				if (loc != null && item.checkPos(loc.x, loc.y)) {
					item.setFocused(true);
					break;
				}
			}
		} else if (status == TKey.S_SingleTap || status == TKey.S_DoubleTap || status == TKey.S_LongTap) {
			// If several places are focused, the last enabled one in number order wins; all focus
			// is cleared either way.
			for (MapItem item : items.values()) {
				if (item.focus && item.enabled) {
					result = item;
				}
				item.setFocused(false);
			}
			tKey.clear();
			tKey.clearKeyCode();
		} else if (status == TKey.S_Move || status == TKey.S_LongMove) {
			TPoint down = tKey.getDownPoint();
			TPoint move = tKey.getCurrentPoint();
			for (MapItem item : items.values()) {
				item.setFocused(down != null && move != null
						&& item.checkPos(down.x, down.y) && item.checkPos(move.x, move.y));
			}
		} else if (status == TKey.S_Fling) {
			TPoint point = tKey.getDownPoint();
			for (MapItem item : items.values()) {
				if (point != null && item.checkPos(point.x, point.y)) {
					tKey.clear();
					tKey.clearKeyCode();
				}
				item.setFocused(false);
			}
		}
		return result;
	}

	// 場所の画像は3段（通常・フォーカス・無効）
	private class MapItem {
		private final int num;
		private final Bitmap image;
		private final int x, y;
		private boolean enabled = true;
		private boolean focus;

		MapItem(int num, Bitmap image, int x, int y) {
			this.num = num;
			this.image = image;
			this.x = x;
			this.y = y;
		}

		void render(Canvas canvas) {
			if (image == null) return;
			int w = image.getWidth();
			// The row height is a third of the image: a 120 px image gives 40 px rows, and a
			// focused place copies source rows 40–80 to (x, y)–(x+w, y+40).
			int h = image.getHeight() / 3;
			int row = !enabled ? 2 : focus ? 1 : 0;
			canvas.drawBitmap(image, new Rect(0, h * row, w, h * (row + 1)), new Rect(x, y, x + w, y + h), null);
		}

		// 無効な場所・画像のない場所には当たらない
		boolean checkPos(int px, int py) {
			// The hit area is one row, closed on the left and top edges and open on the right and
			// bottom.
			return enabled && image != null
					&& x <= px && px < x + image.getWidth()
					&& y <= py && py < y + image.getHeight() / 3;
		}

		void setFocused(boolean focus) {
			// Invalidating only on a real change keeps Move events over the same place from
			// forcing redraws.
			if (this.focus != focus) {
				avg.tCanvasDelta.invalidate();
			}
			this.focus = focus;
		}

		void recycle() {
			if (image != null) {
				image.recycle();
			}
		}
	}
}

/*
 * Runs a full-screen choice menu for the Avg activity. makeSelect builds one pre-rendered caption
 * image per option, stacks them down the screen, shows the view and loads a background image. Each
 * frame the caller passes the key state to tick, whose keyAction moves focus on down and move
 * events and reports the focused index on a release. A reported choice hides the menu, frees its
 * bitmaps, hands the index to tScript.decidedSelectMenu and may play a sound effect. onDraw paints
 * the background and the items, and renderSelectView copies the screen region of the view's
 * drawing cache onto another canvas.
 */
package jp.garrerix.oshilove;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;

public class TSelect extends View {
	/**
	 * Sound effect name given to makeSelect; tick prefixes it with "se/" after a choice, and null
	 * plays nothing.
	 */
	private String se = null;
	private SelectCaptionImage [] items;
	/**
	 * Background image, recycled and reloaded on each makeSelect and recycled by destroy.
	 */
	private Bitmap selectBG;
	/**
	 * Mirrors the View visibility and gates both onDraw and renderSelectView.
	 */
	private boolean visible;
	private Context context;
	
	/**
	 * The context is cast to Avg here and throughout, so it must be an Avg; the view is attached
	 * filling its parent and starts invisible until makeSelect shows it.
	 */
	public TSelect(Context _context) {
		super(_context);
		context = _context;
		((Avg)context).addContentView(this, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		this.setVisibility(View.INVISIBLE);
	}
	public void makeSelect(TScript.Select [] _option) {
		makeSelect(_option, null);
		return;
	}
	/**
	 * Replaces any earlier item array, so a previous menu's focus state is dropped.
	 */
	public void makeSelect(TScript.Select [] _option, String _se) {
		items = new SelectCaptionImage[_option.length];
		se = _se;
		int num = items.length;
		int pitch = 0; // 余白付きピッチ
		// Spacing shrinks as the count grows: two items give tops 165 and 305, three give 165, 255
		// and 345, and four give 165, 235, 305 and 375 (pitch 70, also used for a single item).
		if (num == 2) pitch = 72 + 68;
		else if (num == 3) pitch = 72 + 18;
		else pitch = 72 + -2;
		int center = (num - 1) * 72 / 2; 
		for (int i = 0; i < items.length; i++) {
			// Every item gets x offset 0 and the "select" image sheet, with its enabled flag taken
			// from the option.
			items[i] = new SelectCaptionImage(
					context, 0, pitch * i + 165, _option[i].caption, _option[i].enabled, false);
		}
		setVisible(true);
		((Avg)context).tKey.clear();
		((Avg)context).tKey.clearKeyCode();
		if (selectBG != null) {
			selectBG.recycle(); // メモリ解放
			selectBG = null;
		}
		selectBG = ((Avg)context).tStorageBeta.loadImage("selectbase");
		return;
	}
	/**
	 * Joins the captions with newlines, e.g. "Yes" and "No" give "Yes\nNo"; before makeSelect or
	 * after destroy the result is "".
	 */
	public String getCaptions() {
		String text = "";
		if (items != null) { // 初期状態(null)では処理をスキップ
			for (SelectCaptionImage item : items) {
				text += item.caption + "\n";
			}
		}
		// Returns early so substring is never asked to cut a character from an empty string.
		if (text.isEmpty()) return text;
		return text.substring(0, text.length() - 1); // 末尾の改行を削除
	}
	public void destroy() {
		// Nulling items first makes onDraw return before touching items while the bitmaps are
		// released.
		items = null;
		setVisible(false);
		if (selectBG != null) {
			selectBG.recycle();
			selectBG = null;
		}
		return;
	}
	public void setVisible(boolean _visible) {
		visible = _visible;
		setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		invalidate();
		return;
	}
	/**
	 * A non-negative index from keyAction closes the menu; -1 leaves everything as it is.
	 */
	public void tick(TKey key) { // 未選択の場合はphaseは変化しない
		int index = keyAction(key);
		if (index != -1) {
			// Runs before the script is told the choice, so the menu is already hidden when
			// decidedSelectMenu runs.
			destroy();
			((Avg)context).tScript.decidedSelectMenu(index);
			if (se != null) {
				((Avg)context).tmediaplayer.play(TMediaPlayer.TrackSE0, "se/" + se, false, 1);
			}
		}
		return;
	}
	/**
	 * Returns the chosen index only on a release status (S_SingleTap, S_DoubleTap or S_LongTap),
	 * and only if an item was focused; every other path returns -1.
	 */
	private int keyAction(TKey key) { // -1は未選択
		int status = key.getStatus();
		// S_Down focuses only the first enabled item under the down point and stops looking.
		if (status == TKey.S_Down) {
			TPoint current = key.getDownPoint();
			// Requires makeSelect since the last destroy, because every status branch reads
			// items.length.
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null && current != null) {
					if (items[i].checkPos(current.x, current.y)) {
						items[i].setFocused(true);
						return -1; // フォーカスセットのみはインデックス無し
					}
				}
			}				
		}
		else if (status == TKey.S_SingleTap || 
				status == TKey.S_DoubleTap ||
				status == TKey.S_LongTap) {
			int index = -1;
			// Each focus flag is also cleared here; if several items were focused, the last one
			// wins.
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null) {
					if (items[i].getFocused()) {
						index = i; // フォーカスが合った項目を取得
					}
					items[i].setFocused(false);
				}
			}
			// The key state is cleared on every release, even when nothing was focused and -1 is
			// returned.
			key.clear();
			key.clearKeyCode();
			return index;
		}
		else if (status == TKey.S_Move ||
				status == TKey.S_LongMove) {
			// An item stays focused only while both the down point and the current point lie
			// inside it, so dragging off an item drops its focus and the later release returns -1.
			TPoint down = key.getDownPoint();
			TPoint cur = key.getCurrentPoint();
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null) {
					if ((down != null) && (cur != null)) {
						if (items[i].checkPos(down.x, down.y) && 
								items[i].checkPos(cur.x, cur.y)) {
							items[i].setFocused(true);
						}
						else {
							items[i].setFocused(false);
						}
					}
					else {
						items[i].setFocused(false);
					}
				}
			}				
		}
		else if (status == TKey.S_Fling) {
			// A fling never chooses; it clears the key state only if it began on an enabled item,
			// and it drops all focus.
			TPoint current = key.getDownPoint();
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null) {
					if (current != null) {
						if (items[i].checkPos(current.x, current.y))
						{
							key.clear();
							key.clearKeyCode();
						}
					}
					items[i].setFocused(false);
				}
			}				
		}
		return -1;
	}
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Drawing is skipped while hidden, before makeSelect, after destroy, and while the
		// message-off flag is set.
		if (!visible) return; // invisibleを考慮
		if (items == null) return; // 未設定は実行しない
		// メッセージオフフラグが有効な場合は描画なし
		if ((((Avg)context).isMesOffFlag())) {
			return;
		}		
		if (selectBG != null) {
			android.graphics.Rect r;
			r = new android.graphics.Rect(
					0, 0, selectBG.getWidth(), selectBG.getHeight());
			// The whole background is stretched to the surface width, with its height scaled by
			// magnification, e.g. a 100 px tall image at magnification 2 covers 200 px from the
			// screen top.
			canvas.drawBitmap(selectBG, r, 
				new android.graphics.Rect(
							((Avg)context).tScreenStatus.left,
							((Avg)context).tScreenStatus.top,
							((Avg)context).tScreenStatus.left + ((Avg)context).tScreenStatus.surfaceWidth,
							((Avg)context).tScreenStatus.top + (int)(selectBG.getHeight() * ((Avg)context).tScreenStatus.magnification)),
					null);
		}
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				items[i].render(context, canvas);
			}
		}
		return;
	}
	/**
	 * Copies only the screen region of tSelect's drawing cache and stretches it over the whole
	 * target canvas, using the same visibility, item and message-off checks as onDraw.
	 */
	public void renderSelectView(Canvas canvas) {
		
		// 選択項目非表示時は描画なし
		if (!visible) return;
		if (items == null) return; // 未設定は実行しない
		// メッセージオフフラグが有効な場合は描画なし
		if ((((Avg)context).isMesOffFlag())) {
			return;
		}		
		// 選択項目用キャッシュを再取得し各オブジェクトのrender()を実行します
		((Avg)context).tSelect.setDrawingCacheEnabled(false);
		((Avg)context).tSelect.setDrawingCacheEnabled(true);
		canvas.drawBitmap(((Avg)context).tSelect.getDrawingCache(), 
				// スクリーンペインのサイズに従った描画を行う
				new Rect(
						((Avg)context).tScreenStatus.left, ((Avg)context).tScreenStatus.top, // 原点座標を加味
						((Avg)context).tScreenStatus.left + ((Avg)context).tScreenStatus.surfaceWidth, // 表サイズx原点座標を加味
						((Avg)context).tScreenStatus.top + ((Avg)context).tScreenStatus.surfaceHeight), // 表サイズy原点座標を加味
				new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
	}
	public boolean getVisible() { return visible; } // 状態参照用
	// 影付き文字画像クラス 影付き選択肢文字列画像生成
	class SelectCaptionImage {
		// 定数
		private static final int BackGroundColor = 0x00000000;
		private static final int FocusedFrameColor = 0x00000000;
		private static final int EnabledFrameColor = 0x00000000;
		private static final int DisabledFrameColor = 0x00000000;
		private static final int EnabledFontColor = 0xFFFFFFFF;
		private static final int DisabledFontColor = 0xFF808080;
		private static final int FontShadowColor = 0xFF000000;
		private static final int FontSize = 24;
		private static final int SelectPitch = 40;
		private static final int SelectCenter = 180;
		private Context context;// 描画用コンテキスト
		// インスタンス変数
		private int x, top, left;// 表示基準座標x,y
		/**
		 * Two pre-rendered states of one caption; render picks one by the focused flag.
		 */
		private Bitmap bitmapFocused;
		private Bitmap bitmapUnfocused; // サイズ拡張は実行しない
		private Canvas canvasFocused;
		private Canvas canvasUnfocused;
		private Paint textPaint;// オーバーレイ文字
		private Paint textPaint2;// アンダーレイ文字（影）
		private String caption; // キャプション
		private boolean enabled;
		private boolean focused;
		/**
		 * Builds one menu item: the image sheet holds three equal bands, two bands are copied into
		 * fresh bitmaps with the caption drawn on each, and the sheet is then recycled.
		 */
		private SelectCaptionImage(Context   _context, // コンテキスト
								   int       _x,       // 表示基準X（通常0）
								   int       _top,      // 表示基準Y
								   String    _caption, // キャプション
								   boolean   _enabled, // 有効フラグ
								   boolean   _disablePicture) {// trueでselect2画像を使用
			context    = _context;
			caption    = _caption;
			x = _x;
			top = _top;
			enabled = _enabled;
			focused = false;
			
			// 選択肢画像のコピー処理
			Bitmap orgbitmap; 
			String filename = !_disablePicture ? "select" : "select2";
			orgbitmap = ((Avg)context).tStorageBeta.loadImage(filename);
			int w = orgbitmap.getWidth();
			// Each band is one third of the sheet height, e.g. a 300 px sheet gives bands of 100
			// px.
			int h = orgbitmap.getHeight() / 3;
			bitmapUnfocused = Bitmap.createBitmap(w, h, 
					Bitmap.Config.ARGB_8888);
			bitmapFocused = Bitmap.createBitmap(w, h, 
					Bitmap.Config.ARGB_8888);
			canvasUnfocused = new Canvas(bitmapUnfocused);
			canvasFocused = new Canvas(bitmapFocused);
			// Enabled items use band 0 (y 0 to 100 in the example) unfocused and band 1 (y 100 to
			// 200) focused; disabled items use band 2 (y 200 to 300) for both states.
			canvasUnfocused.drawBitmap(orgbitmap, new Rect(0, 0 + (_enabled ? 0 : h * 2), w, h + (_enabled ? 0 : h * 2)), 
					new Rect(0, 0, w, h), null); 
			canvasFocused.drawBitmap(orgbitmap, new Rect(0, 0 + (_enabled ? h : h * 2), w, h + (_enabled ? h : h * 2)), 
					new Rect(0, 0, w, h), null);
			orgbitmap.recycle();
			orgbitmap = null;
			// Left edge in unscaled canvas coordinates, centred on canvasWidth plus x; checkPos
			// tests against it.
			left = (((Avg)context).tScreenStatus.canvasWidth - bitmapUnfocused.getWidth()) / 2 + x;
			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setTextSize(FontSize);
			textPaint.setTypeface(((Avg)context).typeface);
			// textPaint2
			textPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG); // コンストラクタ引数
			textPaint2.setTextSize(FontSize);
			textPaint2.setColor(FontShadowColor);
			textPaint2.setAntiAlias(true);
			textPaint2.setStrokeWidth(4);
			textPaint2.setAlpha(204);
			textPaint2.setTypeface(((Avg)context).typeface);
			textPaint2.setStyle(Paint.Style.STROKE);
			// キャプション描画
			Paint.FontMetrics fm = textPaint.getFontMetrics();
			int sx = (int)(w - textPaint.measureText(_caption)) / 2;
			// ascent is negative, so subtracting half of descent plus ascent puts the middle of
			// the glyph box on the band's middle.
			int sy = h / 2 - (int)((fm.descent + fm.ascent) / 2);
			textPaint.setColor(_enabled ? EnabledFontColor: DisabledFontColor);
			// The stroked shadow is drawn before the fill so the outline sits under the caption.
			canvasUnfocused.drawText(_caption, 0, _caption.length(), sx, sy, textPaint2);
			canvasUnfocused.drawText(_caption, 0, _caption.length(), sx, sy, textPaint);
			canvasFocused.drawText(_caption, 0, _caption.length(), sx, sy, textPaint2);
			canvasFocused.drawText(_caption, 0, _caption.length(), sx, sy, textPaint);
		}
	
		/**
		 * A new drawable is wrapped around the bitmap on each call; size and top are scaled by
		 * magnification and the item is centred in the surface width, e.g. top 165 at
		 * magnification 2 lands 330 px below the screen top.
		 */
		private void render(Context _context, Canvas canvas) {
			Bitmap bitmap;
			if (focused) bitmap = bitmapFocused;
			else bitmap = bitmapUnfocused;
			BitmapDrawable imgDrawable = new BitmapDrawable(_context.getResources(), bitmap);
			imgDrawable.setAntiAlias(true);
			int w = (int)(bitmap.getWidth() * ((Avg)_context).tScreenStatus.magnification); // スケーリング対応
			int h = (int)(bitmap.getHeight() * ((Avg)_context).tScreenStatus.magnification);
			int dx = ((Avg)_context).tScreenStatus.left + (((Avg)_context).tScreenStatus.surfaceWidth - w) / 2 + x; // x方向はセンタリング
			int dy = ((Avg)_context).tScreenStatus.top + (int)(top * ((Avg)_context).tScreenStatus.magnification);
			imgDrawable.setBounds(dx, dy, dx + w, dy + h);
			imgDrawable.draw(canvas);
		}
		// 当たり判定メソッド
		private boolean checkPos(int cx, int cy) {
			// Disabled items never report a hit, so they can never take focus or be chosen.
			if (!enabled) return false; // 使用不可は終了
			// Bounds are half-open: a point at exactly left plus width lies outside.
			if ((cx < left) || (cx >= left + canvasUnfocused.getWidth())) return false;
			if ((cy < top) || (cy >= top + canvasUnfocused.getHeight())) return false;
			return true;
		}
		// Getter/Setter群
		private boolean getEnabled() { return enabled; }
		private boolean getFocused() { return focused; }
		private void setEnabled(boolean _enabled) { enabled = _enabled; }
		private void setFocused(boolean _focused) { focused = _focused;	}
	}
}

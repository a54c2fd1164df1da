/*
 * Scrolls loaded text lines up the screen as a staff roll. start loads the file, drops a leading
 * ";non encode" line, resets the counter and switches the phase to PStaffRollTick. Each tick sets
 * the scroll counter from elapsed time; once the duration passes the roll waits 15 seconds, then
 * returns to PScriptStart. A long press ends it in any mode, and the centre key ends it during the
 * wait. render draws each visible line with an optional stroked shadow.
 */
package jp.garrerix.oshilove;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.util.List;

public class TStaffRoll {
	private List<String> list; // スタッフロールリスト
	
	private int pitch = 30; // 行間(px)
	private int fontPitch = 24; // 行高さ(px)
	private int fontColor = 0xFFFFFFFF; // 文字色
	private int shadowColor = 0xFF000000; // 影の色
	@SuppressWarnings("unused")
	private int bgColor = 0xFF000000; // 背景色
	private int fontSize = 20;
	private int count; // カウンタ
	private int countMax; // カウント最大値
	private long startTime; // システム時間基準
	private long endTime;
	private int mode;
	private final int modeHide = 0;
	private final int modeTick = 1;
	private final int modeWait = 2; // 15秒待機
	private Context context;
	
	public TStaffRoll(Context _context) {
		context = _context;
		mode = modeHide;
	}
	public void start(int _fontcolor, int _shadowcolor, int _duration, String _filename) {
		list = ((Avg)context).tStorageBeta.loadText(_filename);
		// On a failed load the roll stays hidden and setInitScriptTick is called instead of
		// changing phase.
		if (list == null) { 
			((Avg)context).setInitScriptTick(); // リスト取得の失敗は無視
			return;
		}
		// 強制エンコードキーワードを削除する処理
		if (list.get(0).matches(";non encode.*")) {
			list.remove(0);
		}
		((Avg)context).tKey.clear();
		((Avg)context).tKey.clearKeyCode();
		count = 0;
		// Total scroll distance, e.g. 50 lines at pitch 30 give 1500 px.
		countMax = list.size() * pitch;
		mode = modeTick;
		startTime = SystemClock.uptimeMillis();
		// _duration is the scroll duration in ms; 0 shows the end of the scroll at once.
		endTime = startTime + _duration;
		fontColor = _fontcolor;
		shadowColor = _shadowcolor;
		((Avg)context).setPhase(TStatus.PStaffRollTick);
		return;
	}
	public void tick(TKey key) {
		if (mode == modeHide) return;
		long systime = SystemClock.uptimeMillis();
		if ((mode == modeWait) && (systime >= (endTime + 15000))) {
			key.clear();
			key.clearKeyCode();
			mode = modeHide;
			((Avg)context).setPhase(TStatus.PScriptStart); // スクリプト再開
		}
		int action = key.getStatus();
		// S_LongPress ends the roll at once, in any mode.
		if (action == TKey.S_LongPress) {
			key.clear();
			key.clearKeyCode();
			mode = modeHide; // 中止時は消去
			((Avg)context).setPhase(TStatus.PScriptStart);
			return;
		}		
		if (mode == modeTick) { // スクロールはタイマーベース
			// Counter is the elapsed share of the distance, e.g. 2500 of 10000 ms over 1500 px
			// gives 375.
			count = (endTime == startTime) ? countMax : Math.round(countMax * (systime - startTime) / (endTime - startTime));
			if (systime >= endTime) {
				mode = modeWait; // 終了後は待機
			}
			((Avg)context).tCanvasDelta.invalidate();
			return;
		}
		if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
			key.clear();
			key.clearKeyCode();
			mode = modeHide;
			((Avg)context).setPhase(TStatus.PScriptStart);
		}
		return;
	}
	/**
	 * Returns false when hidden, so the caller knows nothing was drawn.
	 */
	public boolean render(Canvas canvas) {
		if ((mode == modeTick) || (mode == modeWait)) {
		} else {
			return false;
		}
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(fontSize);
		textPaint.setColor(fontColor);
		textPaint.setTypeface(((Avg)context).typeface);
		textPaint.setAntiAlias(true);
		Paint textPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint2.setTextSize(fontSize);
		textPaint2.setColor(shadowColor);
		textPaint2.setAntiAlias(true);
		textPaint2.setStrokeWidth(3);
		textPaint2.setAlpha(255);
		textPaint2.setTypeface(((Avg)context).typeface);
		textPaint2.setStyle(Paint.Style.STROKE);
		for (int i = 0; i < list.size(); i++) { // スタッフロール文字描画
			// Line i starts 30 × i px below the canvas bottom and rises with the counter.
			int y = ((Avg)context).tScreenStatus.canvasHeight - count + (pitch * i);
			if (y >= 0 - fontPitch) {
				// Later lines sit lower, so the loop stops at the first line below the canvas.
				if (y >= ((Avg)context).tScreenStatus.canvasHeight + fontPitch) break;
				String text = list.get(i);
				int sx = (((Avg)context).tScreenStatus.canvasWidth - (int)textPaint.measureText(text)) / 2;
				if (shadowColor != Color.TRANSPARENT) {
					// アンダーレイ文字（影用）
					canvas.drawText(text, 0, text.length(), sx, y, textPaint2);
				}
				// オーバーレイ文字
				canvas.drawText(text, 0, text.length(), sx, y, textPaint);
			}
		}
		return true;
	}
	public void hide() {
		mode = modeHide;
		return;
	}
	public void destroy() {
		return;
	}
}

/*
 * Shows and drives the message windows of a script-driven text display. Windows are kept by
 * integer id, and each is built from a window type read from the "meswin" text resource. Script
 * calls act on the current window id to set or append text, move the text cursor, break lines and
 * show the click-wait mark. tick() moves fades and per-character drawing forward by elapsed
 * wall-clock time, and also handles skip and auto modes. Each Window owns a message view, a name
 * view and a wait-mark view, and MText draws characters one at a time into a bitmap while reading
 * bracketed commands. Save data writes every window's command history with the current window
 * last, and setSaveData replays it.
 */
package jp.garrerix.oshilove;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * メッセージウィンドウ関連処理。
 */
class TMessageBeta extends FrameLayout {
	// 参照
	private Avg avg;
	
	//
	private boolean _vert = false;	// 縦書き状態。
	private ImageView _faceImage = null;
	/**
	 * Built only by setParentView when a parent is found. setUserHide and renderMessageView use it
	 * directly, so setParentView must already have run with a non-null parent.
	 */
	private FrameLayout _faceView = null;
	
	// ----- データ -----
	
	/** メッセージウィンドウマップ */
	private final SparseArray<Window> window;
	
	/** ウィンドウタイプマップ */
	private final SparseArray<WindowType> windowType;

	/** 現在のウィンドウID */
	private int currentWindowId;

	/** 自動表示時の無操作計測用変数 */
	private long autoTime;

	/** 前回のティック時のシステム時刻。 */
	private long lastTime;
	
	// =====
	
	TMessageBeta(Context context) {
		super(context);

		// The context must be the Avg activity, because the cast throws otherwise and all shared
		// state (storage, screen status, flags, script) is reached through avg.
		avg = (Avg)context;
		
		// ウィンドウ関連
		window = new SparseArray<>();
		windowType = new SparseArray<>();
		
		// type holds the id from the latest ":n" header line. Parameter lines that come before any
		// header go to type 0, which then has to be present in windowType, or get() returns null.
		int type = 0;
		// meswin format: blank lines and lines starting with ';' are skipped, ":n" starts type n,
		// and "key:value" lines fill in that type. For example ":1" followed by "message:..." sets
		// type 1's message settings.
		for (String s : avg.tStorageBeta.loadText("meswin")) {
			if (s.isEmpty() || s.charAt(0) == ';')
				continue;
			if (s.charAt(0) == ':') {
				// ウィンドウタイプID
				type = Integer.parseInt(s.substring(1).trim());
				windowType.put(type, new WindowType(type));
			} else {
				// Only p[1] is passed on, so the value ends at any further colon on the line.
				String p[] = s.split(":");
				String param = p[0].trim();
				// Keys other than message, name and wait are ignored.
				if ("message".equals(param))
					windowType.get(type).setMessage(p[1]);
				else if ("name".equals(param))
					windowType.get(type).setName(p[1]);
				else if ("wait".equals(param))
					windowType.get(type).setWait(p[1]);
			}
		}
		// デフォルトのウィンドウを作成
		createWindow(0, 0);
		
		// ティック開始
		lastTime = System.currentTimeMillis();
	}

	/**
	 * 親を設定します。
	 * @param parent 親
	 */
	public void setParentView(FrameLayout parent) {
		// A null parent falls back to the activity's frame layout. If that is null as well,
		// nothing is attached and _faceView stays null.
		if (parent == null) {
			parent = avg.frameLayout;
		}
		
		if (parent != null) {
			// The message layer fills the whole parent. Each window places its own views by
			// margins inside it.
			parent.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
			// The face layer is added after this view, so the FrameLayout draws it above the
			// message windows.
			_faceView = new FrameLayout(avg);
			// Sized to the canvas size times magnification and offset by the screen's left/top, so
			// face coordinates share the same origin as the game canvas.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getM(avg.tScreenStatus.canvasWidth), getM(avg.tScreenStatus.canvasHeight), Gravity.NO_GRAVITY);
			layoutParams.leftMargin = avg.tScreenStatus.left;
			layoutParams.topMargin = avg.tScreenStatus.top;
			parent.addView(_faceView, layoutParams);
		}
	}
	
	/**
	 * 全メッセージウィンドウを破棄して、デフォルトのウィンドウを作り直します。
	 */
	void initialize() {
		// 全メッセージウィンドウを破棄
		for (int i = 0; i < window.size(); i++) {
			int id = window.keyAt(i);
			Window win = window.get(id);
			// remove() detaches the window's message, name and wait views from this layout.
			win.remove();
		}
		// The map is cleared only after the loop, because removing entries during index iteration
		// would shift keyAt positions.
		window.clear();
		//
		createWindow(0, 0);
	}
	
	/**
	 * メッセージウィンドウを作成して、現在のウィンドウ対象にします。
	 * @param windowId ウィンドウID
	 * @param windowType ウィンドウタイプ
	 * @return 作成したウィンドウ
	 */
	Window createWindow(int windowId, int windowType) {
		// Creating a window through this overload also makes it the current target for later text
		// calls.
		return createWindow(windowId, windowType, true);
	}
	
	/**
	 * メッセージウィンドウを作成します。
	 * @param windowId ウィンドウID
	 * @param windowType ウィンドウタイプ
	 * @param actionCurrent 現在のウィンドウ対象にするなら true
	 * @return 作成したウィンドウ
	 */
	Window createWindow(int windowId, int windowType, boolean actionCurrent) {
		// 既存のメッセージの履歴を無効にする
		for (int i = 0; i < window.size(); i++) {
			int id = window.keyAt(i);
			Window win = window.get(id);
			// Every existing window drops its text history before a window is created, even when
			// windowId already exists and is only reused.
			win.viewMes.mText.text.clearHistory();
		}
		
		//
		Window win = null;
		// An existing id is returned unchanged and keeps its old type even if a different
		// windowType is passed. A new window needs windowType to be defined in meswin, or a null
		// type reaches the Window constructor.
		int index = window.indexOfKey(windowId);
		if (index < 0) {
			// this.windowType names the type map field, because the parameter has the same name
			// and shadows it.
			win = new Window(avg, this, this.windowType.get(windowType));
			window.put(windowId, win);
		} else {
			win = window.get(windowId);
		}
		
		// setSaveData passes false here so that replaying saved windows does not move the current
		// id away from the restored one.
		if (actionCurrent)
			setCurrentWindowId(windowId);
		
		return win;
	}
	
	/**
	 * カレントウィンドウを設定
	 */
	void setCurrentWindowId(int windowId) {
		// Negative ids are ignored and the current id is kept. An id with no window is still
		// accepted, and later per-window calls then do nothing.
		if (windowId >= 0)
			currentWindowId = windowId;
	}
	/**
	 * カレントウィンドウ取得
	 * @return
	 */
	int getCurrentWindowId() {
		return currentWindowId;
	}
	
	/**
	 * カレントウィンドウを表示します。
	 * @param showTime 非表示状態からの表示時間
	 * @return 表示のアニメーション有効
	 */
	boolean showWindow(int showTime) {
		// With no window for the current id this returns false, meaning no fade was started.
		Window win = window.get(currentWindowId);
		if (win != null)
			return win.show(showTime);
		return false;
	}
	
	/**
	 * ウィンドウを表示します。
	 * @param windowId ウィンドウID
	 * @param showTime 非表示状態からの表示時間
	 */
	boolean showWindow(int windowId, int showTime) {
		// The id becomes current even when no window exists for it, so the next calls target it
		// too.
		setCurrentWindowId(windowId);
		return showWindow(showTime);
	}
	
	/**
	 * カレントウィンドウを非表示にします。
	 * @param hideTime 表示状態からの非表示時間
	 * @return 表示のアニメーション有効
	 */
	boolean hideWindow(int hideTime) {
		Window win = window.get(currentWindowId);
		if (win != null)
			return win.hide(hideTime);
		return false;
	}
	
	/**
	 * ウィンドウを非表示にします。
	 * @param windowId ウィンドウID
	 * @param hideTime 表示状態からの非表示時間
	 */
	boolean hideWindow(int windowId, int hideTime) {
		setCurrentWindowId(windowId);
		return hideWindow(hideTime);
	}
	
	/**
	 * すべてのウィンドウを非表示にします。
	 * @param hideTime 表示状態からの非表示時間
	 */
	void hideWindowAll(int hideTime) {
		// Only visible windows are hidden. hide() on a hidden window would reset its mode and
		// alpha to the fully hidden state.
		for (int i = 0; i < window.size(); i++) {
			int id = window.keyAt(i);
			Window win = window.get(id);
			if (win.visible)
				win.hide(hideTime);
		}
	}
	
	/**
	 * 相対位置を設定します。
	 * @param x x 座標
	 * @param y y 座標
	 */
	void setXY(int x, int y) {
		// getLayoutParams is non-null only after setParentView has added this view. The cast needs
		// FrameLayout parameters, as set there.
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)getLayoutParams();
		layoutParams.leftMargin = x;
		layoutParams.topMargin = y;
		layoutParams.gravity = Gravity.NO_GRAVITY;
		setLayoutParams(layoutParams);
	}
	
	/**
	 * 全メッセージウィンドウのいずれかがすでに表示されているなら true
	 */
	boolean isShow() {
		for (int i = 0; i < window.size(); i++) {
			int id = window.keyAt(i);
			Window win = window.get(id);
			if (win.visible)
				return true;
		}
		return false;
	}
	
	/**
	 * ユーザーから見えない状態にするなら true
	 */
	void setUserHide(boolean hideFlag) {
		// Uses INVISIBLE rather than GONE, so layout sizes stay in place while the user hides the
		// text.
		_faceView.setVisibility(hideFlag ? View.INVISIBLE : View.VISIBLE);
		setVisibility(!hideFlag ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * メッセージの履歴をクリアします。
	 */
	void clearHistory() {
		for (int i = 0; i < window.size(); i++) {
			int id = window.keyAt(i);
			Window win = window.get(id);
			win.viewMes.mText.text.clearHistory();
		}
	}
	
	/**
	 * テキストを設定します。
	 * @param text 文字列
	 * @param wait 末尾にウェイトありなら true、無いなら false
	 */
	void setText(String text, boolean wait) {
		// Clears the saved wait flag of every window's history first, so only the newest text can
		// save a pending wait.
		Window win = window.get(currentWindowId);
		if (win != null) {
			clearWait();
			// add=false lets the window parse a leading 【name】 block and replace the name plate.
			win.setText(text, wait, false);
		}
	}
	
	/**
	 * テキストを設定します。
	 * @param windowId ウィンドウID
	 * @param textBuffer 文字列
	 * @param wait true ウェイトあり、false ウェイトなし
	 */
	void setText(int windowId, String textBuffer, boolean wait) {
		setCurrentWindowId(windowId);
		setText(textBuffer, wait);
	}

	/**
	 * テキストを追加します。
	 * @param text テキスト
	 * @param wait ウェイトありなら true
	 */
	void addText(String text, boolean wait) {
		// Unlike setText, pending waits in the history are kept, and the name plate is left as it
		// is.
		Window win = window.get(currentWindowId);
		if (win != null)
			win.setText(text, wait, true);
	}
	
	/**
	 * テキストを追加します。
	 * @param windowId ウィンドウID
	 * @param textBuffer テキスト
	 * @param wait ウェイトありなら true
	 */
	void addText(int windowId, String textBuffer, boolean wait) {
		setCurrentWindowId(windowId);
		addText(textBuffer, wait);
	}
	
	/**
	 * すべてのウィンドウのウェイトを解除します。
	 */
	void clearWait() {
		for (int i = 0; i < window.size(); i++) {
			int id = window.keyAt(i);
			Window win = window.get(id);
			win.clearWait();
		}
	}
	
	/**
	 * テキストサイズを設定する。
	 * @param size サイズ。０なら標準状態に。
	 */
	void setTextSize(int size) {
		Window win = window.get(currentWindowId);
		if (win != null)
			win.setTextSize(size);
	}
	
	/**
	 * ルビのテキストサイズを設定します。
	 * @param size サイズ。０なら標準状態に。
	 */
	void setRubyTextSize(int size) {
		Window win = window.get(currentWindowId);
		if (win != null)
			win.setRubyTextSize(size);
	}
	
	/**
	 * テキスト文字位置を設定します。
	 * @param x テキストｘ座標
	 * @param y テキストｙ座標
	 */
	void locate(int x, int y) {
		// Integer coordinates widen to float, and the window scales them by canvasScale in MText.
		Window win = window.get(currentWindowId); 
		if (win != null)
			win.locate(x, y);
	}
	
	/**
	 * テキスト文字位置を設定します。
	 * @param windowId ウィンドウID
	 * @param x テキストｘ座標
	 * @param y テキストｙ座標
	 */
	void locate(int windowId, int x, int y) {
		setCurrentWindowId(windowId);
		locate(x, y);
	}
	
	/**
	 * テキストｘ文字位置を設定します。
	 * @param x テキストｘ座標
	 */
	void locatex(int x) {
		Window win = window.get(currentWindowId);
		if (win != null)
			win.locatex(x);
	}
	
	/**
	 * テキストｘ文字位置を設定します。
	 * @param windowId ウィンドウID
	 * @param x テキストｘ座標
	 */
	void locatex(int windowId, int x) {
		setCurrentWindowId(windowId);
		locatex(x);
	}

	/**
	 * テキストｙ文字位置を設定します。
	 * @param y テキストｙ座標
	 */
	void locatey(int y) {
		Window win = window.get(currentWindowId);
		if (win != null)
			win.locatey(y);
	}
	
	/**
	 * テキストｙ文字位置を設定します。
	 * @param windowId ウィンドウID
	 * @param y テキストｙ座標
	 */
	void locatey(int windowId, int y) {
		setCurrentWindowId(windowId);
		locatey(y);
	}
	
	/**
	 * テキスト改行します。([r]命令用処理)
	 */
	void cr() {
		Window win = window.get(currentWindowId);
		if (win != null)
			win.cr();
	}
	
	/**
	 * テキスト改行します。([r]命令用処理)
	 * @param windowId ウィンドウID
	 */
	void cr(int windowId) {
		setCurrentWindowId(windowId);
		cr();
	}
	
	
	/**
	 * メッセージ末尾を「改行待ち表示」状態にします。
	 * 文字表示中なら表示完了後にウェイトを表示します。
	 */
	void setWait() {
		// While characters are still being drawn, the wait is deferred: MText shows the mark when
		// it reaches the end. Otherwise the mark appears at once.
		Window win = window.get(currentWindowId);
		if (win != null) {
			if (win.viewMes.mText.isBusy())
				win.viewMes.mText.setWait(true);
			else
				win.viewWait.setVisible(true);
		}
	}
	
	/**
	 * メッセージ処理を進めます。(主に文字表示時間の加算)
	 */
	void tick() {
		// 前回ティック時と時間差をとる
		long time = System.currentTimeMillis();
		// elapsed is measured from the previous tick, or from construction for the first tick. It
		// drives fades, text speed, wait-mark frames and the auto timer.
		int elapsed = (int)(time - lastTime);
		lastTime = time;

		// wait stays 1 unless some auto-waiting window has not yet reached its threshold. Only
		// then does autoTime keep growing across ticks.
		int wait = 1;
		for (int i = 0; i < window.size(); i++) {
			int id = window.keyAt(i);
			Window win = window.get(id);

			// In skip mode all fades and text are finished at once, voice and the wait mark are
			// cleared, and the script's wait is released every tick.
			if (avg.isSkip()) {
				// <SKIP>
				if (win.isAnimation())
					win.tick(0, 0);
				// In skip mode, tick(0, 0) ends any show fade at once, and flash draws the rest of
				// the text in the same tick.
				if (win.viewMes.mText.isBusy()) {
					win.tick(0, 0);
					win.flash();
					// ボイスが鳴っていたら止める。
					avg.localdata.script.setVoice(null);
				}
				// The wait mark is hidden and the script wait is released on every skip tick, even
				// for windows that had nothing pending.
				win.viewWait.setVisible(false);
				// 待ち状態を解除
				avg.tScript.mesWait = false;
			} else {
				// Normal mode passes real elapsed milliseconds and the user's message speed, used
				// when the text has no delay command of its own.
				win.tick(elapsed, avg.globaldata.environment.getMessageSpeed());
			}

			// 自動表示処理

			if (avg.isAuto() && win.viewWait.visible) {
				// 待ち表示状態であるなら(改行or決定待ち状態)
				
				// メッセージボイスが鳴っていないこと、またはデバッガー実行中
				if (!avg.tmediaplayer.isPlayingVoice() || avg.tDebug != null) {
					// The threshold is getAutoSpeed() * 30 ms. With speed 20 it is 600 ms:
					// autoTime 580 plus elapsed 30 gives 610, so the page advances. With autoTime
					// 500 it does not, and wait becomes 0.
					if (autoTime + elapsed >= avg.globaldata.environment.getAutoSpeed() * 30) {
						// ウェイトマークを非表示に
						win.viewWait.setVisible(false);
						// 再生中のボイスを停止します。
						avg.localdata.script.setVoice(null);

						avg.tScript.flashDelay();
					} else {
						// Keeps the auto timer running for the next tick instead of resetting it.
						wait = 0;
					}
				}
			}
		}
		
		// 自動測定
		if (wait == 1) {
			// Reset happens both when no window is auto-waiting and when a window just passed its
			// threshold, so the next wait starts timing from zero.
			autoTime = 0;
		} else {
			autoTime += elapsed;
		}
		
		// Called once per tick after all windows are done, in addition to the per-window skip
		// handling above.
		if (avg.isSkip()) {
			// <SKIP>
			avg.tScript.flashDelay();
		}
	}
	
	/**
	 * 表示中のいずれかのメッセージウィンドウで、ウィンドウアニメ、文字の表示アニメ、
	 * ウェイト表示のいずれかが行われているなら true を返します。
	 */
	boolean isBusy() {
		for (int i = 0; i < window.size(); i++) {
			int id = window.keyAt(i);
			Window win = window.get(id);
			if (win.visible) {
				// Only visible windows count. A window fading out has visible false already, so it
				// does not keep isBusy true.
				boolean b = win.isAnimation();	// メッセージウィンドウアニメ
				b |= win.viewMes.mText.isBusy();	// メッセージ文字アニメ
				b |= win.viewWait.visible;		// ウェイトアニメ
				if (b)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * いずれかのウィンドウでウェイト表示中なら true
	 */
	boolean isWait() {
		for (int i = 0; i < window.size(); i++) {
			int id = window.keyAt(i);
			Window win = window.get(id);
			if (win.visible) {
				// Checks the wait mark's own visible flag, not the view's visibility.
				if (win.viewWait.visible)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * 文字をすべて表示させます。
	 */
	void flash() {
		for (int i = 0; i < window.size(); i++) {
			int id = window.keyAt(i);
			// Each window either finishes its text or, when already finished, hides its wait mark.
			// One call therefore acts as the first or second half of a click.
			window.get(id).flash();
		}
	}
	
	/**
	 * セーブデータ保存
	 * @return (first) ウィンドウ状態、(second) カレントウィンドウの保存データの第二要素
	 */
	Pair<String, String> getSaveData() {
		// Output is newline-separated "key:value" lines, for example "currentWindowId:0", then per
		// window "windowId:1", "typeId:2", "visible:true", "textSize:24", "rubySize:12", followed
		// by its "data:" history lines.
		String result = "";
		
		// currentWindowId
		result += "currentWindowId:" + currentWindowId + "\n";
		
		for (int i = 0; i < window.size(); i++) {
			int id = window.keyAt(i);
			// The current window is skipped here and written last. setSaveData turns the history
			// flag back on when it reaches that window's id, so no other window may follow it.
			if (id == currentWindowId)
				continue;
			
			Window win = window.get(id);
			Pair<String, String> win_p = win.getSaveData();
			result += "windowId:" + id + "\n";
			result += "typeId:" + win.windowType.typeId + "\n";
			result += "visible:" + win.visible + "\n";
			result += "textSize:" + win.getTextSize() + "\n";
			result += "rubySize:" + win.getRubyTextSize() + "\n";
			result += win_p.first;	// 履歴
		}
		
		// 最後はcurrentWindowId
		Window win = window.get(currentWindowId);
		// A window must exist for currentWindowId, because win is used without a null check.
		Pair<String, String> win_p = win.getSaveData();
		result += "windowId:" + currentWindowId + "\n";
		result += "typeId:" + win.windowType.typeId + "\n";
		result += "visible:" + win.visible + "\n";
		result += "textSize:" + win.getTextSize() + "\n";
		result += "rubySize:" + win.getRubyTextSize() + "\n";
		result += win_p.first;	// 履歴
		
		// second is "" when the current window is visible and null when it is hidden, as returned
		// by Window.getSaveData.
		return new Pair<>(result, win_p.second);
	}
	
	/**
	 * セーブデータを設定します。
	 */
	void setSaveData(String dataBuffer) {
		// 履歴無効化
		int flag = avg.localdata.flags.getLocalFlagInt("$historydisabled");
		// History stays disabled while other windows' text is replayed. The saved value in flag is
		// put back only for the current window.
		avg.localdata.flags.setLocalFlag("$historydisabled", "1");
		
		// 上位データ
		Window win = null;
		// 指定ウィンドウの処理
		int windowId = 0;
		// Each line is split at its first colon only, so saved text may contain further colons.
		String[] p = dataBuffer.split("\n");
		for (String s : p) {
			int i = s.indexOf(':');
			if (i >= 0) {
				String param = s.substring(0, i);
				String value = s.substring(i + 1);
				if ("currentWindowId".equals(param)) {
					// Assigned directly, bypassing setCurrentWindowId, so every later windowId
					// line is compared against the restored value.
					currentWindowId = Integer.parseInt(value);
					
				} else if ("windowId".equals(param)) {
					windowId = Integer.parseInt(value);
					// Each new window section drops all text histories before the replay starts.
					clearHistory();
					// カレントウィンドウのみ履歴設定を戻す
					if (windowId == currentWindowId)
						avg.localdata.flags.setLocalFlag("$historydisabled", String.valueOf(flag));
					
				} else if ("typeId".equals(param)) {
					// typeId must follow windowId. It creates or reuses that window without
					// changing the current id and becomes the target of the following lines.
					win = createWindow(windowId, Integer.parseInt(value), false);
					
				} else if ("visible".equals(param)) {
					// Only "true" acts, with a 250 ms fade. "false" leaves a reused window's
					// display state as it is.
					if ("true".equals(value)) {
						if (win == null) {
							continue;
						}
						win.show(250);
					}
					
				} else if ("textSize".equals(param)) {
					// textSize and rubySize lines need a preceding typeId line to have set win.
					win.setTextSize(Integer.parseInt(value));
					
				} else if ("rubySize".equals(param)) {
					win.setRubyTextSize(Integer.parseInt(value));
					
				} else if ("data".equals(param)) {
					// A data line has the form "data:kind,rest". Lines without a comma after the
					// kind are skipped.
					i = value.indexOf(',');
					if (i < 0)
						continue;
					String param2 = value.substring(0, i);
					String value2 = value.substring(i + 1);
					if ("text".equals(param2)) {
						if (win != null) {
							// rest is "wait,text". The first comma splits it, so the text itself
							// may contain commas.
							i = value2.indexOf(',');
							if (i < 0)
								continue;
							
							// Text replayed into a non-current window is marked so the log does
							// not take it as a new message.
							if (windowId != currentWindowId)
								// 履歴無効
								avg.tlog.disabledLastMessage = true;
							String wait = value2.substring(0, i);
							// %0A is decoded before %25, the reverse of the encoding order in
							// getSaveData. For example "50%25%0A" becomes "50%\n". Decoding %25
							// first would turn "%250A" into a newline.
							String text = value2.substring(i + 1).replace("%0A", "\n").replace("%25", "%");
							// win.setText appends the entry to the window's commandHistory again,
							// so a restored window can be saved again without change.
							win.setText(text, "true".equals(wait), false);
							// Replay draws the text at once instead of at reading speed, then
							// drops the per-text history it just built.
							win.flash();
							win.viewMes.mText.text.clearHistory();
							avg.tlog.disabledLastMessage = false;
							
						}
					} else if ("locate".equals(param2)) {
						if (win != null) {
							// locate entries are written with Locale.US, so the decimal point is
							// '.' and the only commas split x from y.
							String xy[] = value2.split(",");
							win.locate(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
						}
						
					} else if ("locatex".equals(param2)) {
						if (win != null)
							win.locatex(Float.parseFloat(value2));
						
					} else if ("locatey".equals(param2)) {
						if (win != null)
							win.locatey(Float.parseFloat(value2));
					}
				}
			}
		}
	}
	
	/**
	 * メッセージビュー部分の描画を行います。
	 * @param canvas 描画キャンバス
	 */
	public void renderMessageView(Canvas canvas) {
		// 通常メッセージのみ。
		if (isShow() == false)
			return;
		
		// メッセージウィンドウの描画
		this.setDrawingCacheEnabled(false);
		// Turning the cache off and on again drops the old cached bitmap, so getDrawingCache
		// renders the current state.
		this.setDrawingCacheEnabled(true);
		// getDrawingCache may return null, for example before layout. The window layer is then
		// skipped for this frame.
		Bitmap bitmap = getDrawingCache();
		if (bitmap != null) {
			// キャンバス描画
			int _messageXPos = (int)(avg.localdata.flags.getLocalFlagInt("$mesx") * avg.tScreenStatus.canvasScale * avg.tScreenStatus.magnification);
			Rect rc1 = new Rect(avg.tScreenStatus.left - _messageXPos, avg.tScreenStatus.top, avg.tScreenStatus.left - _messageXPos + avg.tScreenStatus.surfaceWidth, avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight);
			Rect rc2 = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
			// The source rectangle has surface size and the destination is the whole canvas, so
			// the layer is scaled to fit the canvas.
			canvas.drawBitmap(bitmap, rc1, rc2, null);
		}
		// 顔画像の描画
		_faceView.setDrawingCacheEnabled(false);	// prevent from internal cache which comes from previous frame
		_faceView.setDrawingCacheEnabled(true);	// in order to call layout
		Bitmap bitmap2 = _faceView.getDrawingCache();
		if (bitmap2 != null) {
			Rect rc1 = new Rect(0, 0, avg.tScreenStatus.surfaceWidth, avg.tScreenStatus.surfaceHeight);
			Rect rc2 = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
			canvas.drawBitmap(bitmap2, rc1, rc2, null);
			// The face cache bitmap is recycled straight after drawing, and the toggle above
			// builds a new one next frame.
			bitmap2.recycle();
		}
	}
	
	/**
	 * 表示倍率を掛けます。
	 */
	private int getM(int value) {
		// Magnification converts canvas pixels to view pixels. For example value 100 at
		// magnification 2 gives 200, truncated toward zero.
		return (int)(value * avg.tScreenStatus.magnification);
	}
	
	/**
	 * キャンバス倍率を掛けます。
	 */
	private int getS(int value) {
		// canvasScale converts script coordinates to canvas pixels.
		return (int)(value * avg.tScreenStatus.canvasScale);
	}
	private float getS(float value) {
		return value * avg.tScreenStatus.canvasScale;
	}
	
	private int getMS(int value) {
		// Both factors are applied before one truncation. For example value 100, magnification 2,
		// canvasScale 0.75 gives 150.
		return (int)(value * avg.tScreenStatus.magnification * avg.tScreenStatus.canvasScale);
	}
	
	/**
	 * 顔画像を表示します。
	 */
	void setFace(String faceFile, int x, int y) {
		// A null file removes the face and clears the recorded name.
		if (faceFile == null) {
			clearFace();
			
		} else if (!faceFile.equals(avg.localdata.script.getFaceFileName())) {
			clearFace();
			// The file and position are recorded before loading, so a missing file still leaves
			// its name in the script state.
			avg.localdata.script.setFaceFileName(faceFile);
			avg.localdata.script.setFaceX(x);
			avg.localdata.script.setFaceY(y);
			
			// Faces are loaded through the storage's "face" category rather than the
			// single-argument loadImage used for window images.
			Bitmap bitmap = avg.tStorageBeta.loadImage("face", faceFile);
			if (bitmap == null) {
				// A missing file shows a short toast and leaves no face image attached.
				Toast.makeText(avg, "file not found: " + faceFile, Toast.LENGTH_SHORT).show();
				return;
			} else {
				_faceImage = new ImageView(avg);
				_faceImage.setImageBitmap(bitmap);
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getM(bitmap.getWidth()), getM(bitmap.getHeight()));
				// Position is scaled by canvasScale and then magnification, with a truncation to
				// int after each step.
				layoutParams.leftMargin = getM(getS(x));
				layoutParams.topMargin = getM(getS(y));
				layoutParams.gravity = Gravity.NO_GRAVITY;
				// The face layer is given canvas-sized parameters again each time, matching
				// setParentView.
				FrameLayout.LayoutParams fl2 = new FrameLayout.LayoutParams(getM(avg.tScreenStatus.canvasWidth), getM(avg.tScreenStatus.canvasHeight), Gravity.NO_GRAVITY);
				fl2.leftMargin = avg.tScreenStatus.left;
				fl2.topMargin = avg.tScreenStatus.top;
				// Without a face layer the ImageView is created but never attached.
				if (_faceView != null) {
					_faceView.setLayoutParams(fl2);
					_faceView.addView(_faceImage, layoutParams);
					_faceView.invalidate();
				}
			}
		}
	}
	
	/**
	 * 顔画像を非表示にします。
	 */
	void clearFace() {
		// The recorded file name is cleared even when no image is currently shown.
		avg.localdata.script.setFaceFileName(null);
		if (_faceImage != null) {
			if (_faceView != null) {
				_faceView.removeView(_faceImage);
			}
			_faceImage.setImageBitmap(null);
			_faceImage = null;
			if (_faceView != null) {
				_faceView.invalidate();
			}
		}
	}

	// =====
	
	/** ウィンドウタイプマップに使う、種類の設定オブジェクト */
	private class WindowType {
		/**
		 * The ":n" id from meswin. Saved as typeId so a window can be recreated with the same
		 * type.
		 */
		final int typeId;
		final WTStatus mes;
		final WTStatus name;
		final WTWait wait;
		
		WindowType(int type) {
			mes = new WTStatus();
			name = new WTStatus();
			wait = new WTWait();
			this.typeId = type;
		}
		/**
		 * Deep copy: the three settings groups are copied rather than shared, so changes to a copy
		 * leave the source type unchanged.
		 */
		WindowType(WindowType windowType) {
			mes = new WTStatus(windowType.mes);
			name = new WTStatus(windowType.name);
			wait = new WTWait(windowType.wait);
			this.typeId = windowType.typeId;
		}
		
		/**
		 * Expects 17 comma-separated fields in the order noted per line. Too few fields throw
		 * ArrayIndexOutOfBoundsException. Colours use Long.decode and then cast to int, so
		 * "0xffffffff" (4294967295) becomes -1, an opaque ARGB value above the int range.
		 */
		private void setMessage(String s) {
			String p[] = s.split(",");
			/* 0 */ mes.x = Integer.parseInt(p[0].trim());
			/* 1 */ mes.y = Integer.parseInt(p[1].trim());
			/* 2 */ mes.file = p[2].trim();
			/* 3 */ mes.rect.origin.x = Integer.parseInt(p[3].trim());
			/* 4 */ mes.rect.origin.y = Integer.parseInt(p[4].trim());
			/* 5 */ mes.rect.size.w = Integer.parseInt(p[5].trim());
			/* 6 */ mes.rect.size.h = Integer.parseInt(p[6].trim());
			/* 7 */ mes.basex = Integer.parseInt(p[7].trim());
			/* 8 */ mes.basey = Integer.parseInt(p[8].trim());
			/* 9 */ mes.pitchx = Integer.parseInt(p[9].trim());
			/* 10 */ mes.pitchy = Integer.parseInt(p[10].trim());
			/* 11 */ mes.font.size = Float.parseFloat(p[11].trim());
			/* 12 */ mes.font.rubySize = Float.parseFloat(p[12].trim());
			/* 13 */ mes.font.color = (int)(long)Long.decode(p[13].trim());
			/* 14 */ mes.font.shadow = (int)(long)Long.decode(p[14].trim());
			/* 15 */ mes.font.border = (int)(long)Long.decode(p[15].trim());
			/* 16 */ mes.font.style = Integer.parseInt(p[16].trim());
			// The message area never uses name alignment or bracket handling.
			mes.isName = false;
		}

		/**
		 * 名前欄を設定します。
		 */
		void setName(String s) {
			// Same first 17 fields as setMessage, followed by alignment, a bracket flag and a
			// stretch flag, so 20 fields are needed. The two flags are true for any non-zero
			// integer.
			String p[] = s.split(",");
			/* 0 */ name.x = Integer.parseInt(p[0].trim());
			/* 1 */ name.y = Integer.parseInt(p[1].trim());
			/* 2 */ name.file = p[2].trim();
			/* 3 */ name.rect.origin.x = Integer.parseInt(p[3].trim());
			/* 4 */ name.rect.origin.y = Integer.parseInt(p[4].trim());
			/* 5 */ name.rect.size.w = Integer.parseInt(p[5].trim());
			/* 6 */ name.rect.size.h = Integer.parseInt(p[6].trim());
			/* 7 */ name.basex = Integer.parseInt(p[7].trim());
			/* 8 */ name.basey = Integer.parseInt(p[8].trim());
			/* 9 */ name.pitchx = Integer.parseInt(p[9].trim());
			/* 10 */ name.pitchy = Integer.parseInt(p[10].trim());
			/* 11 */ name.font.size = Float.parseFloat(p[11].trim());
			/* 12 */ name.font.rubySize = Float.parseFloat(p[12].trim());
			/* 13 */ name.font.color = (int)(long)Long.decode(p[13].trim());
			/* 14 */ name.font.shadow = (int)(long)Long.decode(p[14].trim());
			/* 15 */ name.font.border = (int)(long)Long.decode(p[15].trim());
			/* 16 */ name.font.style = Integer.parseInt(p[16].trim());
			/* 17 */ String align = p[17].trim();
			/* 18 */ name.enabledBrackets = Integer.parseInt(p[18].trim()) != 0;
			/* 19 */ name.enabledTransform = Integer.parseInt(p[19].trim()) != 0;
			name.isName = true;
			
			// Any value other than "left" or "right" centers the name.
			if ("left".equals(align))
				name.align = WTStatus.AlignLeft;
			else if ("right".equals(align))
				name.align = WTStatus.AlignRight;
			else
				name.align = WTStatus.AlignCenter;
		}
		
		/**
		 * クリックウェイトを設定します。
		 */
		void setWait(String s) {
			// Six fields: offset, image file, follow type, frame count and frame time in ms. The
			// count and time are later used as divisors, so both must be non-zero.
			String p[] = s.split(",");
			/* 0 */ wait.x = Integer.parseInt(p[0].trim());
			/* 1 */ wait.y = Integer.parseInt(p[1].trim());
			/* 2 */ wait.file = p[2].trim();
			/* 3 */ wait.type = Integer.parseInt(p[3].trim());
			/* 4 */ wait.cnt = Integer.parseInt(p[4].trim());
			/* 5 */ wait.time = Integer.parseInt(p[5].trim());
		}
	}

	/** 1つのタイプ値に対するウィンドウの設定値 */
	private class WTStatus {
		/**
		 * AlignCenter is 0, the int default, so a status built without setName centres its text.
		 */
		static final int AlignLeft = 1;
		static final int AlignCenter = 0;
		static final int AlignRight = 2;
		
		/** 背景画像ファイル名 */
		String file;
		/** 相対x座標位置 */
		int x;
		/** 相対y座標位置 */
		int y;
		/** テキスト表示領域 */
		final TRect rect;
		
		/** テキスト描画原点 */
		int basex, basey;
		/** 文字間隔 */
		int pitchx, pitchy;
		/** フォント設定 */
		final WTFont font;
		
		/** 名前欄の設定なら true、false で通常メッセージ */
		boolean isName;
		/** 文字寄せ設定 */
		int align;
		/** 【】ブラケット有効ならtrue。無効なら名前表示に【】がない。 */
		boolean enabledBrackets;
		/** 名前の幅に合わせて背景（"c"、"r" 画像）を伸縮するなら true */
		boolean enabledTransform;
		
		/**
		 * rect and font are created here, so setters can fill their fields directly.
		 */
		WTStatus() {
			rect = new TRect();
			font = new WTFont();
		}
		/** 複製 */
		private WTStatus(WTStatus status) {
			file = status.file;
			x = status.x;
			y = status.y;
			rect = new TRect(status.rect);
			basex = status.basex;
			basey = status.basey;
			pitchx = status.pitchx;
			pitchy = status.pitchy;
			isName = status.isName;
			align = status.align;
			enabledBrackets = status.enabledBrackets;
			enabledTransform = status.enabledTransform;
			font = new WTFont(status.font);
		}
		
	}
	
	
	/** 設定セットのうち、フォントに関するもの */
	private class WTFont {
		/**
		 * Bit flags combined in style. For example style 3 means shadow plus border, and 4 means
		 * italic.
		 */
		static final int Shadow	 = 0x01;
		static final int Border	 = 0x02;
		static final int Italic	 = 0x04;
		
		/** フォントサイズ */
		float size;
		/** ルビフォントサイズ */
		float rubySize;
		/** フォント色 */
		int color;
		/** シャドウ色 */
		int shadow;
		/** ボーダー色 */
		int border;
		/** スタイル
		 *  0x1 - シャドウ
		 *  0x2 - ボーダー
		 *  0x4 - イタリック
		 */
		int style;
		
		private WTFont() {
		}
		private WTFont(float size, float rubySize, int color, int shadow, int border, int style) {
			this.size = size;
			this.rubySize = rubySize;
			this.color = color;
			this.shadow = shadow;
			this.border = border;
			this.style = style;
		}
		/** 複製 */
		private WTFont(WTFont font) {
			// Copies values through clone, so the new font shares no state with the source.
			clone(font);
		}
		
		/** フォントデータ複製 */
		private void clone(WTFont font) {
			this.size = font.size;
			this.rubySize = font.rubySize;
			this.color = font.color;
			this.shadow = font.shadow;
			this.border = font.border;
			this.style = font.style;
		}
		
	}
	
	/** クリックウェイト用設定 */
	private class WTWait {
		/** 相対 x 位置 */
		int x;
		/** 相対ｙ位置 */
		int y;
		/** wait画像ファイル名 */
		String file;
		/** 種類。1 ならテキストの表示位置に追従する */
		int type;
		
		/** wait連続コマ数 */
		int cnt;
		/** アニメ間隔（ms）*/
		int time;
		/**
		 * Fields are filled later by WindowType.setWait.
		 */
		WTWait() {
		}
		
		/** 複製 */
		private WTWait(WTWait wait) {
			file = wait.file;
			x = wait.x;
			y = wait.y;
			type = wait.type;
			cnt = wait.cnt;
			time = wait.time;
		}
	}
	
	
	// -----
	
	/**
	 * Windowクラス
	 */
	private class Window {
		/**
		 * Fade state machine: show moves None or Tick to ToShow (or straight to Tick), tick ends
		 * ToShow in Tick and ToHide in None.
		 */
		static private final int ModeNone = 0;
		static private final int ModeToShow = 1;
		static private final int ModeTick = 2;
		static private final int ModeToHide = 3;

		private WindowType windowType;
		/**
		 * Set at once by show/hide, before any fade finishes. A fading-out window already reports
		 * false.
		 */
		boolean visible;

		/**
		 * The TMessageBeta layout that the message and name views add themselves to.
		 */
		final FrameLayout owner;
		final MView viewMes;
		final MView viewName;
		final WView viewWait;
		private final Avg avg;

		/** 切り替えアニメモード。ModeNone(0)で停止。
		 * Mode...の値をとる。 */
		private int mode;
		/** アニメ開始からの時間。 */
		private int elapsedTime;
		/**  hide/show 時の時間値 */
		private int modeTime;
		
		/** 各タイミングに呼びだされたコマンド値の記録 */
		private final List<String> commandHistory;
		
		/**
		 * The context must be the Avg activity. windowType has to be assigned before the views are
		 * built, because WView reads it through Window.this.
		 */
		private Window(Context context, FrameLayout owner, WindowType windowType) {
			this.avg = (Avg)context;
			this.owner = owner;
			this.windowType = windowType;
			
			// コマンド履歴
			commandHistory = new ArrayList<>();

			mode = ModeNone;
			
			// The message view has no extra offset. The name view is offset by the message area's
			// x and y, so name coordinates are relative to the message window.
			viewMes = new MView(avg, windowType.mes, 0, 0);
			viewName = new MView(avg, windowType.name, windowType.mes.x, windowType.mes.y);
			// Must be built after viewMes, because WView adds itself as a child of viewMes and
			// positions itself relative to viewMes's background.
			viewWait = new WView(avg, windowType.wait);
			viewWait.setXY(getS(windowType.wait.x), getS(windowType.wait.y));

			// The name plate stays hidden until tickName finds a name to draw.
			this.viewName.setVisibility(INVISIBLE);
			
			// A new window starts fully transparent with mode None and is not visible until show()
			// is called.
			this.setAlpha(0);
		}
		
		private void remove() {
			owner.removeView(viewMes);
			owner.removeView(viewName);
			owner.removeView(viewWait);
		}
		
		/**
		 * A null type keeps the current one. ImageBuffer reloads a background only when the file
		 * name differs.
		 */
		private void init(WindowType windowType) {
			if (windowType != null)
				this.windowType = windowType;
			viewMes.init();
			viewMes.image.loadImage(this.windowType.mes.file);
			viewName.image.loadImage(this.windowType.name.file);
			viewName.init();
			
			setAlpha(0);
			
			// Forgets the saved commands, so a later save starts from an empty history.
			commandHistory.clear();
		}
		
		/**
		 * ウィンドウを表示します。
		 * @param modeTime 非表示状態からの表示時間
		 * @return アニメーション有りなら true
		 */
		private boolean show(int modeTime) {
			boolean animate = false;
			// Fades only when a duration is given and the window was hidden. A window that is
			// already visible, or modeTime 0, jumps straight to full alpha.
			if (modeTime != 0 && !visible) {
				this.mode = ModeToShow;
				this.modeTime = modeTime;
				this.elapsedTime = 0;
				setAlpha(0);
				animate = true;
			} else {
				this.mode = ModeTick;
				setAlpha(255);
			}
			this.visible = true;
			
			// Only the message view is made visible. The name view keeps whatever visibility
			// tickName last set.
			viewMes.setVisibility(FrameLayout.VISIBLE);
			
			return animate;
		}
		
		/**
		 * ウィンドウを非表示にします。
		 * @param modeTime 表示状態からの表示時間
		 * @return アニメーション有りなら true
		 */
		private boolean hide(int modeTime) {
			boolean animate = false;
			// Fades out only if the window was visible and a time is given. Otherwise it becomes
			// transparent at once.
			if (visible && modeTime != 0) {
				this.mode = ModeToHide;
				animate = true;
			} else {
				this.mode = ModeNone;
				setAlpha(0);
			}
			this.visible = false;
			// Stored in both branches. In the immediate branch mode is None, so the value is not
			// used.
			this.modeTime = modeTime;
			elapsedTime = 0;
			return animate;
		}
		
		/**
		 * アルファ値を設定する(0-255)
		 * 背景は背景アルファとの積になります。
		 */
		private void setAlpha(int alpha) {
			// Backgrounds fade relative to bgAlpha while text fades relative to full opacity. For
			// example alpha 128 with bgAlpha 192 gives 192*128/255 = 96 in integer arithmetic.
			int a = viewMes.bgAlpha * alpha / 255;
			viewMes.bgView.setAlpha(a);
			viewMes.bgView.setAlpha(a);
			viewMes.textView.setAlpha(alpha);
			viewName.bgView.setAlpha(a);
			if (viewName.bg2View != null)
				viewName.bg2View.setAlpha(a);
			if (viewName.bg3View != null)
				viewName.bg3View.setAlpha(a);
			viewName.textView.setAlpha(alpha);
			viewWait.setAlpha(alpha);
		}
		
		/**
		 * True only while a show or hide fade is running. Plain text drawing does not count.
		 */
		private boolean isAnimation() {
			return (mode == ModeToShow || mode == ModeToHide);
		}
		
		/**
		 * ウィンドウの表示/非表示アニメと文字表示を進めます。
		 */
		private void tick(int time, int speed) {
			// time 0 in a fade mode ends the fade at once, which skip mode relies on.
			switch (mode) {
			case ModeNone:
				; break;
				
			case ModeToShow:
				if (time == 0) {
					setAlpha(255);
					mode = ModeTick;
					
				} else {
					elapsedTime += time;
					if (elapsedTime >= modeTime) {
						setAlpha(255);
						mode = ModeTick;
					} else {
						// Linear ramp with integer arithmetic. For example 100 ms into a 250 ms
						// fade gives 255*100/250 = 102.
						setAlpha(255 * elapsedTime / modeTime);
					}
				}
				break;
				
				
			case ModeTick:
				// The name is drawn once per new name, then the message moves forward by elapsed
				// time and the wait mark animates.
				viewName.mText.tickName(viewName);
				viewMes.mText.tick(time, speed);
				viewWait.tick(time);
				break;
				
			case ModeToHide:
				if (time == 0) {
					setAlpha(0);
					// The message view is made invisible only when the fade ends, so it stays
					// drawable while fading out.
					viewMes.setVisibility(FrameLayout.INVISIBLE);
					mode = ModeNone;
				} else {
					elapsedTime += time;
					if (elapsedTime >= modeTime) {
						setAlpha(0);
						viewMes.setVisibility(FrameLayout.INVISIBLE);
						mode = ModeNone;
					} else {
						// For example 100 ms into a 250 ms hide gives 255 - 102 = 153.
						setAlpha(255 - 255 * elapsedTime / modeTime);
					}
				}
				break;
			}
		}
		
		/**
		 * テキストを設定します。
		 */
		private void setText(String text, boolean wait, boolean add) {
			// null or empty text resets both text areas, hides the name plate and empties the
			// saved history.
			if (text == null || text.length() == 0) {
				// 全クリア 
				viewName.mText.setText(null);
				viewMes.mText.setText(null);
				viewName.setVisibility(INVISIBLE);
				commandHistory.clear();
				
			} else {
				// 履歴保存
				commandHistory.add("text," + wait + "," + text);
				
				// 名前表示設定(【】を削除するなど)
				if (!add) {
					// Only a replacement (add false) parses the name. Appended text goes into the
					// message as it is, and the current name stays.
					boolean eb = viewName.mText.status.enabledBrackets;
					int p = eb ? 0 : 1;
					// The name needs at least two characters and a leading 【. If no closing 】
					// follows, i is -1 and the whole text stays in the message with the name
					// unchanged.
					boolean isEnabledName = (text.length() >= 2 && '【' == text.charAt(0)); 
					if (isEnabledName) {
						int i = text.indexOf('】');
						if (i >= 0) {
							// p strips or keeps the brackets. For "【Aki】\nHello", i is 4: with
							// brackets disabled p is 1 and the name is substring(1, 4) = "Aki",
							// and with brackets enabled it is substring(0, 5) = "【Aki】".
							String name = text.substring(p, i - p + 1);
							viewName.mText.setName(name);
							// 次が改行文字の場合、除去する
							if (i + 1 < text.length() && '\n' == text.charAt(i + 1))
								i++;
						}
						// Continuing the example, the newline after 】 moved i to 5, so the message
						// becomes "Hello".
						text = text.substring(i + 1);
					} else {
						// Text without a leading name clears the name plate.
						viewName.mText.setName(null);
					}
				}
				
				// <<メッセージ表示>>
				viewMes.mText.setText(text, wait);
				
			}
		}
		
		/**
		 * 履歴中のテキストのウェイトを解除します。
		 */
		private void clearWait() {
			for (int i = 0; i < commandHistory.size(); i++) {
				String s = commandHistory.get(i);
				// Marks saved text entries as having no pending wait, so a restored save does not
				// bring back a wait that was already passed. For example "text,true,Hi" becomes
				// "text,false,Hi".
				if (s.length() > 9 && "text,true".equals(s.substring(0, 9))) {
					s = "text,false" + s.substring(9);
					commandHistory.set(i, s);
				}
			}
		}
		
		/**
		 * テキストサイズを設定します。
		 * @param size 0 ... default
		 */
		private void setTextSize(int size) {
			MText mes = viewMes.mText;
			// 0 restores the window type's size. The TEXT font is then rescaled by canvasScale.
			mes.text.setFontSize((size == 0) ? (int)mes.status.font.size : size);
		}
		/**
		 * ルビのテキストサイズを設定します。
		 * @param size 0 ... default
		 */
		private void setRubyTextSize(int size) {
			viewMes.mText.text.setRubySize((size == 0) ? (int)viewMes.mText.status.font.rubySize : size);
		}
		
		/**
		 * テキストのフォントサイズを取得します。
		 */
		private int getTextSize() {
			// Returns the unscaled integer size, the same unit that setTextSize takes, so saved
			// values can be restored directly.
			return viewMes.mText.text.getIntegerFontSize();
		}
		/**
		 * ルビのテキストのフォントサイズを取得します。
		 */
		private int getRubyTextSize() {
			return viewMes.mText.text.getIntegerRubySize();
		}
		
		/**
		 * テキスト文字をすべて表示します。
		 */
		private void flash() {
			// While text is still drawing, this completes it. Once finished, it dismisses the wait
			// mark instead, so two calls are needed to pass a page.
			if (viewMes.mText.isBusy() == true) {
				viewName.mText.tickName(viewName);
				viewMes.mText.flash();
			} else {
				// ウェイトが表示されているならウェイトを消す
				if (viewWait.visible)
					viewWait.setVisible(false);
			}
		}
		
		/**
		 * テキスト位置を設定します。
		 */
		private void locate(float x, float y) {
			// Locale.US keeps '.' as the decimal separator, so the ',' separators stay
			// unambiguous, for example "locate,12.000000,30.000000".
			commandHistory.add(String.format(Locale.US, "locate,%f,%f", x, y));
			viewMes.mText.setxy(x, y);
		}
		
		/**
		 * テキストの横位置を設定します。
		 */
		private void locatex(float x) {
			// Float concatenation always uses '.', so setSaveData can parse this without a locale.
			commandHistory.add("locatex," + x);
			viewMes.mText.setx(x);
		}
		
		/**
		 * テキストの縦位置を設定します。
		 */
		private void locatey(float y) {
			commandHistory.add("locatey," + y);
			viewMes.mText.sety(y);
		}
		
		/**
		 * テキスト改行します。([r]命令用処理)
		 */
		private void cr() {
			// MText.cr also records "text,false,[r]" in the history, so a replayed save draws the
			// break through the [r] command.
			viewMes.mText.cr();
		}
		
		/**
		 * ウィンドウ状態保存
		 * @return (first) コマンド履歴、(second) 表示中なら空文字列、非表示なら null
		 */
		private Pair<String, String> getSaveData() {
			String result = "";
			String result2 = "";
			
			Iterator<String> it = commandHistory.iterator();
			while (it.hasNext()) {
				// '%' is escaped before newlines, so each history entry fits on one "data:" line
				// and setSaveData can decode it back.
				result += "data:" + it.next().replace("%", "%25").replace("\n", "%0A") + "\n";
			}
			
			if (visible) {
				String name = viewName.mText.text.text.text;
			} else {
				// result2 signals visibility to the caller: "" when shown and null when hidden.
				result2 = null;
			}
			
			return new Pair<String, String>(result, result2);
		}
		
		
		
		/** クリックウェイト表示 */
		final private class WView extends ImageView {
			/**
			 * -1 means the mark is cleared and its next visible tick draws a frame at once.
			 */
			private int remainTime;
			
			/** 表示用ビットマップ */
			private Bitmap bitmap;
			private Canvas canvas;
			/** ウェイト表示状態 */
			private boolean visible;
			
			private WTWait wait;
			/** ウェイトアニメ画像 */
			private ImageBuffer imageWait;
			
			private int imageIndex;
			private int chipWidth;
			private int chipHeight;
			
			public WView(Context context, WTWait wait) {
				super(context);
				
				this.wait = wait;
				
				// 初期設定
				imageWait = new ImageBuffer(windowType.wait.file);
				
				imageIndex = 0;
				
				// The image is a horizontal strip of cnt equal frames. For example 160 px wide
				// with cnt 4 gives 40 px frames.
				this.chipWidth = imageWait.bitmap.getWidth() / wait.cnt; 
				this.chipHeight = imageWait.bitmap.getHeight();
				
				// The view shows a bitmap the size of one frame, redrawn from the strip when the
				// frame changes.
				this.bitmap = Bitmap.createBitmap(chipWidth, chipHeight, Bitmap.Config.ARGB_8888);
				
				this.bitmap.eraseColor(0);
				this.canvas = new Canvas(bitmap);
				
				this.setImageBitmap(bitmap);
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getM(this.chipWidth), getM(this.chipHeight));
				layoutParams.leftMargin = 0;
				layoutParams.topMargin = 0;
				layoutParams.gravity = Gravity.NO_GRAVITY;
				this.setLayoutParams(layoutParams);
				// The mark is a child of the message view, so it fades and hides together with the
				// message area.
				Window.this.viewMes.addView(this);
				
				this.remainTime = -1;
				this.visible = false;
			}
			
			private void tick(int time) {
				if (visible) {
					int idx = imageIndex;
					// A mark shown after a clear (remainTime -1) draws its current frame at once.
					if (remainTime < 0) {
						// idx -1 differs from every frame index, which forces the redraw below.
						idx = -1;
						remainTime = 0;
					}
					remainTime += time;
					// Frames advance by whole multiples of wait.time. For example with time 100,
					// cnt 4, index 1 and remainTime 50, a 130 ms tick gives 180, so the index
					// becomes 2 and 80 ms carry over.
					imageIndex = (imageIndex + (remainTime / this.wait.time)) % this.wait.cnt;
					remainTime %= this.wait.time;
					if (idx != imageIndex) {
						int sx = chipWidth * imageIndex;
						bitmap.eraseColor(0);
						Rect src = new Rect(sx, 0, sx + chipWidth, chipHeight);
						Rect dst = new Rect(0, 0, chipWidth, chipHeight);
						// The source and destination rectangles are passed in this order: src is
						// the chip inside the strip, and it is drawn onto the whole chip-sized
						// bitmap.
						canvas.drawBitmap(imageWait.bitmap, src, dst, null);
					}
				} else {
					// A hidden mark erases its bitmap once and then skips until it is shown again.
					if (remainTime >= 0) {
						bitmap.eraseColor(0);
						remainTime = -1;
					}
				}
			}

			/** 相対位置を変更します。 */
			private void setXY(float x, float y) {
				FrameLayout.LayoutParams lp = (LayoutParams)this.getLayoutParams();
				LayoutParams lp2 = (LayoutParams)Window.this.viewMes.bgView.getLayoutParams();
				// x and y are offsets from the message background's margin. Only the offset is
				// magnified, because the margin is already in view pixels.
				lp.leftMargin = lp2.leftMargin + getM((int)x);
				lp.topMargin = lp2.topMargin + getM((int)y);
				lp.gravity = Gravity.NO_GRAVITY;
				this.setLayoutParams(lp);
			}
			
			/** 表示状態を変更します。 */
			private void setVisible(boolean visible) {
				this.visible = visible;
				if (visible) {
					// ウェイト位置を再設定
					if (windowType.wait.type == 1) {
						Window.this.viewWait.setXY(windowType.mes.rect.origin.x + viewMes.mText.text.x + windowType.wait.x,
								windowType.mes.rect.origin.y + viewMes.mText.text.y + windowType.wait.y);
					}
				}
			}
		}
		
		/**
		 * MViewクラス
		 */
		private class MView extends FrameLayout {
			private ImageBuffer image;
			ImageView bgView;
			private ImageBuffer image2;
			ImageView bg2View;
			private ImageBuffer image3;
			ImageView bg3View;
			/**
			 * Default background opacity out of 255. Window.setAlpha scales it for fades.
			 */
			private int bgAlpha = 192;	// 背景アルファ
			
			private MText mText;
			
			// テキスト
			private Bitmap textBitmap;
			private Canvas textCanvas;
			ImageView textView;
			
			// リンク表示
			/** リンク表示 */
			private Bitmap linkBitmap;
			/** リンク表示 */
			private Canvas linkCanvas;
			/** リンク表示画像 */
			ImageView linkView;
			/** リンク表示幅 */
			private int linkWidth;
			/** リンク表示高さ */
			private int linkHeight;
			/** リンク表示x位置 */
			private int linkLeft;
			/** リンク表示y位置 */
			private int linkTop;
			/** リンク対象 */
			private MText.MessageLink messageLink;
			/** リンクにフォーカスがあるなら true */
			private boolean linkFocus;
			
			private MView(Context context, WTStatus status, int ofsx, int ofsy) {
				super(context);
				
				// Adds itself to the window's owner first, so the background, text and link views
				// it adds next belong to a view already in the layout.
				owner.addView(this);
				
				this.bgAlpha = 192;
				
				// 背景
				image = new ImageBuffer(status.file);
				bgView = new ImageView(avg);
				bgView.setImageBitmap(image.bitmap);
				FrameLayout.LayoutParams layoutParams;
				layoutParams = new FrameLayout.LayoutParams(getM(image.bitmap.getWidth()), getM(image.bitmap.getHeight()));
				// The background is placed at the type's position plus the offset, scaled by both
				// factors and shifted by the screen's left/top.
				layoutParams.leftMargin = getMS(status.x + ofsx) + avg.tScreenStatus.left;
				layoutParams.topMargin = getMS(status.y + ofsy) + avg.tScreenStatus.top;
				layoutParams.gravity = Gravity.NO_GRAVITY;
				bgView.setLayoutParams(layoutParams);
				bgView.setAlpha(this.bgAlpha);
				this.addView(bgView);
				// With stretching on, two more images (file+"c" and file+"r") follow the base
				// image to the right, so tickName can widen the middle piece to fit a name.
				if (status.enabledTransform) {
					image2 = new ImageBuffer(status.file + "c");
					bg2View = new ImageView(avg);
					bg2View.setImageBitmap(image2.bitmap);
					bg2View.setScaleType(ImageView.ScaleType.FIT_XY);
					// The middle piece starts 64 px wider than its image, and FIT_XY stretches the
					// image to fill it.
					FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(getM(image2.bitmap.getWidth() + 64), getM(image2.bitmap.getHeight()));
					layoutParams2.leftMargin = layoutParams.leftMargin + layoutParams.width;
					layoutParams2.topMargin = layoutParams.topMargin;
					layoutParams2.gravity = Gravity.NO_GRAVITY;
					bg2View.setLayoutParams(layoutParams2);
					bg2View.setAlpha(this.bgAlpha);
					this.addView(bg2View);
					
					image3 = new ImageBuffer(status.file + "r");
					bg3View = new ImageView(avg);
					bg3View.setImageBitmap(image3.bitmap);
					bg3View.setScaleType(ImageView.ScaleType.FIT_XY);
					FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(getM(image3.bitmap.getWidth()), getM(image3.bitmap.getHeight()));
					layoutParams3.leftMargin = layoutParams2.leftMargin + layoutParams2.width;
					layoutParams3.topMargin = layoutParams.topMargin;
					layoutParams3.gravity = Gravity.NO_GRAVITY;
					bg3View.setLayoutParams(layoutParams3);
					bg3View.setAlpha(this.bgAlpha);
					this.addView(bg3View);
				}
				
				// テキスト表示
				try {
					// Two extra lines of pitch below the text area give room for glyphs below the
					// last line. ARGB_4444 is the fallback if the 32-bit bitmap runs out of
					// memory.
					textBitmap = Bitmap.createBitmap(getS(status.rect.size.w), getS(status.rect.size.h + status.pitchy * 2), Bitmap.Config.ARGB_8888);
				} catch (java.lang.OutOfMemoryError e) {
					textBitmap = Bitmap.createBitmap(getS(status.rect.size.w), getS(status.rect.size.h + status.pitchy * 2), Bitmap.Config.ARGB_4444);
				}
				
				textBitmap.eraseColor(0);
				textCanvas = new Canvas(textBitmap);
				textView = new ImageView(avg);
				textView.setImageBitmap(textBitmap);
				// The text bitmap is at canvas scale and shown magnified, so its view is placed at
				// the text area origin inside the background.
				FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(getM(textBitmap.getWidth()), getM(textBitmap.getHeight()));
				textLayoutParams.leftMargin = getMS(status.rect.origin.x) + layoutParams.leftMargin;
				textLayoutParams.topMargin = getMS(status.rect.origin.y) + layoutParams.topMargin;
				textLayoutParams.gravity = Gravity.NO_GRAVITY;
				textView.setLayoutParams(textLayoutParams);
				addView(textView);
				
				// MText draws straight into textBitmap through textCanvas, so textView shows each
				// character as it is drawn.
				mText = new MText(status, textBitmap, textCanvas);

				// リンク表示部
				try {
					// Link highlights are drawn into a separate half-transparent layer over the
					// text area without the extra lines.
					linkBitmap = Bitmap.createBitmap(getS(status.rect.size.w), getS(status.rect.size.h), Bitmap.Config.ARGB_8888);
				} catch (java.lang.OutOfMemoryError e) {
					linkBitmap = Bitmap.createBitmap(getS(status.rect.size.w), getS(status.rect.size.h), Bitmap.Config.ARGB_4444);
				}
				linkBitmap.eraseColor(0);
				linkCanvas = new Canvas(linkBitmap);
				linkView = new ImageView(avg);
				linkView.setImageBitmap(linkBitmap);
				// Stored in view pixels. The touch code compares against them.
				linkWidth = getM(linkBitmap.getWidth());
				linkHeight = getM(linkBitmap.getHeight());
				FrameLayout.LayoutParams linkLayoutParams = new FrameLayout.LayoutParams(linkWidth, linkHeight);
				linkLeft = getMS(status.rect.origin.x) + layoutParams.leftMargin;
				linkLayoutParams.leftMargin = linkLeft;
				linkTop = getMS(status.rect.origin.y) + layoutParams.topMargin;
				linkLayoutParams.topMargin = linkTop;
				linkLayoutParams.gravity = Gravity.NO_GRAVITY;
				linkView.setLayoutParams(linkLayoutParams);
				linkView.setAlpha(128);
				addView(linkView);
				messageLink = null;
				linkFocus = false;
			}
			
			
			private void init() {
				mText.clear();
				// Clears the text and any link highlight, and forgets the link being pressed.
				linkBitmap.eraseColor(0);
				messageLink = null;
				linkFocus = false;
			}
			
			/** 相対位置を変更します。 */
			private void setOffset(int x, int y) {
				FrameLayout.LayoutParams lp = (LayoutParams)this.getLayoutParams();
				lp.leftMargin = getM(x);
				lp.topMargin = getM(y);
				lp.gravity = Gravity.NO_GRAVITY;
				this.setLayoutParams(lp);
			}
			
			@Override
			public boolean onTouchEvent(MotionEvent ev) {
				// Links react only after the text has finished drawing and when at least one link
				// was recorded.
				if (mText.isBusy() == false) {
					if (mText.linkList.size() > 0) {
						int action = ev.getActionMasked();
						int index = ev.getActionIndex();
						int id = ev.getPointerId(index);
						// Only pointer id 0 is handled. Other fingers fall through to the default
						// handling.
						if (id == 0) {
							// Converts the touch point to unmagnified pixels relative to the link
							// layer, the space the MessageLink rectangles are recorded in.
							int x = (int)((ev.getX(id) - linkLeft) / avg.tScreenStatus.magnification);
							int y = (int)((ev.getY(id) - linkTop) / avg.tScreenStatus.magnification);
							switch (action) {
							case MotionEvent.ACTION_DOWN:
								// On press, the first link containing the point is highlighted and
								// held. Returning true lets the view receive the following move
								// and up events.
								if (x >= 0 && x < linkWidth && y >= 0 && y < linkHeight) {
									for (MText.MessageLink link : mText.linkList) {
										if (isEnter(link, x, y)) {
											// フォーカス処理
											drawFocus(link);
											//
											messageLink = link;
											linkFocus = true;
											return true;
										}
									}
								}
								break;
							
							case MotionEvent.ACTION_MOVE:
								{
									// The highlight toggles as the finger leaves or re-enters the
									// held link's rectangles.
									boolean b = isEnter(messageLink, x, y);
									if (linkFocus != b) {
										if (b) {
											// フォーカス処理
											drawFocus(messageLink);
										} else {
											linkBitmap.eraseColor(0);
										}
										linkFocus = b;
									}
									return true;
								}
								
							case MotionEvent.ACTION_POINTER_UP:
							case MotionEvent.ACTION_UP:
								if (messageLink != null) {
									// リンク上で離したならリンク先へ
									if (isEnter(messageLink, x, y)) {
										mText.clear();
										viewWait.setVisible(false);
										viewWait.tick(0);
										
										avg.tScript.mesWait = false;	// 待ち状態を解除
										avg.tScript.gotoLabelorFile(messageLink.target);
									}
									messageLink = null;
									linkBitmap.eraseColor(0);
								}
								return true;
							}
						}
					}
				}
				return super.onTouchEvent(ev);
			}
			
			/**
			 * 座標がリンク領域内なら true
			 */
			private boolean isEnter(MText.MessageLink messageLink, int _x, int _y) {
				for (Rect r : messageLink.rectList) {
					// Rectangles are half-open: right and bottom edges do not count as inside.
					if (_x >= r.left && _x < r.right && _y >= r.top && _y < r.bottom) {
						return true;
					}
				}
				return false;
			}
			
			private void drawFocus(MText.MessageLink messageLink) {
				for (Rect rect : messageLink.rectList) {
					Paint p = new Paint();
					p.setColor(Color.argb(255, 255, 255, 0));
					// Opaque yellow per character, shown half transparent through linkView's alpha
					// of 128.
					linkCanvas.drawRect(rect, p);
				}
			}
			
			
		}
		
		/**
		 * メッセージテキストの状態と描画を扱います。
		 */
		private class MText {
			final private TEXT text;
			final private WTStatus status;
			private final PAINT paint;
			final private Bitmap bitmap;
			final private Canvas canvas;
			/** 文字表示時間 : 文字単位ディレイ(MSEC)。-1は未設定でメニューの値を使う。
			 */
			private int speed;
			/** 残り時間（ミリ秒） */
			private int remainTime;
			/**
			 * When true, finishing the text shows the wait mark.
			 */
			private boolean keyWait;
			
			/**
			 * One-character buffer reused by every drawText call, so drawing does not allocate per
			 * character.
			 */
			private final char charBuffer[] = new char[1];
			
			private Ruby eruby;
			private STR tstr;
			
			/**
			 * A string with a read cursor, used both for the main text and for embedded strings.
			 */
			class STR {
				String text;
				int index;
				
				STR() {}
				STR(String text) {
					this.text = text;
					index = 0;
				}
				
				void set(String text) {
					this.text = text;
					this.index = 0;
				}
				void clear() {
					this.text = null;
					this.index = 0;
				}
			}
			
			/**
			 * The link currently open between klink and kendlink. Every character drawn while it
			 * is set adds its rectangle to it.
			 */
			private MessageLink messageLink;
			/** リンク */
			private final List<MessageLink> linkList;
			
			private MText(WTStatus status, Bitmap bitmap, Canvas canvas) {
				// A private copy of the type's settings. Font changes made by text commands stay
				// in this window.
				this.status = new WTStatus(status);
				
				text = new TEXT();
				// Pitch comes from the type and is scaled by canvasScale.
				text.setPitch(status.pitchx, status.pitchy);
				
				paint = new PAINT();
				this.bitmap = bitmap;
				this.canvas = canvas;
				linkList = new ArrayList<MessageLink>();
				// clear() needs text, paint and linkList set up, so it runs last.
				clear();
			}

			private void clear() {	// クリア
				text.clear();
				paint.clear();
				
				eruby = null;
				
				speed = TMessageFormat.SpeedUser;
				// remainTime -1 marks the text as idle, which isBusy reports as not busy.
				remainTime = -1;
				keyWait = false;
				
				bitmap.eraseColor(0);
				
				messageLink = null;
				linkList.clear();
			}
			
			/**
			 * 文字表示を経過時間分進めます。
			 * @param time 経過時間
			 * @param defSpeed 既定文字表示速度
			 */
			private void tick(int time, int defSpeed) {
				// remainTime counts down the current character's delay. When it drops below zero,
				// characters are drawn until one has a non-zero delay. For example with delay 30,
				// remainTime 10 and a 25 ms tick, one character is drawn and remainTime becomes
				// 30. The extra 15 ms is dropped.
				if (remainTime >= 0) {
					remainTime -= time;
					if (remainTime < 0) {
						int sp;
						do {
							sp = (speed == TMessageFormat.SpeedUser) ? defSpeed : speed;
							remainTime = drawOne(sp);
						} while (remainTime == 0);	// 待ち時間が 0 の間は続けて描画
						if (remainTime < 0) {
							// すべて描画した
							text.clearHistory();	// 履歴削除
							if (keyWait) {
								viewWait.setVisible(true);	// ウェイト表示
							}
						}
					}
				}
			}
			
			private void tickName(MView view) {
				// In the name view, index 0 means the name has not been drawn yet. Setting it to 1
				// afterwards marks it as drawn rather than moving a real cursor.
				if (text.text.index == 0) {
					// 未描画
					if (text.text.text != null) {
						String mes = ((text.text.text.charAt(0) == '【') ? "" : "【") + text.text.text + ((text.text.text.charAt(0) == '【') ? "" : "】") + "\n";
						
						int th = avg.localdata.flags.getLocalFlagInt("$historydisabled");
						// drawName returns the name's width in canvas pixels for horizontal text
						// and 0 for vertical text.
						int width = drawName(text.text.text);
						
						view.setVisibility(VISIBLE);
						
						// 名前の幅に合わせて背景を伸縮
						if (status.enabledTransform) {
							// The middle background piece is widened to the name width, and the
							// right end piece moves to follow it.
							LayoutParams layoutParams2 = (LayoutParams)view.bg2View.getLayoutParams();
							layoutParams2.width = getM(width);
							view.bg2View.setLayoutParams(layoutParams2);
							LayoutParams layoutParams3 = (LayoutParams)view.bg3View.getLayoutParams();
							layoutParams3.leftMargin = layoutParams2.leftMargin + layoutParams2.width;
							view.bg3View.setLayoutParams(layoutParams3);
						}
						
						LayoutParams layoutParams = (LayoutParams)view.bgView.getLayoutParams();
						LayoutParams textLayoutParams = (LayoutParams)view.textView.getLayoutParams();
						if (width > 170) {	// 長い名前は縮めて表示
							// Long names are squeezed: for example width 340 gives textWidth
							// 57800/340 = 170 and left offset 28 + (194-170)/2 = 40. FIT_XY then
							// scales the text bitmap into that width.
							int textWidth = 57800 / width;
							textLayoutParams.width = getMS(textWidth);
							textLayoutParams.leftMargin = layoutParams.leftMargin + getMS(28 + (194 - textWidth) / 2);
							view.textView.setLayoutParams(textLayoutParams);
							view.textView.setScaleType(ImageView.ScaleType.FIT_XY);
						} else {
							// Short names use a fixed 340 px text view, and FIT_CENTER keeps their
							// proportions.
							textLayoutParams.width = getMS(340);
							textLayoutParams.leftMargin = layoutParams.leftMargin + getMS(-45);
							view.textView.setLayoutParams(textLayoutParams);
							view.textView.setScaleType(ImageView.ScaleType.FIT_CENTER);
							
						}
						
					} else {
						// No name text hides the whole name plate.
						view.setVisibility(INVISIBLE);
					}
					text.text.index = 1;
				}
			}
			
			/**
			 * 文字をすべて表示します。
			 */
			private void flash() {
				int t;
				do {
					// drawOne(0) draws each remaining character with no delay. Commands are
					// processed in the same pass until the end.
					t = drawOne(0);
				} while (t >= 0);
				
				// すべて描画して終了
				if (keyWait)
					viewWait.setVisible(true);		// ウェイト表示
				text.clearHistory();		// 履歴クリアー
				remainTime = -1;
			}
			
			/**
			 * テキストを設定します。設定すると処理カーソルが０に戻ります。
			 * @param text 読み込むテキストバッファ
			 */
			private void setText(String text) {
				setText(text, false);
			}
			/**
			 * テキストを設定します。設定すると処理カーソルが０に戻ります。
			 * @param text 読み込むテキストバッファ
			 * @param keyWait テキストの描画終了時にウェイトを表示するなら true
			 */
			private void setText(String text, boolean keyWait) {
				// Resets the previous character, so the joining of consecutive ― does not carry
				// over into new text.
				lastChar = 0;
				if (text == null) {
					clear();
				} else {
					// The bitmap is not erased and the cursor position is kept, so appended text
					// continues after what is already drawn.
					this.text.setText(text);
					setWait(keyWait);
					// remainTime 0 makes the next tick with positive time start drawing. A
					// zero-time skip tick does not draw, and flash is used instead.
					remainTime = 0;
				}
			}
			
			/**
			 * 名前表示テキストを設定します。
			 * @param nameText 名前テキスト
			 */
			private void setName(String nameText) {
				if (text.text == null) {
					if (nameText == null)
						return;
				} else if (text.text.equals(nameText)) {
					return;
				}
				
				// The old name is erased and the new one loaded with its cursor at 0, so tickName
				// draws it on the next tick.
				bitmap.eraseColor(0);
				text.setText(nameText);
			}
			
			/**
			 * 描画終了時のウェイト表示を設定します。
			 */
			private void setWait(boolean keyWait) {
				this.keyWait = keyWait;
			}
			
			/**
			 * テキスト文字位置を設定します。
			 */
			private void setx(float x) {
				// Positions are scaled by canvasScale into text bitmap pixels.
				this.text.x = getS(x);
			}
			
			/**
			 * テキスト文字位置を設定します。
			 */
			private void sety(float y) {
				this.text.y = getS(y);
			}
			
			/**
			 * テキスト文字位置を設定します。
			 */
			private void setxy(float x, float y) {
				this.text.x = getS(x);
				this.text.y = getS(y);
			}
			
			/**
			 * テキスト改行します。([r]命令用処理)
			 */
			private void cr() {
				// Horizontal text returns to the left and moves down one pitch. Vertical text
				// moves one column left and back to the top.
				if (_vert == false) {
					text.x = 0;
					text.y += this.text.pitchy;
					
				} else {
					text.x -= this.text.pitchx;
					text.y = 0;
				}
				
				// Recorded in the window history so that a replayed save reproduces the break
				// through the [r] command.
				commandHistory.add("text,false,[r]");
			}
			
			
			/**
			 * 次の1文字または1命令を処理します。
			 * @return 次の処理までの待ち時間。終端なら -1
			 */
			private int drawOne(int sTime) {
				// 次に表示する文字を取得
				char ch;
				char p;
				float width;
				// A pending [eruby] has priority: each of its base characters is drawn with the
				// ruby pieces that fall within its width.
				if (eruby != null) {
					ch = eruby.nextChar();
					// 0xffff is the end marker returned by Ruby.nextChar.
					if (ch != 0xffff) {
						checkNewLine(ch, text.font);
						width = drawChar(ch, text.x, text.y, text.font);
						text.addHistory(ch);
						
						// Each ruby piece's x is relative to the current character's left edge, as
						// prepared by Ruby.drawRuby.
						for (Ruby.RS rs : eruby.drawRuby(width)) {
							this.text.ruby = rs.text;
							float x = this.text.x + rs.x;
							drawRuby(x);
						}
						
						if (_vert == false) {
							text.x += (width + this.text.pitchx);
						} else {
							text.y += this.text.pitchy;
						}
						return sTime;
					}
					// The ruby sequence is done, and normal text continues in the same call.
					eruby = null;
				}
				// Embedded strings form a stack: the newest one with characters left is read
				// first, finished ones are popped, and the main text resumes when the stack is
				// empty.
				while (true) {
					int size = text.macro.size();
					if (size > 0) {
						tstr = text.macro.get(text.macro.size() - 1);
						if (tstr.index < tstr.text.length())
							break;
						text.macro.remove(text.macro.size() - 1);
					} else {
						tstr = text.text;
						break;
					}
				}
				
				if (tstr.index < tstr.text.length()) {
					ch = tstr.text.charAt(tstr.index);	// 文字1つ取り出し
					// '[' starts a command. parseCommand returns the index after it together with
					// the command name and its parameter map.
					if (ch == '[') {
						// 命令
						Pair<Integer, Pair<String, Map<String, String>>> parsed =
								TF.parseCommand(tstr.text, ++tstr.index);
						tstr.index = parsed.first;
						String command = parsed.second.first;
						Map<String, String> param = parsed.second.second;

						if ("r".equals(command)) {
							if (_vert == false) {
								text.x = 0;
								text.y += this.text.pitchy;
								
							} else {
								text.x -= this.text.pitchx;
								text.y = 0;
							}
							
							// The line break is stored in the message history as a newline.
							text.addHistory("\n");
							
						} else if ("font".equals(command)) {
							String d;
							if ((d = param.get("size")) != null) {
								this.text.setFontSize(Integer.parseInt(d));
							}
							if ((d = param.get("color")) != null) {
								this.text.font.color = this.text.getColor(d);
							}
							if ((d = param.get("shadowcolor")) != null) {
								this.text.font.shadow = this.text.getColor(d);
							}
							// bordercolor takes priority, and edgecolor is read only when
							// bordercolor is absent. The same applies to border/edge below.
							if ((d = param.get("bordercolor")) != null || (d = param.get("edgecolor")) != null) {
								this.text.font.border = this.text.getColor(d);
							}
							if ((d = param.get("italic")) != null) {
								// Only the exact strings "true" and "false" change italic. Other
								// values leave it as it is.
								if ("true".equals(d)) this.paint.setItalic(true);
								else if ("false".equals(d)) this.paint.setItalic(false);
							}
							if ((d = param.get("shadow")) != null) {
								if ("true".equals(d)) {
									this.text.font.style |= WTFont.Shadow;
								} else if ("false".equals(d)) {
									this.text.font.style &= ~WTFont.Shadow;
								}
							}
							if ((d = param.get("border")) != null || (d = param.get("edge")) != null) {
								if ("true".equals(d)) {
									this.text.font.style |= WTFont.Border;
								} else if ("false".equals(d)) {
									this.text.font.style &= ~WTFont.Border;
								}
							}
							if ((d = param.get("rubysize")) != null) {
								// Sizes go through TEXT setters, which scale by canvasScale and
								// keep the unscaled integer for saving.
								this.text.setRubySize(Integer.parseInt(d));
							}
							if ((d = param.get("rubyoffset")) != null) {
								this.text.setRubyOffset(Integer.parseInt(d));
							}
						
						} else if ("ch".equals(command)) {
							String str = param.get("text");
							
							// [ch] draws its whole text as one unit and returns the normal delay,
							// so it takes the time of a single character.
							width = drawString(str, text.x, text.y, text.font);
							text.addHistory(str);
							float x = this.text.x + width / 2;
							drawRuby(x);
							text.x += (width + this.text.pitchx);
							return sTime;
							
						} else if ("ruby".equals(command)) {
							String text;
							if ((text = param.get("text")) != null) {
								// The ruby is kept for the next drawn character, and drawRuby
								// clears it after use.
								this.text.ruby = text;
							}
							
						} else if ("eruby".equals(command)) {
							final String text;
							final String str;
							final String cond;
							
							// cond is checked as the expression "$" + cond. When it is false, the
							// base text is still drawn with an empty ruby.
							if ((cond = param.get("cond")) != null) {
								String flag = "$" + cond;
								boolean r = avg.tScript.checkExpression(flag);
								p = r ? '1' : '0';
							} else {
								p = '1';
							}
							if ((text = param.get("text")) != null) {
								if ((str = param.get("str")) != null) {
									// 条件不成立ならルビを空にする
									this.eruby = new Ruby((p == '1') ? text : "", str, param.get("align"));
									
								} else {
									this.text.ruby = text;
								}
							}
							
						} else if ("emb".equals(command)) {
							String exp;
							if ((exp = param.get("exp")) != null) {
								String data = avg.localdata.flags.getLocalFlag(exp);
								if (data != null) {
									// The flag's value is pushed as an embedded string. Commands
									// inside it are parsed as well, because drawOne reads '[' from
									// whichever string is on top.
									text.macro.add(new STR(data));
								}
							}
							
						} else if ("locate".equals(command)) {
							String x = param.get("x");
							String y = param.get("y");
							Integer x2 = null;
							Integer y2 = null;
							if (x != null) {
								// A leading '&' reads the coordinate from a flag, for example
								// x="&px" reads "$px". The value goes through setx/sety, so it is
								// scaled by canvasScale.
								p = x.charAt(0);
								x2 = Integer.valueOf((p == '&') ?	// 変数参照？
									avg.localdata.flags.getLocalFlag("$" + x.substring(1)) : x);
							}
							if (y != null) {
								p = y.charAt(0);
								y2 = Integer.valueOf((p == '&') ?	// 変数参照？
									avg.localdata.flags.getLocalFlag("$" + y.substring(1)) : y);
							}
							
							if (x2 != null && y2 != null) {
								setxy(x2, y2);
								
							} else if (x2 != null) {
								setx(x2);
								
							} else if (y2 != null) {
								sety(y2);
								
							}
							
						} else if ("nowait".equals(command)) {
							// Speed 0 makes every character return 0, so tick draws until
							// [endnowait] or the end of the text.
							speed = 0;
							
						} else if ("endnowait".equals(command)) {
							speed = TMessageFormat.SpeedUser;
							
						} else if ("delay".equals(command)) {
							// ｍｓ
							String speedValue = param.get("speed");
							// "user" returns to the menu speed. Any other value is parsed as a
							// delay in ms.
							if ("user".equals(speedValue)) {
								speed = TMessageFormat.SpeedUser;
							} else {
								speed = Integer.parseInt(speedValue);
							}
							
						} else if ("klink".equals(command)) {
							String exitLabel = param.get("target");
							if (exitLabel != null) {
								// The first character of target is dropped before it is stored as
								// the jump destination.
								messageLink = new MessageLink(exitLabel.substring(1));
								linkList.add(messageLink);
							}
							// Link text is drawn opaque red until kendlink.
							text.font.color = 0xffff0000;
							
							// デバッグ時は "_ok" で終わるリンクを別色に
							if (avg.debugFlag && exitLabel != null && exitLabel.matches(".*_ok$")) {
								text.font.color = 0xffff8000;
							}

						} else if ("kendlink".equals(command)) {
							messageLink = null;
							// Ending a link sets opaque white rather than restoring the type's
							// colour.
							text.font.color = 0xffffffff;
						}
						// 命令は待ち時間なしで次へ
						sTime = 0;
							
					} else {
						// A backslash makes the next character literal, for example "\[" draws '['
						// instead of starting a command. A backslash at the very end is drawn as
						// it is.
						if (ch == '\\' && (tstr.index < tstr.text.length() - 1)) {
							ch = tstr.text.charAt(++tstr.index);
						}
						
						// 通常文字列
						
						checkNewLine(ch, text.font);
						
						width = drawChar(ch, text.x, text.y, text.font);
						text.addHistory(ch);
						// A plain character gets any pending ruby centred over it.
						float x = this.text.x + width / 2;
						drawRuby(x);
						if (_vert == false) {
							text.x += (width + this.text.pitchx);
						} else {
							text.y += this.text.pitchy;
						}
						// The cursor moves past the drawn character. An escaped character already
						// moved it past the backslash.
						tstr.index++;
					}
				} else {
					// -1 tells tick and flash that the text has ended.
					return -1;
				}
				
				return sTime;
			}
			
			private void drawRuby(float x) {
				if (text.ruby != null) {
					
					// Main text metrics are taken first so the ruby can be placed above the main
					// glyph's ascent.
					paint.text.setTextSize(text.font.size);
					Paint.FontMetrics fmText = paint.text.getFontMetrics();

					WTFont font2 = new WTFont(text.font);
					font2.size = font2.rubySize;
					paint.text.setTextSize(font2.size);
					Paint.FontMetrics fmRuby = paint.text.getFontMetrics();
					
					
					// The ruby is centred on x using its width at ruby size.
					float rubyx = x - paint.text.measureText(text.ruby) / 2;
					float rubyy = text.y + fmText.ascent - fmRuby.descent - text.rubyOffset + 4;
					for (int i = 0; i < text.ruby.length(); i++) {
						// Each ruby character is drawn with the ruby font and advances by its own
						// width.
						rubyx += drawChar(text.ruby.charAt(i), rubyx, rubyy + 3, font2);
					}
					text.ruby = null;
				}
			}
			
			/** 1文字描画して、その文字幅を返します。 */
			private float drawChar(char ch, float x, float y, WTFont font) {
				this.charBuffer[0] = ch;
				float textX = x;
				float textY = y;
				// Base offsets are added for drawing, while textX and textY keep the cursor values
				// for link rectangles.
				x += status.basex;
				y += status.basey;

				// Vertical text nudges punctuation and small kana toward the upper right inside
				// their cell.
				if (_vert) {
					// 縦書き時の位置補正
					if (ch == '、' || ch == '。' || ch == '．') {
						x += (text.font.size / 2);
						y -= (text.font.size / 2);
					}
					if (((ch == 'ぁ') || (ch == 'ぃ') || (ch == 'ぅ') || (ch == 'ぇ') || (ch == 'ぉ') || (ch == 'っ')
							|| (ch == 'ゃ') || (ch == 'ゅ') || (ch == 'ょ') || (ch == 'ァ') || (ch == 'ィ') || (ch == 'ゥ')
							|| (ch == 'ェ') || (ch == 'ォ') || (ch == 'ッ') || (ch == 'ャ') || (ch == 'ュ') || (ch == 'ョ')
							|| (ch == 'ヶ'))) {
						x += (text.font.size / 10);
						y -= (text.font.size / 8);
					}
				}
				
				// Metrics come from the paint's current text size, which is the size set by the
				// previous draw.
				Paint.FontMetrics fm = paint.text.getFontMetrics();
				
				float shadowWidth = fm.ascent + fm.descent / 2;
				float shadowSpace = fm.descent / 2;
				
				float borderWidth = shadowWidth;
				float borderSpace = shadowSpace;
				
				// 縦書きで回転して描画する文字
				boolean rotated = false;
				// In vertical text, long marks and brackets are drawn rotated 90 degrees around
				// the glyph origin.
				if (_vert) {
					if (ch == 'ー' || ch == '―' || ch == '～' || ch == '…'
							|| ch == '（' || ch == '）' || ch == '「' || ch == '」'
							|| ch == '『' || ch == '』' || ch == '【' || ch == '】') {
						rotated = true;
					}
				}
				
				if ((font.style & WTFont.Shadow) != 0) {	// シャドウ使用時
					paint.shadow.setColor(font.shadow);
					paint.shadow.setTextSize(font.size);
					if (rotated) {
						canvas.rotate(90, x, y);
						canvas.drawText(charBuffer, 0, 1, x + shadowWidth + 1, y - shadowSpace + 1, paint.shadow);
						canvas.rotate(-90, x, y);
					} else {
						// The shadow is the glyph offset by one pixel down and right.
						canvas.drawText(charBuffer, 0, 1, x + 1, y + 1, paint.shadow);
					}
				}
				if ((font.style & WTFont.Border) != 0) {	// ボーダー使用時
					
					paint.border.setColor(font.border);
					paint.border.setTextSize(font.size);
					if (rotated) {
						canvas.rotate(90, x, y);
						canvas.drawText(charBuffer, 0, 1, x + borderWidth, y - borderSpace, paint.border);
						canvas.rotate(-90, x, y);
					} else {
						// The border is drawn as the glyph at the eight one-pixel neighbours,
						// before the fill is drawn on top.
						canvas.drawText(charBuffer, 0, 1, x, y - 1, paint.border);
						canvas.drawText(charBuffer, 0, 1, x, y + 1, paint.border);
						
						canvas.drawText(charBuffer, 0, 1, x + 1, y - 1, paint.border);
						canvas.drawText(charBuffer, 0, 1, x + 1, y, paint.border);
						canvas.drawText(charBuffer, 0, 1, x + 1, y + 1, paint.border);

						// For a run of ―, the previous glyph is redrawn in text colour instead of
						// the left-side border copies, which covers the joint between the two.
						if (ch == '―' && lastChar == '―') {
							// 連続する ― のつなぎ目を前の文字で上書き
							paint.text.setColor(font.color);
							paint.text.setTextSize(font.size);
							canvas.drawText(charBuffer, 0, 1, lastX, lastY, paint.text);
						} else {
							canvas.drawText(charBuffer, 0, 1, x - 1, y - 1, paint.border);
							canvas.drawText(charBuffer, 0, 1, x - 1, y, paint.border);
							canvas.drawText(charBuffer, 0, 1, x - 1, y + 1, paint.border);
						}
					}
				}
				// The text colour and size are set here, so the fill and the returned width use
				// this character's font.
				paint.text.setColor(font.color);
				paint.text.setTextSize(font.size);
				
				lastChar = ch;
				
				if (messageLink != null) {
					// リンク領域を記録
					Rect r = new Rect((int)(status.basex + textX), (int)(status.basey + textY + fm.ascent),
							(int)(status.basex + textX + font.size), (int)(status.basey + textY + fm.descent));
					messageLink.rectList.add(r);
				}

				if (rotated) {
					canvas.rotate(90, x, y);
					canvas.drawText(charBuffer, 0, 1, x + shadowWidth, y - shadowSpace, paint.text);
					canvas.rotate(-90, x, y);
				} else {
					canvas.drawText(charBuffer, 0, 1, x, y, paint.text);
					// ― is drawn twice at the same spot, which darkens its antialiased edges.
					if (ch == '―') {
						canvas.drawText(charBuffer, 0, 1, x, y, paint.text);
					}
				}
				// Stored with base offsets applied, matching the coordinates used by the ― joining
				// above.
				lastX = x;
				lastY = y;

				// The returned advance excludes pitch. Callers add pitchx themselves.
				return paint.text.measureText(charBuffer, 0, 1);
			}
			
			private char lastChar = 0;	// 直前に描画した文字
			private float lastX = 0;		// 直前の描画x位置
			private float lastY = 0;		// 直前の描画y位置
			
			/**
			 * @param text 文字列
			 * @param x 文字の左端
			 * @param y 文字のベースライン
			 * @return 描画に使用した文字幅
			 */
			private float drawString(String text, float x, float y, WTFont font) {
				
				// All three paints take this font, unlike drawChar, which changes them per layer.
				paint.shadow.setTextSize(font.size);
				paint.shadow.setColor(font.shadow);
				paint.border.setTextSize(font.size);
				paint.border.setColor(font.border);
				paint.text.setTextSize(font.size);
				paint.text.setColor(font.color);
				

				float px = x;	// 描画x位置計算用
				
				if ((font.style & WTFont.Shadow) != 0) {
					px = x;
					for (int i = 0; i < text.length(); i++) {
						charBuffer[0] = text.charAt(i);
						canvas.drawText(charBuffer, 0, 1, status.basex + px + 1, status.basey + y + 1, paint.shadow);
						px += paint.text.measureText(charBuffer, 0, 1) + this.text.pitchx;
					}
				}
				// Unlike drawChar, the border here is a single pass at the glyph position.
				if ((font.style & WTFont.Border) != 0) {
					px = x;
					
					for (int i = 0; i < text.length(); i++) {
						charBuffer[0] = text.charAt(i);
						canvas.drawText(charBuffer, 0, 1, status.basex + px, status.basey + y, paint.border);
						px += paint.text.measureText(charBuffer, 0, 1) + this.text.pitchx;
					}
				}
				px = x;
				for (int i = 0; i < text.length(); i++) {
					charBuffer[0] = text.charAt(i);
					canvas.drawText(charBuffer, 0, 1, status.basex + px, status.basey + y, paint.text);
					px += paint.text.measureText(charBuffer, 0, 1) + this.text.pitchx;
				}
				// Returns the width without the trailing pitch. For example "AB" with widths 20
				// and 22 and pitch 2 gives 20 + 2 + 22 = 44.
				return px - this.text.pitchx - x;
			}
			
			private int drawName(String text) {
				WTFont font2 = new WTFont(this.text.font);
				// A leading backslash is followed by an eight-character colour code. Its alpha is
				// forced to opaque, and the code is removed before drawing.
				if (text.charAt(0) == '\\') {
					// 先頭の "\" に続く8桁で文字色を指定
					font2.color = TF.strToInt(text.substring(1, 9)) | 0xff000000;
					text = text.substring(9);
				}
				
				if (_vert == false) {
					paint.text.setTextSize(this.text.font.size);
					float charWidth = paint.text.measureText(text);
					// Width includes the pitch between characters but not after the last one.
					charWidth += (text.length() - 1) * this.text.pitchx;
					// インデント
					float startx = 0;
					if (status.align == WTStatus.AlignLeft) {
						// 左寄せ
					} else if (status.align == WTStatus.AlignRight) {
						// Alignment positions the name in the bitmap. For example a 300 px canvas
						// and a 100 px name centre it at x 100, or right-align it at 200.
						startx = canvas.getWidth() - charWidth;
					} else {
						startx = (canvas.getWidth() - charWidth) / 2;
					}
					
					drawString(text, startx, 0, font2);
					return (int)charWidth;
					
				} else {
					float y = 0;
					for (int i = 0; i < text.length(); i++) {
						drawChar(text.charAt(i), 0, y, font2);
						y += this.text.pitchy;
					}
					// Vertical names draw downward one pitch per character and report width 0, so
					// tickName treats them as short.
					return 0;
				}
			}
			
			/** 必要なら改行します。 */
			private void checkNewLine(char ch, WTFont font) {
				charBuffer[0] = ch;
				paint.text.setTextSize(font.size);
				if (_vert == false) {
					// 横
					float charWidth = paint.text.measureText(charBuffer, 0, 1);
					// Horizontal wrap happens when the next character would reach the right edge.
					// For example canvas 600, x 580 and a 24 px character give 604, so it wraps to
					// the next line.
					if (text.x + charWidth >= canvas.getWidth()) {
						text.x = 0;
						text.y += text.pitchy;
					}
					
				} else {
					// 縦書き
					if (this.text.y + this.text.pitchy >= getS(windowType.mes.rect.size.h)) {
						if (    ch != 'ぁ' && ch != 'ぃ' && ch != 'ぅ' && ch != 'ぇ' && ch != 'ぉ' && ch != 'っ'
								&& ch != 'ゃ' && ch != 'ゅ' && ch != 'ょ' && ch != 'ァ' && ch != 'ィ' && ch != 'ゥ'
								&& ch != 'ェ' && ch != 'ォ' && ch != 'ッ' && ch != 'ャ' && ch != 'ュ' && ch != 'ョ' && ch != 'ヶ'
								&& ch != '々' && ch != 'ー' && ch != '！' && ch != '？') {
							// 閉じ括弧・句読点は改行しない
							if (ch == '）' || ch == '」' || ch == '』' || ch == '】' || ch == '、' || ch == '。') {
								return;
							}
						} else if (!this.text.overCharacter) {
							// 1文字だけはみ出しを許す
							this.text.overCharacter = true;
							return;
						}
						this.text.x -= this.text.pitchx;
						this.text.y = 0;
						
						// A new column resets the overhang allowance and records a newline in the
						// history.
						this.text.clearOver();
						this.text.addHistory("\n");
					}
					
				}

			}
		
			private void setHistoryDisabled(boolean disabled) {
				avg.localdata.flags.setLocalFlag("$historydisabled", disabled ? "1" : "0");
			}
			
			private boolean isBusy() {
				// Busy means characters are still counting down. After the end, remainTime is -1.
				return (this.remainTime >= 0);
			}
			
			/**
			 * メッセージのリンク
			 */
			class MessageLink {
				/**
				 * One rectangle per character drawn while the link was open, used for hit tests
				 * and the focus highlight.
				 */
				final List<Rect> rectList;
				/**  飛び先 */
				final String target;
				
				MessageLink(String target) {
					rectList = new ArrayList<Rect>();
					this.target = target;
				}
				
			}
			
			/**
			 * Spreads a ruby string over a base string whose characters are drawn one at a time.
			 * Each base character takes the ruby pieces whose position falls within its width.
			 */
			class Ruby {
				
				private String string;
				private float startpos;
				private float space;	// 揃え処理
				final List<Ruby.RS> list;
				int index;
				
				/**
				 * コンストラクタ
				 * @param ruby ルビ文字列
				 * @param str 本文字列
				 * @param alignment 揃え方向
				 */
				Ruby(String ruby, String str, String alignment) {
					this.list = new ArrayList<Ruby.RS>();
					this.string = str;
					index = 0;
					
					// アライメント算出
					int align = getAlign(alignment);
					
					paint.text.setTextSize(text.font.size);
					// a is the base width at main size including the pitch between characters, and
					// b is the ruby width at ruby size.
					float a = paint.text.measureText(str)
							+ (str.length() - 1) * text.pitchx;	// 本文字列の幅
					paint.text.setTextSize(text.font.rubySize);
					float b = paint.text.measureText(ruby);				// ルビの幅

					float remain = a - b;	// 残りスペース

					// 左右の座標・スペース設定
					startpos = remain / 2;
					space = 0;
					if (align == 0) {
						// 左寄せ
						startpos = 0;
					} else if (align == 2) {
						// 右寄せ
						startpos = remain;
					} else if (align == 3) {
						// 均等割り
						if (a > b) {
							if (ruby.length() > 1) { 
								// Even spacing applies only when the base is wider and the ruby
								// has two or more characters. For example a = 120 with three ruby
								// characters gives space 30 and positions 30, 60 and 90.
								space = a / (ruby.length() + 1);
								startpos = space;
							}
						}
					}
					
					// x座標設定
					if (space > 0) {
						// 均等割り時
						for (int i = 0; i < ruby.length(); i++, startpos += space) {
							String rubyChar = ruby.substring(i, i + 1);
							list.add(new RS(rubyChar, startpos));
						}
					} else {
						// それ以外
						for (int i = 0; i < ruby.length(); i++) {
							String rubyChar = ruby.substring(i, i + 1);
							float w = paint.text.measureText(rubyChar);
							// Other alignments place each ruby character at its centre, one after
							// another from startpos.
							list.add(new RS(rubyChar, startpos + (w / 2)));
							startpos += (space + w);
						}
					}
					
					// From here on startpos counts the base width already drawn, which drawRuby
					// uses.
					startpos = 0;
				}
				
				private int getAlign(String align) {
					if (align == null) {
						// 左右均等
						return 3;
					}
					if (align.equals("l")
							|| align.equals("left")) {
						return 0;	// 左寄せ
					}
					if (align.equals("c")
							|| align.equals("center")) {
						return 1;	// 中央寄せ
					}
					if (align.equals("r")
							|| align.equals("right")) {
						return 2;	// 右寄せ
					}
					if (align.equals("e") || align.equals("l'expand'eft")) {
						// 左右均等
						return 3;
					}
					// 未知
					return 3;
				}
				
				private char nextChar() {
					if (index < string.length()) {
						return string.charAt(index++);
					} else {
						// The end marker that drawOne compares with 0xffff.
						return '\uffff';
					}
				}
				
				/** 描画した文字幅 w までに表示すべきルビを取り出します。
				 */
				private List<Ruby.RS> drawRuby(float w) {
					List<Ruby.RS> list2 = new ArrayList<Ruby.RS>();
					for (Ruby.RS a : list) {
						// Takes each piece positioned before the end of the current character.
						// Once the base string is used up, all remaining pieces are flushed.
						// Continuing the example with 40 px characters, the pieces at 30, 60 and
						// 90 come out one per character at relative x 30, 20 and 10.
						if (index >= string.length() || a.x < startpos + w) {
							// The piece's x is changed in place to be relative to the current
							// character's left edge.
							a.x -= startpos;
							list2.add(a);
						}
					}
					// 取り出したものをリストから除く
					for (Ruby.RS rs : list2) {
						list.remove(rs);
					}
					startpos += w;
					
					return list2;
				}
				
				private class RS {
					private String text;
					private float x;
					
					private RS(String text, float x) {
						this.text = text;
						this.x = x;
					}
				}

				
			}
			
			private class PAINT {
				
				/**
				 * The skew applied to all three paints: -0.25 for italic and 0 otherwise.
				 */
				private float italic;
				
				final private Paint text;
				final private Paint shadow;
				final private Paint border;

				private PAINT() {
					text = new Paint(Paint.ANTI_ALIAS_FLAG);
					shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
					border = new Paint(Paint.ANTI_ALIAS_FLAG);
					clear();
				}
				
				private void clear() {
					setItalic(false);
					
					// Resets the paints to the copied type's colours and the activity's typeface,
					// and italic is turned off.
					text.setColor(status.font.color);
					text.setTypeface(avg.typeface);
					
					shadow.setColor(status.font.shadow);
					shadow.setAntiAlias(true);
					shadow.setStrokeWidth(1.5f);
					shadow.setTypeface(avg.typeface);
					shadow.setStyle(Paint.Style.FILL);

					border.setColor(status.font.border);
					border.setAntiAlias(true);
					border.setStrokeWidth(1.0f);
					border.setTypeface(avg.typeface);
					// FILL_AND_STROKE widens border glyphs by the stroke width, so they show
					// around the filled text.
					border.setStyle(Paint.Style.FILL_AND_STROKE);
				}
				
				private void setItalic(boolean italic) {
					this.italic = italic ? -0.25f : 0.0f;
					text.setTextSkewX(this.italic);	// イタリック
					shadow.setTextSkewX(this.italic);	// イタリック
					border.setTextSkewX(this.italic);	// イタリック
				}
				
			}	// PAINT
			
			private class TEXT {
				
				/**
				 * Stack of embedded strings from [emb]. The top one is read before the main text.
				 */
				final private List<STR> macro = new ArrayList<STR>();
				final private STR text = new STR();
				private String allText;
				
				/** ルビ文字列 */
				private String ruby;
				/**
				 * Plain text drawn since the last clear, with line breaks as '\n'.
				 */
				private String history = "";
				/**
				 * Set once a vertical column has used its one-character overhang.
				 */
				private boolean overCharacter;
				/** 描画位置 */
				private float x, y;
				/** 文字間隔 */
				private float pitchx, pitchy;
				/** ルビのベースからのオフセットy */
				private float rubyOffset;
				/** フォント */
				private final WTFont font;
				/** 文字サイズ整数 */
				private int integerFontSize;
				/** ルビサイズ整数 */
				private int integerRubyFontSize;
				
				private TEXT() {
					font = new WTFont();
					allText = "";
				}
				
				private void clear() {
					macro.clear();
					
					text.clear();
					ruby = null;
					
					clearHistory();
					if (_vert == false) {
						x = 0;
						y = rubyOffset = 0;
					} else {
						// Vertical text starts at the right edge minus two pitches and moves left
						// one column per line.
						x = getS(windowType.mes.rect.size.w) - (pitchx * 2);
						rubyOffset = 0;
						y = 0;
					}
					integerFontSize = (int)status.font.size;
					integerRubyFontSize = (int)status.font.rubySize;
					// The font is copied from the window's settings and scaled by canvasScale,
					// while the integer sizes keep the unscaled values.
					font.clone(status.font);
					font.size = getS(font.size);	// 乗じたフォントサイズへ
					font.rubySize = getS(font.rubySize);	// 乗じたフォントサイズへ
					clearOver();
				}
				
				/**
				 * Only the main string and the embed stack are reset. x and y stay where they are,
				 * so appended text continues in place.
				 */
				private void setText(String buffer) {
					this.text.set(buffer);
					this.ruby = null;
					allText += this.text;
					
					macro.clear();
					clearHistory();
					
					clearOver();
				}
				
				private void clearOver() {
					overCharacter = false;
				}
				private void addHistory(char ch) {
					addHistory(String.valueOf(ch));
				}
				
				private void addHistory(String a) {
					history += a;
				}
				
				private void clearHistory() {
					// Empties the history only when it has content, and reads the $historydisabled
					// flag in that case.
					if (history.length() > 0) {
						int flag = avg.localdata.flags.getLocalFlagInt("$historydisabled");
						history = "";
					}
				}
				
				private void setPitch(float x, float y) {
					pitchx = getS(x);
					pitchy = getS(y);
				}
				
				private void setFontSize(int size) {
					// The drawn size is scaled while the saved size is not. For example size 24
					// with canvasScale 1.5 draws at 36 and saves 24.
					this.font.size = getS((float)size);
					integerFontSize = size;
				}
				
				private void setRubySize(int size) {
					this.font.rubySize = getS((float)size);
					integerRubyFontSize = size;
				}
				
				private void setRubyOffset(int offset) {
					this.rubyOffset = getS((float)offset);
				}
				
				private int getColor(String color) {
					long l = Long.decode(color);
					// Values below 0x1000000 have no alpha byte and are made opaque. For example
					// "0xff0000" becomes 0xffff0000, while "0x80ff0000" is kept as it is.
					if (l < 0x0100_0000)
						l |= 0xff00_0000;
					return (int)l;
				}
				private int getIntegerFontSize() {
					return integerFontSize;
				}
				private int getIntegerRubySize() {
					return integerRubyFontSize;
				}
			}
			
		}
		
	}	// Window
	
	/**
	 * 画像関係のバッファクラス
	 */
	private class ImageBuffer {
		private String filename;
		private Bitmap bitmap;
		
		private ImageBuffer(String filename) {
			loadImage(filename);
		}
		/**
		 * ファイル名を指定して画像を読み込みます。すでに同じファイル名が読み込まれているなら何もしません。
		 * @param filename ファイル名
		 */
		private void loadImage(String filename) {
			// The old bitmap is recycled before the new file is loaded, so a name change replaces
			// the image.
			if (this.filename == null || !this.filename.equals(filename)) {
				if (bitmap != null)
					bitmap.recycle();
				
				this.filename = filename;
				// Window images use the single-argument loader, unlike face images.
				bitmap = avg.tStorageBeta.loadImage(filename);
			}
		}
		
	}
}
